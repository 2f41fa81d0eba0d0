package com.welrator.tp.v1;

import com.welrator.tp.AbstractTpObject;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.ev.TpEvent;
import com.welrator.tp.ev.TpEventListener;
import com.welrator.tp.ev.TpModelEvent;
import com.welrator.tp.ev.TpMouseEvent;

/**
 * Base class for elements that can be placed on <code>TpV1Page</code>s. This class extends
 * <code>AbstractTpObject</code>, the base for a touchPad UI element.
 * <p>
 * Classes extending from <code>TpV1Object</code> need to implement several methods of the super classes.
 * These methods are not referenced here to minimize redundancy. For details concerning a specific method,
 * refer to the description of the super interface.
 *
 */
public class TpV1Object extends AbstractTpObject {
    /**
     * Property names passed to firePropertyChange, so listeners can tell which property changed.
     * Renaming one changes what listeners receive.
     */
    protected static final String PROP_AUTOUPDATE = "autoUpdate";
    protected static final String PROP_BGCOLOR = "bgColor";
    protected static final String PROP_BGIMAGE = "bgImage";
    protected static final String PROP_DYNAMICTEXT = "dynamicText";
    protected static final String PROP_INPUTTYPE = "inputType";
    protected static final String PROP_OBJFRAME = "objFrame";
    protected static final String PROP_PASSWORD = "password";
    protected static final String PROP_PEERID = "peerId";
    protected static final String PROP_TEXT = "text";

    // members persistent
    /** The peerId of this object used for the touchPad protocol */
    protected int peerId = 0;
    /** whether changes to the current state propagate to the Ctrl */
    protected boolean autoUpdate = true;

    /**
     * When set, mouse callbacks are gated by the controller's UI password check (see
     * onMouseEvent).
     */
    protected boolean password = false;

    protected InputType inputType = InputType.None;

    protected Frame objFrame = null;

    protected Color bgColor = null;

    protected Image bgImage = null;

    protected Text text = null;

    protected String dynamicText = null;

    // members transient
    protected transient boolean isPasswordValid = true;

    public TpV1Object() {
        super();

        initialize();
    }

    /**
     * Initialize
     */
    private void initialize() {
        // The cast relies on this listener being registered only for TpModel events.
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                // Model events of every sender arrive here; onModelEvent filters them.
                onModelEvent((TpModelEvent) event);
            }
        }, TpEvent.Type.TpModel);

        // generic handling of mouse events
        addEventListener(new TpEventListener() {
            @Override
            public void onEvent(TpEvent event) {
                // The cast relies on this listener being registered only for Mouse events.
                onMouseEvent((TpMouseEvent) event);
            }
        }, TpEvent.Type.Mouse);
    }

    /**
     * Callback method if object receives model notification.
     * <p>
     * @param evt
     */
    protected void onModelEvent(TpModelEvent evt) {
        // Only events sent by this object count, so a Loaded event of another object never
        // triggers onLoaded here.
        if (evt.getSender() == this) {
            switch (evt.getId()) {
                case Loaded:
                    onLoaded();

                    break;
            }
        }
    }

    /**
     * Indicates that the object has been loaded.
     */
    protected void onLoaded() {
    }

    /**
     * Callback method if object receives mouse event.
     * <p>
     * @param evt
     */
    protected void onMouseEvent(TpMouseEvent evt) {
        // With InputType.None every mouse event is dropped, matching isEventTarget, which also
        // refuses Mouse and MouseMove then.
        if (getInputType() != InputType.None) {
            switch (evt.getId()) {
                case Pressed:
                    // The password result is taken once per press and stored in isPasswordValid.
                    // The LongPressed, UltraLongPressed, Released and Clicked cases that follow
                    // all read that stored value. With no controller the press is treated as
                    // valid.
                    if (isPassword()) {
                        TpV1Ctrl ctrl = getCtrl();

                        if (ctrl != null) {
                            isPasswordValid = ctrl.isUiPasswordValid();
                        } else {
                            isPasswordValid = true;
                        }

                        if (isPasswordValid) {
                            onMousePressed(evt);
                        }
                    } else {
                        onMousePressed(evt);
                    }

                    break;

                case LongPressed:
                    // isPasswordValid still holds the result of the last Pressed event; it starts
                    // as true.
                    if (!isPassword() || isPasswordValid) {
                        onMouseLongPressed(evt);
                    }

                    break;

                case UltraLongPressed:
                    if (!isPassword() || isPasswordValid) {
                        onMouseUltraLongPressed(evt);
                    }

                    break;

                case Released:
                    // If the press was refused, the release asks the controller to check the
                    // password instead of calling onMouseReleased. The release callback is skipped
                    // for this gesture even if the check passes; the new result only affects later
                    // events.
                    if (isPassword() && (!isPasswordValid)) {
                        TpV1Ctrl ctrl = getCtrl();

                        if (ctrl != null) {
                            isPasswordValid = ctrl.checkUiPassword();
                        } else {
                            isPasswordValid = true;
                        }
                    } else {
                        onMouseReleased(evt);
                    }

                    break;

                case Clicked:
                    if (!isPassword() || isPasswordValid) {
                        onMouseClicked(evt);
                    }

                    break;
            }
        }
    }

    /**
     * Callback method if object is associated with an input type
     * and receives mouse pressed event.
     */
    protected void onMousePressed(TpMouseEvent evt) {
    }

    /**
     * Callback method if object is associated with an input type
     * and receives mouse long pressed event.
     */
    protected void onMouseLongPressed(TpMouseEvent evt) {
    }

    /**
     * Callback method if object is associated with an input type
     * and receives mouse ultra long pressed event.
     */
    protected void onMouseUltraLongPressed(TpMouseEvent evt) {
    }

    /**
     * Callback method if object is associated with an input type
     * and receives mouse released event.
     */
    protected void onMouseReleased(TpMouseEvent evt) {
    }

    /**
     * Callback method if object is associated with an input type
     * and receives mouse clicked event.
     */
    protected void onMouseClicked(TpMouseEvent evt) {
    }

    public int getPeerId() {
        return peerId;
    }

    public void setPeerId(int peerId) {
        int oldPeerId = this.peerId;
        this.peerId = peerId;
        // No equality check here, unlike setBgColor, setBgImage and setText. Whether equal values
        // reach listeners is up to firePropertyChange.
        firePropertyChange(PROP_PEERID, oldPeerId, peerId);
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        boolean oldAutoUpdate = this.autoUpdate;
        this.autoUpdate = autoUpdate;
        firePropertyChange(PROP_AUTOUPDATE, oldAutoUpdate, autoUpdate);
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        boolean oldPassword = this.password;
        this.password = password;
        firePropertyChange(PROP_PASSWORD, oldPassword, password);
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        InputType oldInputType = this.inputType;
        this.inputType = inputType;
        firePropertyChange(PROP_INPUTTYPE, oldInputType, inputType);
    }

    public Frame getObjFrame() {
        return objFrame;
    }

    public void setObjFrame(Frame frame) {
        Frame oldFrame = objFrame;
        objFrame = frame;
        firePropertyChange(PROP_OBJFRAME, oldFrame, frame);
        // Every frame change invalidates, even when the frame is unchanged.
        invalidate();
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(Color bgColor) {
        // Event and invalidate happen only when the color really changes.
        if (!Color.equals(this.bgColor, bgColor)) {
            Color oldBgColor = this.bgColor;
            this.bgColor = bgColor;
            firePropertyChange(PROP_BGCOLOR, oldBgColor, bgColor);
            invalidate();
        }
    }

    public Image getBgImage() {
        return bgImage;
    }

    public void setBgImage(Image bgImage) {
        if (!Image.equals(this.bgImage, bgImage)) {
            Image oldBgImage = this.bgImage;
            this.bgImage = bgImage;
            firePropertyChange(PROP_BGIMAGE, oldBgImage, bgImage);
            invalidate();
        }
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        if (!Text.equals(this.text, text)) {
            Text oldText = this.text;
            this.text = text;
            firePropertyChange(PROP_TEXT, oldText, text);
            invalidate();
        }
    }

    public String getDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(String text) {
        // Evaluates as (A && B) || C. It fires exactly when the values differ, with null counted
        // as its own value. Setting "ab" over an equal "ab" fires nothing; "ab" to null fires;
        // null to "ab" fires; null to null fires nothing.
        if ((dynamicText != text) && ((dynamicText != null) && !dynamicText.equals(text)) || ((dynamicText == null) && (text != null))) {
            String oldText = dynamicText;
            dynamicText = text;
            firePropertyChange(PROP_DYNAMICTEXT, oldText, text);
            invalidate();
        }
    }

    /**
     * Indicates if this Object is a target for the given event type.
     * This implementation returns <code>true</code> for mouse events only if
     * <code>inputType</code> is not <code>InputType.None</code>.
     * <p>
     * @return <code>true</code> if this Object is a target for given event type, otherwise <code>false</code>
     */
    @Override
    public boolean isEventTarget(TpEvent.Type eventType) {
        // The super check must pass first. Mouse and MouseMove then also need an input type; every
        // other type is accepted as is.
        boolean result = false;

        if (super.isEventTarget(eventType)) {
            switch (eventType) {
                case Mouse:
                case MouseMove:

                    if (inputType == InputType.None) {
                        return result;
                    }

                    break;
            }

            result = true;
        }

        return result;
    }

    /**
     * By default an object has no states: the count is 0, the current state is -1 and
     * setCurrentState does nothing. Objects with states override all three.
     */
    public int getNumberOfStates() {
        return 0;
    }

    public int getCurrentState() {
        return -1;
    }

    public void setCurrentState(int currentState) {
        // empty
    }

    /**
     * Unlike the overriding setCurrentState methods, which throw on a bad value, this returns
     * false for anything outside 0 to getNumberOfStates()-1. With the default count of 0 it always
     * returns false and never calls setCurrentState.
     */
    public boolean setCurrentStateSafe(int currentState) {
        boolean result;

        if ((currentState >= 0) && (currentState < getNumberOfStates())) {
            setCurrentState(currentState);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * NaN stands for "no analog value"; setters here do nothing.
     */
    public double getAnalogValue() {
        return Double.NaN;
    }

    public void setAnalogValue(double analogValue) {
        // empty
    }

    public double getAnalogValueAsPercent() {
        return Double.NaN;
    }

    public void setAnalogValueAsPercent(double percent) {
        // empty
    }

    /**
     * Returns the remote to which this object belongs.
     * <p>
     * @return The remote to which this object belongs or <code>null</code>.
     */
    protected TpV1Remote getRemote() {
        // Returns the nearest TpV1Remote ancestor, or null when the object is not attached under
        // one.
        TpObject cur = getParent();

        // search for remote in parents
        while (cur != null) {
            if (cur instanceof TpV1Remote) {
                return (TpV1Remote) cur;
            }

            cur = cur.getParent();
        }

        return null;
    }

    /**
     * Returns the page to which this object belongs.
     * <p>
     * @return The page to which this object belongs or <code>null</code>.
     */
    protected TpV1Page getPage() {
        TpObject cur = getParent();

        // search for page in parents
        while (cur != null) {
            if (cur instanceof TpV1Page) {
                return (TpV1Page) cur;
            }

            cur = cur.getParent();
        }

        return null;
    }

    /**
     * Returns the protocol to which this object is linked.
     * <p>
     * @return The protocol to which this object is linked.
     */
    protected TpV1Proto getProto() {
        TpV1Remote r = getRemote();

        // Null when there is no remote. The cast fails if the remote holds a protocol that is not
        // a TpV1Proto.
        return (r != null) ? ((TpV1Proto) r.getProto()) : null;
    }

    /**
     * Returns the controller to which this object is linked.
     * <p>
     * @return The controller to which this object is linked.
     */
    protected TpV1Ctrl getCtrl() {
        TpV1Remote r = getRemote();

        // Null when there is no remote. The cast fails if the remote holds a controller that is
        // not a TpV1Ctrl.
        return (r != null) ? ((TpV1Ctrl) r.getCtrl()) : null;
    }
}
