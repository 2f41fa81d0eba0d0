/*
 * Two-state control whose Inc and Dec areas turn child button events into protocol commands, the
 * "On" variants for Inc and the "Off" variants for Dec. A press clears the long-press flags; a
 * long press sets the flag, with autoUpdate moves the state at once (1 for Inc, 0 for Dec) and
 * sends a hold command. The following release sends a release command after a long press, or a
 * click otherwise. setCurrentState checks the range, pushes the state down to every TpV1Object
 * child and fires a property change only when the value differs. Protocol errors are logged at
 * debug level and the event still counts as done.
 */
package com.welrator.tp.v1;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;

import java.io.IOException;
import java.util.Enumeration;

public class TpV1ShatterButton extends TpV1MultiArea
{
    //----- Property Names -----

    /** see getCurrentState() */
    public final static String PROP_CURRENTSTATE = "currentState";

    //----- Logger -----

    protected final static Logger log = Logger.getLogger(TpV1ShatterButton.class);

    //----- Variables -----

    protected int currentState;

    /**
     * Set by LongPressed and cleared by Pressed; Released reads it to choose between a release
     * command and a click.
     */
    protected transient boolean isLongPressed = false;

    /**
     * Set by UltraLongPressed and cleared by Pressed in either area.
     */
    protected transient boolean isUltraLongPressed = false;

    // ==============================================================================
    //
    // events from children
    //

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt)
    {
        // Fetched once per event. With a null or disconnected protocol no command is sent, but the
        // flags and, with autoUpdate, the state still change.
        TpV1Proto p = this.getProto();
        // Areas other than Inc and Dec match no case and fall through to the return.
        switch (area)
        {
        case Inc:
            switch (evt.getId())
            {
            case Pressed:
                isLongPressed = false;
                isUltraLongPressed = false;
                break;
            case LongPressed:
                isLongPressed = true;
                if (this.isAutoUpdate())
                {
                    // The state is updated locally before the hold command is sent, so the display
                    // changes even if sending fails.
                    setCurrentState(1);
                }

                // The autoUpdate flag is passed along with the command.
                if (p != null && p.isConnected())
                {
                    try
                    {
                        p.cmdUiCtrlHoldOn(getPeerId(), this.isAutoUpdate());
                    }
                    catch (IOException ioe)
                    {
                        log.debug("Protocol Error: " + ioe);
                    }
                }
                break;
            case UltraLongPressed:
                isUltraLongPressed = true;
                break;
            case Released:
                // A Pressed followed directly by Released, with no LongPressed between them, sends
                // cmdUiCtrlClickOn.
                if (p != null && p.isConnected())
                {
                    try
                    {
                        if (isLongPressed)
                        {
                            p.cmdUiCtrlReleaseOn(getPeerId(), this.isAutoUpdate());
                        }
                        else
                        {
                            p.cmdUiCtrlClickOn(getPeerId(), this.isAutoUpdate());
                        }
                    }
                    catch (IOException ioe)
                    {
                        log.debug("Protocol Error: " + ioe);
                    }
                }
                break;
            }
            break;
        case Dec:
            switch (evt.getId())
            {
            case Pressed:
                isLongPressed = false;
                isUltraLongPressed = false;
                break;
            case LongPressed:
                isLongPressed = true;
                if (this.isAutoUpdate())
                {
                    // Dec mirrors Inc: a long press with autoUpdate moves the state to 0.
                    setCurrentState(0);
                }
                if (p != null && p.isConnected())
                {
                    try
                    {
                        p.cmdUiCtrlHoldOff(getPeerId(), this.isAutoUpdate());
                    }
                    catch (IOException ioe)
                    {
                        log.debug("Protocol Error: " + ioe);
                    }
                }
                break;
            case UltraLongPressed:
                isUltraLongPressed = true;
                break;
            case Released:
                if (p != null && p.isConnected())
                {
                    try
                    {
                        if (isLongPressed)
                        {
                            p.cmdUiCtrlReleaseOff(getPeerId(), this.isAutoUpdate());
                        }
                        else
                        {
                            p.cmdUiCtrlClickOff(getPeerId(), this.isAutoUpdate());
                        }
                    }
                    catch (IOException ioe)
                    {
                        log.debug("Protocol Error: " + ioe);
                    }
                }
                break;
            }
            break;
        }
        // Returns true for every area and event id.
        return true;
    }

    // ==============================================================================
    //
    // multi state
    //

    @Override
    public int getNumberOfStates()
    {
        // Fixed at two, so the valid states are 0 and 1.
        return 2;
    }

    @Override
    public int getCurrentState()
    {
        return this.currentState;
    }

    @Override
    public void setCurrentState(int currentState)
    {
        // For example, setCurrentState(2) throws, because 2 >= getNumberOfStates().
        if (currentState < 0 || currentState >= this.getNumberOfStates())
        {
            throw new IllegalArgumentException("setCurrentState(" + currentState + ") out of range! nomberOfStates=" + this.getNumberOfStates());
        }
        else
        {
            // The old value is read before the assignment so the property change can report it.
            int oldCurrentState = getCurrentState();
            this.currentState = currentState;

            // propagate down
            Enumeration<TpObject> iter = super.children();
            // Children get the state even when it did not change, so they are brought back in line
            // on every call.
            while (iter.hasMoreElements())
            {
                TpObject obj = iter.nextElement();
                if (obj instanceof TpV1Object)
                {
                    ((TpV1Object)obj).setCurrentStateSafe(currentState);
                }
            }

            // Listeners hear only real changes; setting 1 twice fires once.
            if (oldCurrentState != currentState)
            {
                firePropertyChange(PROP_CURRENTSTATE, oldCurrentState, currentState);
            }
        }
    }
}
