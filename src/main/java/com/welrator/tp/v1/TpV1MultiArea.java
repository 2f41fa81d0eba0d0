/*
 * Composite control that owns two or three child areas and turns button events from those children
 * into Inc, Dec and Center area events. Child storage and hit-testing are delegated to a
 * TpGroupSupport. redispatchEvent catches button events sent by direct children, maps the child's
 * index to an area by child count and orientation, and passes it to onButtonEvent(area), which
 * subclasses override; an event the subclass declines is redispatched as a new area event.
 * onLoaded turns auto-update off on every child and turns off sending data on press for button
 * children.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpGroup;
import com.welrator.tp.TpGroupSupport;
import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Rect;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpEvent;

import java.util.Enumeration;
import java.util.ListIterator;

public class TpV1MultiArea extends TpV1Object implements TpGroup {
    public static final String PROP_CENTERCLICKABLE = "centerClickable";
    public static final String PROP_ENABLEDCENTERAREA = "enabledCenterArea";
    public static final String PROP_HORIZONTAL = "horizontal";

    protected boolean centerClickable;
    protected boolean enabledCenterArea;
    protected boolean horizontal = false;
    /***************************************
     * TpGroup:
     */
    protected final TpGroupSupport tpGroupSupp = new TpGroupSupport(this);
    /**
     * Invalidation requests from children are forwarded through the group support.
     */
    @Override
    public void childFireInvalidate(TpObject source, Rect invalidArea) {
        tpGroupSupp.fireInvalidate(source, invalidArea);
    }

    @Override
    public Enumeration<TpObject> children() {
        return tpGroupSupp.children();
    }

    @Override
    public ListIterator<TpObject> childrenIterator() {
        return tpGroupSupp.childrenIterator();
    }

    public void add(TpObject child, int index) {
        tpGroupSupp.add(child, index);
    }

    public void add(TpObject child) {
        tpGroupSupp.add(child);
    }

    public TpObject remove(int index) {
        return tpGroupSupp.remove(index);
    }

    @Override
    public boolean contains(TpObject child) {
        return tpGroupSupp.contains(child);
    }

    @Override
    public int indexOf(TpObject child) {
        return tpGroupSupp.indexOf(child);
    }

    @Override
    public boolean remove(TpObject child) {
        return tpGroupSupp.remove(child);
    }

    @Override
    public long getChildEventsMask() {
        return eventListenerSupport.getChildEventsMask();
    }

    @Override
    public TpObject getComponentAt(Point p) {
        return tpGroupSupp.getComponentAt(p);
    }

    @Override
    public Enumeration<TpObject> getComponentsAt(Point p) {
        return tpGroupSupp.getComponentsAt(p);
    }

    @Override
    public Enumeration<TpObject> getComponentsAtReverse(Point p) {
        return tpGroupSupp.getComponentsAtReverse(p);
    }

    public boolean isEnabledCenterArea() {
        return enabledCenterArea;
    }

    public void setEnabledCenterArea(boolean enabledCenterArea) {
        boolean oldEnabledCenterArea = this.enabledCenterArea;
        this.enabledCenterArea = enabledCenterArea;
        // The event fires on every call, but invalidation happens only when the value changes.
        firePropertyChange(PROP_ENABLEDCENTERAREA, oldEnabledCenterArea, enabledCenterArea);
        if(oldEnabledCenterArea != enabledCenterArea) {
            invalidate();
        }
    }

    public boolean isCenterClickable() {
        return centerClickable;
    }

    public void setCenterClickable(boolean centerClickable) {
        boolean oldCenterClickable = this.centerClickable;
        this.centerClickable = centerClickable;
        // No invalidate here, unlike the other two flags.
        firePropertyChange(PROP_CENTERCLICKABLE, oldCenterClickable, centerClickable);
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        boolean oldHorizontal = this.horizontal;
        this.horizontal = horizontal;
        firePropertyChange(PROP_HORIZONTAL, oldHorizontal, horizontal);
        // Orientation also flips the index-to-area mapping used by getAreaByIndex and getArea.
        if(horizontal != oldHorizontal) {
            invalidate();
        }
    }

    @Override
    public void redispatchEvent(TpEvent event) {
        // handle only events from children
        if (
                event.getType() == TpEvent.Type.TpButton
                        && event.getSender() != null
                        && event.getSender().getParent() == this
                ) {
            // Only button events whose sender's parent is this object reach here; everything else
            // goes straight to super.redispatchEvent.
            TpButtonEvent evt = (TpButtonEvent)event;
            int areaIndex = indexOf(evt.getSender());
            // A true result marks the event as consumed by this object unless something already
            // consumed it, and stops propagation; false lets it continue to the parent's dispatch.
            if(onButtonEvent(areaIndex, evt)) {
                // no more propagation, stop it!
                if(evt.getConsumer() == null) {
                    evt.consume(this);
                }
                return;
            }
        }
        super.redispatchEvent(event);
    }

    /**
     * With two children, horizontal maps 0 to Dec and 1 to Inc, and vertical maps 0 to Inc and 1
     * to Dec. With three children, Center is at index 1, with Dec at 0 and Inc at 2 when
     * horizontal and the reverse when vertical. Any other count or index yields null, for example
     * index 2 in a two-child group or any index in a four-child group.
     */
    private TpButtonEvent.Area getAreaByIndex(int areaIndex)
    {
        TpButtonEvent.Area area = null;
        int count = tpGroupSupp.size();
        if(count == 2) {
            if(isHorizontal()) {
                switch(areaIndex) {
                    case 0:
                        area = TpButtonEvent.Area.Dec;
                        break;
                    case 1:
                        area = TpButtonEvent.Area.Inc;
                        break;
                }
            }
            else {
                switch(areaIndex) {
                    case 0:
                        area = TpButtonEvent.Area.Inc;
                        break;
                    case 1:
                        area = TpButtonEvent.Area.Dec;
                        break;
                }
            }
        }
        else if(count == 3) {
            if(isHorizontal()) {
                switch(areaIndex) {
                    case 0:
                        area = TpButtonEvent.Area.Dec;
                        break;
                    case 1:
                        area = TpButtonEvent.Area.Center;
                        break;
                    case 2:
                        area = TpButtonEvent.Area.Inc;
                        break;
                }
            }
            else {
                switch(areaIndex) {
                    case 0:
                        area = TpButtonEvent.Area.Inc;
                        break;
                    case 1:
                        area = TpButtonEvent.Area.Center;
                        break;
                    case 2:
                        area = TpButtonEvent.Area.Dec;
                        break;
                }
            }
        }
        return area;
    }

    /**
     * Inverse of getAreaByIndex and must stay consistent with it; returns null for a null area,
     * for an area with no slot (Center with two children) or for a child count other than two or
     * three.
     */
    protected TpObject getArea(TpButtonEvent.Area area)
    {
        TpObject object = null;
        if(area != null) {
            int count = tpGroupSupp.size();
            if(count == 2) {
                if(isHorizontal()) {
                    switch(area) {
                        case Dec:
                            object = tpGroupSupp.getAt(0);
                            break;
                        case Inc:
                            object = tpGroupSupp.getAt(1);
                            break;
                    }
                }
                else {
                    switch(area) {
                        case Dec:
                            object = tpGroupSupp.getAt(1);
                            break;
                        case Inc:
                            object = tpGroupSupp.getAt(0);
                            break;
                    }
                }
            }
            else if(count == 3) {
                if(isHorizontal()) {
                    switch(area) {
                        case Dec:
                            object = tpGroupSupp.getAt(0);
                            break;
                        case Inc:
                            object = tpGroupSupp.getAt(2);
                            break;
                        case Center:
                            object = tpGroupSupp.getAt(1);
                            break;
                    }
                }
                else {
                    switch(area) {
                        case Dec:
                            object = tpGroupSupp.getAt(2);
                            break;
                        case Inc:
                            object = tpGroupSupp.getAt(0);
                            break;
                        case Center:
                            object = tpGroupSupp.getAt(1);
                            break;
                    }
                }
            }
        }
        return object;
    }

    protected boolean onButtonEvent(int areaIndex, TpButtonEvent evt) {
        // Returns true whenever the index maps to an area, whatever the subclass answers; false
        // only for an unmapped index, such as 2 in a two-child group.
        boolean handled = true;
        // redirect for children
        TpButtonEvent.Area area = getAreaByIndex(areaIndex);
        if(area != null) {
            // delegate
            if(!onButtonEvent(area, evt)) {
                // The subclass declined, so the event is resent as a fresh area event through this
                // object's own redispatchEvent; it is intercepted again only if its sender is a
                // direct child.
                TpButtonEvent newEvt = new TpButtonEvent(evt.getId(), area);
                redispatchEvent(newEvt);
            }
        }
        else {
            handled = false;
        }
        return handled;
    }

    /**
     * Default hook: returning false makes the caller resend the event as an area event.
     */
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
        // do nothing
        return false;
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();
        // crosscheck children setting
        Enumeration<TpV1Object> iter = (Enumeration<TpV1Object>) (Enumeration) children();
        while(iter.hasMoreElements()) {
            // Subclasses that want different child settings must change them after calling
            // super.onLoaded, or these values overwrite theirs.
            TpV1Object obj = iter.nextElement();
            // do NOT send PUIUPD
            obj.setAutoUpdate(false);
            if(obj instanceof TpV1Button) {
                // delay mouse event until mouse released
                ((TpV1Button) obj).setSendDataOnPressRelease(false);
            }
        }
    }
}
