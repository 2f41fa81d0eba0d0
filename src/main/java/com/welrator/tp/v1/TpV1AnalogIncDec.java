/*
 * Drives an analog control made of three areas: Inc and Dec buttons, and a Center TpV1Analog that
 * holds the value. The value getters and setters delegate to the center area and fire this
 * object's own analogValue event only on a real change. A press on Inc or Dec takes one step at
 * once, then schedules a repeating step through TpEventManager until the matching release cancels
 * it. Each step also sends the resulting percentage to the peer while the protocol is connected.
 */
package com.welrator.tp.v1;

import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpEventManager;

import java.io.IOException;

/**
 * Transforms button events to value increasing or decreasing events and changes values.
 */
public class TpV1AnalogIncDec extends TpV1MultiArea {

    /**
     * Logger instance
     */
    protected final static Logger log = Logger.getLogger(TpV1AnalogIncDec.class);

    // --------------------------------------------------------------------

    @Override
    protected void onLoaded() {
        // The Inc and Dec areas are cast to TpV1Object, so they must be of that type.
        super.onLoaded();
        ((TpV1Object)getArea(TpButtonEvent.Area.Inc)).setAutoUpdate(true);
        ((TpV1Object)getArea(TpButtonEvent.Area.Dec)).setAutoUpdate(true);
    }

    // --------------------------------------------------------------------
    // analog value is delegated to the center area
    
    private TpV1Analog getAnalogCenterArea() {
    	// This cast is unchecked: the Center area must be a TpV1Analog, and every value method
    	// below depends on it.
    	return (TpV1Analog) getArea(TpButtonEvent.Area.Center);
    }

    @Override
    public double getAnalogValue() {
    	return getAnalogCenterArea().getAnalogValue();
    }

    @Override
    public void setAnalogValue(double currentValue) {
    	double old = getAnalogValue();
    	// Exact double comparison: an equal value changes nothing and fires nothing. The center
    	// fires its own event as well, with itself as the source.
    	if (currentValue!= old) {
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
        // The check is made in percent, but the event carries the analog values read before and
        // after. For example, with range 0..50 at 20 (40%), setting 60% reports old 20 and new 30.
        double old = getAnalogValueAsPercent();
        if (percent != old) {
        	double oldValue = getAnalogValue();
        	getAnalogCenterArea().setAnalogValueAsPercent(percent);
            // The event carries analog values, as setAnalogValue's does.
            firePropertyChange("analogValue", oldValue, getAnalogValue());
        }
    }

    /**
     * Steps in percent, not in units: stepSize is added to the current percentage and clamped to
     * 0..100, so at 95% with stepSize 10 an increment gives 100. The center is set directly, so
     * this object fires no analogValue event for steps.
     */
    private void analogIncDec(boolean inc) {
    	TpV1Analog analog = getAnalogCenterArea();
        double val = analog.getAnalogValueAsPercent();
        val += inc ? analog.getStepSize() : -analog.getStepSize();
        if (val < 0.) {
        	val = 0.;
        }
        if (val > 100.) {
        	val = 100.;
        }
        analog.setAnalogValueAsPercent(val);
        // Re-read so the peer receives the percentage the center computes from its range.
        val = analog.getAnalogValueAsPercent();
        TpV1Proto proto = getProto();
        if ((proto != null) && (proto.isConnected())) {
            try {
                // The auto-update flag sent here is this object's, not the center's.
                proto.cmdUiCtrlAnalog(getPeerId(), val, isAutoUpdate());
            } catch (IOException ioe) {
                log.debug("Protocol Error: " + ioe);
            }
        }
    }

    // --------------------------------------------------------------------

    // Repeats the step while the button is held pressed
    private transient TpEventManager.QueuedEvent processor = null;

    @Override
    protected boolean onButtonEvent(TpButtonEvent.Area area, TpButtonEvent evt) {
    	final TpV1Analog analog = getAnalogCenterArea();
    	switch (area) {
			case Inc:
				switch (evt.getId()) {
					case Pressed:
			            // Any pending repeat is cancelled first, so only one repeat chain runs at
			            // a time.
			            if (processor != null) {
			                processor.cancel();
			            }
						analogIncDec(true);
			            // The first repeat waits 1000 / stepsPerSecond ms in integer division: 4
			            // steps per second gives 250 ms. stepsPerSecond must be non-zero.
			            processor = TpEventManager.invokeLater(new Runnable() {
			                public void run() {
			                    TpV1AnalogIncDec.this.analogIncDec(true);
					            // The runnable reschedules itself after each step and stores the
					            // new handle, so a release can cancel whichever step is pending.
					            processor = TpEventManager.invokeLater(this, 1000 / analog.getStepsPerSecond());
			                }
			            }, 1000 / analog.getStepsPerSecond());
						break;
					case Released:
			            if (processor != null) {
			                processor.cancel();
			                // Clearing the handle lets the next press start a fresh chain.
			                processor = null;
			            }
						break;
				}
				break;
			case Dec:
				switch (evt.getId()) {
					case Pressed:
			            if (processor != null) {
			                processor.cancel();
			            }
			            analogIncDec(false);
			            processor = TpEventManager.invokeLater(new Runnable() {
			                public void run() {
			                    TpV1AnalogIncDec.this.analogIncDec(false);
					            processor = TpEventManager.invokeLater(this, 1000 / analog.getStepsPerSecond());
			                }
			            }, 1000 / analog.getStepsPerSecond());
						break;
					case Released:
			            if (processor != null) {
			                processor.cancel();
			                processor = null;
			            }
						break;
				}
				break;
			// Center and any other area events are ignored.
			default:
				break;
    	}
        // The event is always reported as handled, even for the areas it ignores.
        return true;
    }
}
