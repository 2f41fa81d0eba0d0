/*
 * Parses time and date buttons on top of the image parser. create picks TpV1Date or TpV1Time from
 * the container tag name and falls back to TpV1DateTime. parseDone first runs the image parser's
 * own settings, then applies the running, format and clock settings to whichever of those types
 * the result is.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.v1.DateFormat;
import com.welrator.tp.v1.HourFormat;
import com.welrator.tp.v1.TimeFormat;
import com.welrator.tp.v1.TpV1Button;
import com.welrator.tp.v1.TpV1Date;
import com.welrator.tp.v1.TpV1DateTime;
import com.welrator.tp.v1.TpV1Time;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserDate extends TpParserImage {
	static {
		register("com.welrator.cdinnovation.tp.buttons.TimeButton", new TpParserDate());
		register("com.welrator.cdinnovation.tp.buttons.DateButton", new TpParserDate());
	}

	@Override
	public boolean parseTag(String tag, Xpp xpp, TpContext context) throws IOException, XmlPullParserException {
		boolean result = true;
		// Image and basic tags are tried first; only tags they reject reach the checks below.
		boolean consumed = super.parseTag(tag, xpp, context);
		if (!consumed) {
			if ("date".equals(tag)) {
				// date, m__x and m__y are consumed and dropped so they are not logged as
				// unconsumed.
				Simple.skip(xpp);
			} else if ("running".equals(tag)) {
				context.put(tag, Simple.parseBoolean(xpp));
			} else if ("showTimeAsText".equals(tag)) {
				context.put(tag, Simple.parseBoolean(xpp));
			} else if ("showClock".equals(tag)) {
				context.put(tag, Simple.parseBoolean(xpp));
			} else if ("formatTime".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("formatHour".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("formatDate".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("m__x".equals(tag)) {
				Simple.skip(xpp);
			} else if ("m__y".equals(tag)) {
				Simple.skip(xpp);
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public TpObject create(TpContext context) {
		return "com.welrator.cdinnovation.tp.buttons.DateButton".equals(context.getContainerTagName()) ? new TpV1Date()
				: "com.welrator.cdinnovation.tp.buttons.TimeButton".equals(context.getContainerTagName()) ? new TpV1Time() : new TpV1DateTime();
	}

	@Override
	public TpObject parseDone(TpObject o, TpContext context) {
		TpObject result = super.parseDone(o, context);
		if (result instanceof TpV1DateTime) {
			TpV1DateTime obj = (TpV1DateTime) result;
			// running defaults to false when the tag is absent.
			Boolean running = (Boolean) context.get("running");
			if (running != null) {
				obj.setRunning(running);
			} else {
				obj.setRunning(false);
			}
		}
		if (result instanceof TpV1Date) {
			TpV1Date obj = (TpV1Date) result;
			Number formatDate = (Number) context.get("formatDate");
			if (formatDate != null) {
				// Format numbers are converted by each enum's valueOf; an absent tag leaves the
				// current format.
				obj.setDateFormat(DateFormat.valueOf(formatDate));
			}
		}
		if (result instanceof TpV1Time) {
			TpV1Time obj = (TpV1Time) result;
			Number formatTime = (Number) context.get("formatTime");
			if (formatTime != null) {
				obj.setTimeFormat(TimeFormat.valueOf(formatTime));
			}
			Number formatHour = (Number) context.get("formatHour");
			if (formatHour != null) {
				obj.setHourFormat(HourFormat.valueOf(formatHour));
			}
			Boolean showClock = (Boolean) context.get("showClock");
			if (showClock != null) {
				obj.setShowClock(showClock);
			} else {
				// showClock also defaults to false.
				obj.setShowClock(false);
			}
		}
		((TpV1Button) result).getState(0).getText().setText("$");
		return result;
	}
}
