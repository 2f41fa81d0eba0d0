/*
 * Dimmer bar built from Inc, Center and Dec areas, where the Center child is an analog control
 * that holds the value. The analog getters and setters delegate to that Center child, while this
 * object fires the property change. Presses and releases on the Inc and Dec areas are sent to the
 * peer as push and release commands while the protocol is connected.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;

import java.io.IOException;

public class TpV1DimmerBarIncDec extends TpV1MultiArea {
    protected static final Logger log = Logger.getLogger(TpV1DimmerBarIncDec.class);

    @Override
    protected void onLoaded() {
        // Must run first: the parent's onLoaded turns auto-update off on every child, and the two
        // lines below turn it back on for Inc and Dec only.
        super.onLoaded();
        ((TpV1Object) getArea(TpButtonEvent.Area.Inc)).setAutoUpdate(true); // for indications
        ((TpV1Object) getArea(TpButtonEvent.Area.Dec)).setAutoUpdate(true); // for indications

    }

    /**
     * Only a three-child layout maps Center, and the child in that slot must be a TpV1Analog for
     * this cast.
     */
    private TpV1Analog getAnalogCenterArea()
    {
        return (TpV1Analog) getArea(TpButtonEvent.Area.Center);
    }

    @Override
    public double getAnalogValue() {
        return getAnalogCenterArea().getAnalogValue();
    }

    @Override
    public void setAnalogValue(double currentValue) {
        double old = getAnalogValue();
        // Equal values skip both the child update and the change event.
        if(currentValue != old) {
            getAnalogCenterArea().setAnalogValue(currentValue);
            firePropertyChange("analogValue", old, currentValue);
        }
    }

    @Override
    public double getAnalogValueAsPercent() {
        return getAnalogCenterArea().getAnalogValueAsPercent();
    }

    @Override
    public void setAnalogValueAsPercent(double percent) {
        double old = getAnalogValueAsPercent();
        if(percent != old) {
            // Captured before the update because the event reports analog values, not percentages;
            // old is used only to detect a change.
            double oldValue = getAnalogValue();
            getAnalogCenterArea().setAnalogValueAsPercent(percent);
            // The event carries analog values, as setAnalogValue's does.
            firePropertyChange("analogValue", oldValue, getAnalogValue());
        }
    }

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
        TpV1Proto p = getProto();
        // Center events and LongPressed ids do nothing here, yet the method still returns true, so
        // the parent never redispatches them as area events.
        switch(area) {
            case Inc:
                switch(evt.getId()) {
                    case Pressed:
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlPushInc(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                // Protocol errors are only logged at debug level, and the event
                                // still counts as handled.
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                    case Released:
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlReleaseInc(getPeerId(), isAutoUpdate());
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
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlPushDec(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                    case Released:
                        if(p != null && p.isConnected()) {
                            try {
                                p.cmdUiCtrlReleaseDec(getPeerId(), isAutoUpdate());
                            } catch (IOException ioe) {
                                log.debug("Protocol Error: "+ioe);
                            }
                        }
                        break;
                }
                break;
        }
        return true;
    }
}
