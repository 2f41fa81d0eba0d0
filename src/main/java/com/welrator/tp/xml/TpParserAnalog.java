/*
 * Parses analog value buttons. The numeric range, step and keypad tags are read into the context
 * after the basic tags, and parseDone applies them, with defaults, to a TpV1Analog. The bar parser
 * extends this class and reuses the same tags and defaults.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.v1.InputType;
import com.welrator.tp.v1.TpV1Analog;
import com.welrator.tp.v1.TpV1Bar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserAnalog extends TpParserBasic {
	static {
		register("com.welrator.cdinnovation.tp.buttons.AnalogAlphaNumericButton", new TpParserAnalog());
	}

	@Override
	public boolean parseTag(String tag, Xpp xpp, TpContext context) throws XmlPullParserException, IOException {
		boolean result = true;
		// Basic tags are tried first, so a tag name known to both classes is handled by the
		// parent.
		boolean consumed = super.parseTag(tag, xpp, context);
		if (!consumed) {
			if ("minValue".equals(tag)) {
				context.put(tag, Simple.parseDouble(xpp));
			} else if ("maxValue".equals(tag)) {
				context.put(tag, Simple.parseDouble(xpp));
			} else if ("currentValue".equals(tag)) {
				context.put(tag, Simple.parseDouble(xpp));
			} else if ("digitsAfterDecimalPoint".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("unitChangeMeasure".equals(tag)) {
				context.put(tag, Simple.parseDouble(xpp));
			} else if ("stepSize".equals(tag)) {
				context.put(tag, Simple.parseDouble(xpp));
			} else if ("stepsPerSec".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("keypadTitle".equals(tag)) {
				context.put(tag, Simple.parseString(xpp));
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public TpObject create(TpContext context) {
		return new TpV1Analog();
	}

	@Override
	public TpObject parseDone(TpObject o, TpContext context) {
		// A null from the parent, caused by missing bounds or a missing peerID, fails the
		// instanceof test and is returned unchanged.
		TpObject result = super.parseDone(o, context);
		if (result instanceof TpV1Analog) {
			TpV1Analog obj = (TpV1Analog) result;
			Number minValue = (Number) context.get("minValue");
			if (minValue != null) {
				obj.setMinValue(minValue.doubleValue());
			} else {
				obj.setMinValue(0.0);
			}
			Number maxValue = (Number) context.get("maxValue");
			if (maxValue != null) {
				obj.setMaxValue(maxValue.doubleValue());
			} else {
				obj.setMaxValue(100.0);
			}
			Number currentValue = (Number) context.get("currentValue");
			if (currentValue != null) {
				obj.setAnalogValue(currentValue.doubleValue());
			} else {
				// Uses the min and max just set, so with neither tag the value starts at 50.0;
				// with min 10 and max 30 it starts at 20.0.
				obj.setAnalogValue((obj.getMinValue() + obj.getMaxValue()) / 2.0);
			}
			Number digits = (Number) context.get("digitsAfterDecimalPoint");
			if (digits != null) {
				obj.setDigitsAfterDecimalPoint(digits.intValue());
			} else {
				obj.setDigitsAfterDecimalPoint(2);
			}
			Number unitChange = (Number) context.get("unitChangeMeasure");
			if (unitChange != null) {
				obj.setUnitChangeMeasure(unitChange.doubleValue());
			} else {
				obj.setUnitChangeMeasure(0.5);
			}
			Number stepSize = (Number) context.get("stepSize");
			if (stepSize != null) {
				obj.setStepSize(stepSize.doubleValue());
			} else {
				obj.setStepSize(1.0);
			}
			Number stepsPerSec = (Number) context.get("stepsPerSec");
			if (stepsPerSec != null) {
				// The stored count is raised by one, so stepsPerSec 4 gives 5; without the tag the
				// result is 2.
				obj.setStepsPerSecond(stepsPerSec.intValue() + 1);
			} else {
				obj.setStepsPerSecond(2);
			}
			String keypadTitle = (String) context.get("keypadTitle");
			if (keypadTitle != null) {
				obj.setKeypadTitle(keypadTitle);
			}
			// Objects still at TouchPoint input switch to Keypad entry, except bars, which keep
			// touch input.
			if (!(result instanceof TpV1Bar) && obj.getInputType() == InputType.TouchPoint) {
				obj.setInputType(InputType.Keypad);
			}
		}
		return result;
	}
}
