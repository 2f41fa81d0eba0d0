/*
 * Two-state dimmer whose Inc area drives state 1 and whose Dec area drives state 0, telling short
 * clicks apart from long presses. A LongPressed event marks the press as long and sends a hold
 * command. The Released event that follows sends a release command after a long press or a click
 * command after a short one. With auto-update on, short presses also set the state locally, and
 * setCurrentState pushes the state into every TpV1Object child.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;

import java.io.IOException;
import java.util.Enumeration;

public class TpV1DimmerButton extends TpV1MultiArea {
    public static final String PROP_CURRENTSTATE = "currentState";

    protected static final Logger log = Logger.getLogger(TpV1DimmerButton.class);

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
        TpV1Proto p = getProto();
        switch(area) {
            case Inc:
                switch(evt.getId()) {
                    case Pressed:
                        // Each press resets the shared long-press flag; with auto-update the state
                        // goes to 1 right away, before the release.
                        isLongPressed = false;
                        if(isAutoUpdate()) {
                            setCurrentState(1);
                        }
                        break;
                    case LongPressed:
                        isLongPressed = true;
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlHoldOn(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                    case Released:
                        // After a short Inc press with auto-update this sets 1 a second time;
                        // setCurrentState then pushes it to the children again without firing an
                        // event.
                        if(!isLongPressed && isAutoUpdate()) {
                            setCurrentState(1);
                        }
                        if(p != null && p.isConnected()) {
                            try {
                                if(isLongPressed) {
                                    p.cmdUiCtrlReleaseOn(getPeerId(), isAutoUpdate());
                                }
                                else {
                                    p.cmdUiCtrlClickOn(getPeerId(), isAutoUpdate());
                                }
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                }
                break;
            case Dec:
                switch(evt.getId()) {
                    case Pressed:
                        // Unlike Inc, a Dec press changes no state; state 0 is applied only on a
                        // short release.
                        isLongPressed = false;
                        break;
                    case LongPressed:
                        isLongPressed = true;
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlHoldOff(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                    case Released:
                        if(!isLongPressed && isAutoUpdate()) {
                            setCurrentState(0);
                        }
                        if(p != null && p.isConnected()) {
                            try {
                                if(isLongPressed) {
                                    p.cmdUiCtrlReleaseOff(getPeerId(), isAutoUpdate());
                                }
                                else {
                                    p.cmdUiCtrlClickOff(getPeerId(), isAutoUpdate());
                                }
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                }
                break;
        }
        // Always true, so the parent treats every mapped area event as handled and does not
        // redispatch it.
        return true;
    }

    protected int currentState;
    /**
     * Shared by both areas and set between Pressed and Released; transient, so Java serialization
     * leaves it out.
     */
    protected transient boolean isLongPressed = false;

    @Override
    public int getNumberOfStates() {
        return 2;
    }

    @Override
    public int getCurrentState() {
        return currentState;
    }

    @Override
    public void setCurrentState(int currentState) {
        // Valid states are 0 and 1; for example, setCurrentState(2) throws
        // IllegalArgumentException before anything changes.
        if(currentState < 0 || currentState >= getNumberOfStates()) {
            throw new IllegalArgumentException("setCurrentState("+currentState+") out of range! nomberOfStates="+getNumberOfStates());
        }
        int oldCurrentState = getCurrentState();
        this.currentState = currentState;
        {
            // Children are updated even when the state is unchanged, which keeps them in step; the
            // change event below fires only on a real change.
            Enumeration<TpObject> iter = super.children();
            while(iter.hasMoreElements()) {
                TpObject obj = iter.nextElement();
                if(obj instanceof TpV1Object) {
                    ((TpV1Object) obj).setCurrentStateSafe(currentState);
                }
            }
        }
        if(oldCurrentState != currentState) {
            firePropertyChange(PROP_CURRENTSTATE, oldCurrentState, currentState);
        }
    }
}
