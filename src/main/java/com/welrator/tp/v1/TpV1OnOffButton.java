package com.welrator.tp.v1;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Represents a button which has two possible states: "On" or "Off".
 * One area is associated with the state "Off", the other area is associated
 * with "On".
 *
 */
public class TpV1OnOffButton extends TpV1MultiArea {
    public static final String PROP_CURRENTSTATE = "currentState";

    protected final static Logger log = Logger.getLogger(TpV1OnOffButton.class);

    // members persistent
    /**
     * Current observed state of this button.
     * 0 : Off
     * 1 : On
     */
    protected int currentState;

    public TpV1OnOffButton() {
        super();
    }

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
        // Only Clicked events change state or send commands; every other event id is still
        // answered with true.
        if (evt.getId() == TpButtonEvent.ID.Clicked) {
            TpV1Proto p = getProto();

            switch (area) {
                // The local state is set before the command is sent, so the button shows "On" even
                // when disconnected. A protocol error is only logged at debug level and the state
                // is not reverted.
                case Inc:
                    setCurrentState(1);

                    if ((p != null) && p.isConnected()) {
                        try {
                            // The autoUpdate flag is passed with the command.
                            p.cmdUiCtrlClickOn(getPeerId(), isAutoUpdate());
                        } catch (IOException ioe) {
                            log.debug("Protocol Error: " + ioe);
                        }
                    }

                    break;

                case Dec:
                    setCurrentState(0);

                    if ((p != null) && p.isConnected()) {
                        try {
                            p.cmdUiCtrlClickOff(getPeerId(), isAutoUpdate());
                        } catch (IOException ioe) {
                            log.debug("Protocol Error: " + ioe);
                        }
                    }

                    break;
            }
        }

        // True is returned for every area and event id, including those not acted on.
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
     * Sets the current state of this button and notifies associated child objects about the
     * new state.
     * <p>
     * @param currentState The current state to be set.
     * @throws IllegalArgumentException if <code>currentState</code> is out of range.
     */
    @Override
    public void setCurrentState(int currentState) {
        // check value range
        if ((currentState < 0) || (currentState >= getNumberOfStates())) {
            // Out-of-range values throw here; callers that cannot guarantee the range use
            // setCurrentStateSafe.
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

                // Children are updated even when the state did not change. A child whose state
                // count does not cover the value ignores it; with the default count of 0 that is
                // every plain TpV1Object child.
                o.setCurrentStateSafe(currentState);
            }
        }

        // fire change event
        if (oldCurrentState != currentState) {
            // The event fires only on a real change, after the children have been updated.
            firePropertyChange(PROP_CURRENTSTATE, oldCurrentState, currentState);
        }
    }
}
