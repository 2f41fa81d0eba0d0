/*
 * Parses bar and dimmer-bar buttons on top of the analog parser, under three tag names that share
 * one parser type. create picks the orientation from the tag name, and parseDone maps the
 * compass-named background colors onto the bar's background and foreground colors.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.v1.TpV1Bar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserBar extends TpParserAnalog {
	static {
		// Each tag gets its own instance; the parser classes here have no instance fields, and all
		// parse data lives in the context.
		register("com.welrator.cdinnovation.tp.buttons.BarButton", new TpParserBar());
		register("com.welrator.cdinnovation.tp.buttons.DimmerBarHorizontalButton", new TpParserBar());
		register("com.welrator.cdinnovation.tp.buttons.DimmerBarVerticalButton", new TpParserBar());
	}

	@Override
	public boolean parseTag(String tag, Xpp xpp, TpContext context) throws XmlPullParserException, IOException {
		boolean result = true;
		boolean consumed = super.parseTag(tag, xpp, context);
		if (!consumed) {
			if ("inputMode".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("southBackgroundColor".equals(tag)) {
				context.put(tag, Simple.parseColorRef(xpp));
			} else if ("northBackgroundColor".equals(tag)) {
				context.put(tag, Simple.parseColorRef(xpp));
			} else if ("eastBackgroundColor".equals(tag)) {
				context.put(tag, Simple.parseColorRef(xpp));
			} else if ("westBackgroundColor".equals(tag)) {
				context.put(tag, Simple.parseColorRef(xpp));
			} else if ("numLines".equals(tag)) {
				context.put(tag, Simple.parseInteger(xpp));
			} else if ("showTics".equals(tag)) {
				context.put(tag, Simple.parseBoolean(xpp));
			} else if ("showTicsValues".equals(tag)) {
				context.put(tag, Simple.parseBoolean(xpp));
			} else if ("ticsColor".equals(tag)) {
				context.put(tag, Simple.parseColorRef(xpp));
			} else if ("handleCtrlPoint".equals(tag)) {
				// Read and discarded so these tags count as consumed and are not logged as
				// unconsumed.
				Simple.skip(xpp);
			} else if ("numBarLength".equals(tag)) {
				Simple.skip(xpp);
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public TpObject create(TpContext context) {
		TpV1Bar result = new TpV1Bar();
		// Only the horizontal dimmer tag sets horizontal; the other two tags keep the bar as
		// constructed.
		if ("com.welrator.cdinnovation.tp.buttons.DimmerBarHorizontalButton".equals(context.getContainerTagName())) {
			result.setHorizontal(true);
		}
		return result;
	}

	@Override
	public TpObject parseDone(TpObject o, TpContext context) {
		TpObject result = super.parseDone(o, context);
		if (result instanceof TpV1Bar) {
			TpV1Bar obj = (TpV1Bar) result;
			// Horizontal bars take east as background and west as foreground, while vertical bars
			// take north and south; a missing color leaves the bar's own color in place.
			if (obj.isHorizontal()) {
				Color bgColor = (Color) context.get("eastBackgroundColor");
				if (bgColor != null) {
					obj.setBarBgColor(bgColor);
				}
				Color fgColor = (Color) context.get("westBackgroundColor");
				if (fgColor != null) {
					obj.setBarFgColor(fgColor);
				}
			} else {
				Color bgColor = (Color) context.get("northBackgroundColor");
				if (bgColor != null) {
					obj.setBarBgColor(bgColor);
				}
				Color fgColor = (Color) context.get("southBackgroundColor");
				if (fgColor != null) {
					obj.setBarFgColor(fgColor);
				}
			}
		}
		return result;
	}
}
