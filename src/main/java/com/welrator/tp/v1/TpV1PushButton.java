/*
 * Models a two-state button whose Inc area switches it on and whose Dec area switches it off as
 * soon as the area is pressed, not on click. Each press sets the local state first, which pushes
 * it to TpV1Object children, and then, when a connected protocol is found, sends the matching
 * click-on or click-off command with the peerId and autoUpdate flag.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;

import java.io.IOException;
import java.util.Enumeration;

public class TpV1PushButton extends TpV1MultiArea {
    public static final String PROP_CURRENTSTATE = "currentState";

    protected final static Logger log = Logger.getLogger(TpV1PushButton.class);

    // members persistent
    protected int currentState;

    public TpV1PushButton() {
        super();
    }

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
        switch (area) {
            case Inc:

                switch (evt.getId()) {
                    case Pressed:
                        setCurrentState(1);

                        TpV1Proto p = getProto();

                        if ((p != null) && p.isConnected()) {
                            try {
                                p.cmdUiCtrlClickOn(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                // A failed send is only logged; the local state set just before
                                // stays in place.
                                log.debug("Protocol Error: " + ioe);
                            }
                        }

                        break;
                }

                break;

            case Dec:

                switch (evt.getId()) {
                    case Pressed:
                        setCurrentState(0);

                        TpV1Proto p = getProto();

                        if ((p != null) && p.isConnected()) {
                            try {
                                p.cmdUiCtrlClickOff(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: " + ioe);
                            }
                        }

                        break;
                }

                break;
        }

        return true;
    }

    @Override
    public int getNumberOfStates() {
        return 2;
    }

    @Override
    public int getCurrentState() {
        return currentState;
    }

    /**
     * Values outside 0..1 throw, for example 2 fails because getNumberOfStates returns 2. Children
     * receive the value through setCurrentStateSafe, which ignores it for a child with fewer
     * states, and they get it even when the state did not change; only the property change is
     * skipped then.
     */
    @Override
    public void setCurrentState(int currentState) {
        // check value range
        if ((currentState < 0) || (currentState >= getNumberOfStates())) {
            throw new IllegalArgumentException("setCurrentState(" + currentState + ") out of range! nomberOfStates=" + getNumberOfStates());
        }

        // set new current state
        int oldCurrentState = getCurrentState();

        this.currentState = currentState;

        // set new selected state to all children
        Enumeration<TpObject> iter = super.children();

        while (iter.hasMoreElements()) {
            TpObject obj = iter.nextElement();

            if (obj instanceof TpV1Object) {
                TpV1Object o = (TpV1Object) obj;

                o.setCurrentStateSafe(currentState);
            }
        }

        // fire change event
        if (oldCurrentState != currentState) {
            firePropertyChange(PROP_CURRENTSTATE, oldCurrentState, currentState);
        }
    }
}
