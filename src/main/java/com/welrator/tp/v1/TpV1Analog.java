package com.welrator.tp.v1;

import com.welrator.tp.TpAsync;
import com.welrator.tp.comp.Point;
import com.welrator.tp.ev.TpButtonEvent;
import com.welrator.tp.ev.TpEventManager;
import com.welrator.tp.ev.TpMouseEvent;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Analog unit with a value range, value formatting and keypad input.
 *
 * If the area's autoUpdate property is true, a value entered by the user
 * is applied immediately.
 *
 * Units with input type <em>Keypad</em> request the user-entered value
 * with a {@link TpV1DialogEvent}.
 */
public class TpV1Analog extends TpV1Object {

    public static final String PROP_MINVALUE = "minValue";
    public static final String PROP_MAXVALUE = "maxValue";
    public static final String PROP_ANALOGVALUE = "analogValue";

    public static final String PROP_DIGITSAFTERDECIMALPOINT = "digitsAfterDecimalPoint";
    public static final String PROP_UNITCHANGEMEASURE = "unitChangeMeasure";
    public static final String PROP_STEPSIZE = "stepSize";
    public static final String PROP_STEPSPERSECOND = "stepsPerSecond";
    public static final String PROP_KEYPADTITLE = "keypadTitle";

    /**
     * Lower bound of analog value assigned to 0% UI bar position
     */
    protected double minValue;

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        // The event and invalidate happen only on an exact change of the double.
        if (minValue != this.minValue) {
            double oldMinValue = this.minValue;
            this.minValue = minValue;
            firePropertyChange(PROP_MINVALUE, oldMinValue, minValue);
            invalidate();
        }
    }

/**
     * Upper bound of analog value assigned to 100% UI bar position
     */
    protected double maxValue;

    public double getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(double maxValue) {
        if (maxValue != this.maxValue) {
            double oldMaxValue = this.maxValue;
            this.maxValue = maxValue;
            firePropertyChange(PROP_MAXVALUE, oldMaxValue, maxValue);
            invalidate();
        }
    }

    
    protected double analogValue;

    @Override
    public double getAnalogValue() {
        return analogValue;
    }

    /**
     * Setting value changes dynamic text to formatted value.
     *
     * The input value is stored as entered, neither rounded nor limited by minValue/maxValue.
     *
     * @param currentValue value to set
     */
    @Override
    public void setAnalogValue(double currentValue) {
        double oldCurrentValue = this.analogValue;
        this.analogValue = currentValue;
        firePropertyChange(PROP_ANALOGVALUE, oldCurrentValue, currentValue);

        // The dynamic text is rebuilt on every set, so it shows the rounded and formatted value,
        // not the stored one.
        setDynamicText(getFormattedValue(currentValue));
    }

    /**
     * Calculates the current value in percent of the range, limited by minValue &amp; maxValue.
     * Returns 50 if the range is empty.
     *
     * @return current value in percent
     */
    @Override
    public double getAnalogValueAsPercent() {
		// The bounds are ordered so that a reversed range, where minValue > maxValue, still
		// clamps. The ratio below uses the unordered fields, so min 10, max 0 and value 2 give
		// (2-10)/(0-10)*100 = 80.
		double min = Math.min(minValue, maxValue);
		double max = Math.max(minValue, maxValue);
		double value = this.analogValue;
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		// Ranges no wider than 0.00001 report the middle, 50, instead of dividing by almost zero.
		return (max-min <= 0.00001) ? 50. : (value - minValue) / (maxValue - minValue) * 100.;
    }

    /**
     * Sets the value from a percentage of the range between minValue and maxValue.
     *
     * @param currentPerc value to set in percent, negative values clamped to 0., value > 100. clamped to 100.
     */
    @Override
    public void setAnalogValueAsPercent(double currentPerc) {
    	if (currentPerc < 0.) {
    		currentPerc = 0.;
    	} else if (currentPerc > 100.) {
    		currentPerc = 100.;
    	}
    	// Linear map: min 0, max 200 and 25% give 50. In a reversed range, 0% still maps to
    	// minValue.
    	double value = minValue + ((maxValue-minValue) * currentPerc / 100.);
    	setAnalogValue(value);
    }

    
    /**
     * Number of digits after decimal point.
     * Used for value formatting only.
     */
    protected int digitsAfterDecimalPoint;

    public int getDigitsAfterDecimalPoint() {
        return digitsAfterDecimalPoint;
    }

    public void setDigitsAfterDecimalPoint(int digitsAfterDecimalPoint) {
    	int oldDigitsAfterDecimalPoint = this.digitsAfterDecimalPoint;
        this.digitsAfterDecimalPoint = digitsAfterDecimalPoint;
        // The formatter is rebuilt before the event, so listeners that reformat see the new digit
        // count.
        updateDecimalPattern();
        firePropertyChange(PROP_DIGITSAFTERDECIMALPOINT, oldDigitsAfterDecimalPoint, digitsAfterDecimalPoint);
    }

    /**
     * Unit change measure.
     *
     * The formatted value is rounded to the closest multiple of this measure.
     */
    protected double unitChangeMeasure;

    public double getUnitChangeMeasure() {
        return unitChangeMeasure;
    }

    public void setUnitChangeMeasure(double unitChangeMeasure) {
    	double oldUnitChangeMeasure = this.unitChangeMeasure;
        this.unitChangeMeasure = unitChangeMeasure;
        firePropertyChange(PROP_UNITCHANGEMEASURE, oldUnitChangeMeasure, unitChangeMeasure);
    }

    /**
     * The increment value for each step.
     */
    protected double stepSize;

    public double getStepSize() {
        return stepSize;
    }

    public void setStepSize(double stepSize) {
    	double oldStepSize = this.stepSize;
        this.stepSize = stepSize;
        firePropertyChange(PROP_STEPSIZE, oldStepSize, stepSize);
    }

    /**
     * If the button is held pressed, steps are repeated at this rate.
     */
    protected int stepsPerSecond;

    public int getStepsPerSecond() {
        return stepsPerSecond;
    }

    public void setStepsPerSecond(int stepsPerSecond) {
    	int oldStepsPerSecond = this.stepsPerSecond;
        this.stepsPerSecond = stepsPerSecond;
        firePropertyChange(PROP_STEPSPERSECOND, oldStepsPerSecond, stepsPerSecond);
    }

    /**
     * Title of keypad after pushing the unit.
     */
    protected String keypadTitle;

    public String getKeypadTitle() {
        return keypadTitle;
    }

    public void setKeypadTitle(String keypadTitle) {
    	String oldKeypadTitle = this.keypadTitle;
        this.keypadTitle = keypadTitle;
        firePropertyChange(PROP_KEYPADTITLE, oldKeypadTitle, keypadTitle);
    }

    
    /**
     * Rebuilds the decimal formatter depending on the number of decimal places.
     */
    private void updateDecimalPattern() {
        // With 2 digits the pattern is "###0.00", so 2.5 formats as "2.50". Zero or negative
        // digits give "###0", with no decimal point.
        StringBuilder pattern = new StringBuilder("###0");
        if (getDigitsAfterDecimalPoint() >= 1) {
            pattern.append('.');
        }
        for (int i=0; i<getDigitsAfterDecimalPoint(); i++) {
            pattern.append('0');
        }
        decimalFormatter = new DecimalFormat(pattern.toString());
    }

    /**
     * This field is transient. After deserialization it is null until getFormattedValue rebuilds
     * it on demand.
     */
    private transient DecimalFormat decimalFormatter = null;

    /**
     * Gets analog value formatted to String by defining number of decimal places and
     * rounding to the unit change measure.
     *
     * @return formatted value for dynamic text
     */
    private String getFormattedValue(double value) {
        try {
            double unitChange = getUnitChangeMeasure();
            // without a unit change measure the unrounded value is used
            if (unitChange != 0.) {
                // Half a unit is added away from zero before the cast to long truncates toward
                // zero, so rounding is half away from zero. With measure 0.5, 2.3 gives 5.1, then
                // 5 steps, then 2.5; -2.3 gives -2.5.
                long steps;
                if (value >= 0.) {
                    steps = (long) ((value + unitChange/2) / unitChange);
                } else {
                    steps = (long) ((value - unitChange/2) / unitChange);
                }
                value = steps * unitChange;
            }
        } catch (Throwable t) {
            // ignore: if there are errors on rounding, unrounded value is used.
        }
        
        if (decimalFormatter == null) {
            updateDecimalPattern();
        }
        return decimalFormatter.format(value);
    }

    // --------------------------------------------------------------------

    public TpV1Analog() {
        super();
        initialize();
    }

    private void initialize() {
    }

    // --------------------------------------------------------------------

    @Override
    protected void onMousePressed(TpMouseEvent evt) {
        // Button events are redispatched whether or not the subclass consumed the mouse event.
        if (onMousePressed(evt.getPosition(this), evt.getButton())) { // consume only if handled
            evt.consume(this);
        }
        redispatchEvent(new TpButtonEvent(TpButtonEvent.ID.Pressed));
    }

    @Override
    protected void onMouseLongPressed(TpMouseEvent evt) {
        if (onMouseLongPressed(evt.getPosition(this), evt.getButton())) { // consume only if handled
            evt.consume(this);
        }
        redispatchEvent(new TpButtonEvent(TpButtonEvent.ID.LongPressed));
    }

    @Override
    protected void onMouseUltraLongPressed(TpMouseEvent evt) {
        if (onMouseUltraLongPressed(evt.getPosition(this), evt.getButton())) { // consume only if handled
            evt.consume(this);
        }
        redispatchEvent(new TpButtonEvent(TpButtonEvent.ID.UltraLongPressed));
    }

    @Override
    protected void onMouseReleased(final TpMouseEvent evt) {
        if (onMouseReleased(evt.getPosition(this), evt.getButton())) { // consume only if handled
            evt.consume(this);
        }
        // A release always produces Released followed by Clicked, in this order.
        redispatchEvent(new TpButtonEvent(TpButtonEvent.ID.Released));
        redispatchEvent(new TpButtonEvent(TpButtonEvent.ID.Clicked));
    }

    // --------------------------------------------------------------------

    /**
     * Override this method to implement derived unit behavior.
     *
     * @param pos position of the mouse
     * @param button pressed button
     * @return <code>true</code> if mouse event is consumed
     */
    protected boolean onMousePressed(Point pos, TpMouseEvent.Button button) {
        return false;
    }

    /**
     * Override this method to implement derived unit behavior.
     *
     * @param pos position of the mouse
     * @param button pressed button
     * @return <code>true</code> if mouse event is consumed
     */
    protected boolean onMouseLongPressed(Point pos, TpMouseEvent.Button button) {
        return false;
    }

    /**
     * Override this method to implement derived unit behavior.
     *
     * @param pos position of the mouse
     * @param button pressed button
     * @return <code>true</code> if mouse event is consumed
     */
    protected boolean onMouseUltraLongPressed(Point pos, TpMouseEvent.Button button) {
        return false;
    }
    
    /**
     * Default behavior:
     * for keypad input, requests the value with a dialog and sends it to the peer.
     *
     * Override this method to implement derived unit behavior.
     *
     * @param pos position of the mouse
     * @param button released button
     * @return <code>true</code> if mouse event is consumed
     */
    protected boolean onMouseReleased(final Point pos, final TpMouseEvent.Button button) {
        if (getInputType() == InputType.Keypad) {
            TpV1DialogEvent evt = new TpV1DialogEvent(TpV1DialogEvent.ID.AnalogDialog, new TpAsync() {
                @Override
                protected void onSuccess(Object result) {
                    if (result instanceof Number) {
                        double value = ((Number) result).doubleValue();
                        // Entries outside [minValue, maxValue] are dropped with no change and no
                        // message. With a reversed range no entry can pass this test.
                        if (! (value < TpV1Analog.this.getMinValue() || value > TpV1Analog.this.getMaxValue())) {
                            // The local value is set only with autoUpdate. The peer is sent the
                            // entry either way, with the autoUpdate flag passed along.
                            if (TpV1Analog.this.isAutoUpdate()) {
                            	TpV1Analog.this.setAnalogValue(value);
                            }
                            TpV1Proto proto = TpV1Analog.this.getProto();
                            if ((proto != null) && (proto.isConnected())) {
                            	// The peer receives a percentage of the range: min 0, max 50 and
                            	// an entry of 20 send 40. An empty range sends 50, as the getter.
                            	value = (Math.abs(TpV1Analog.this.getMaxValue() - TpV1Analog.this.getMinValue()) <= 0.00001) ? 50.
                            			: 100. * (value - TpV1Analog.this.getMinValue()) / (TpV1Analog.this.getMaxValue() - TpV1Analog.this.getMinValue());
                                try {
                                    proto.cmdUiCtrlAnalog(TpV1Analog.this.getPeerId(), value, TpV1Analog.this.isAutoUpdate());
                                } catch (IOException ioe) {
                                    TpV1MultiState.log.debug("Protocol Error: " + ioe);
                                }
                            }
                        }
                    }
                }
                @Override
                protected void onFailure(Object error) {
                }
            }, this);
            TpEventManager.redispatchEvent(evt, this);
        }
        // Always returns false, so the release is not consumed here even when a dialog is
        // requested.
        return false;
    }

    // --------------------------------------------------------------------

}
