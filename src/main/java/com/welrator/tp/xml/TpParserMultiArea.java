/*
 * Builds composite buttons made of several child areas laid out in a row or a column. parseTag
 * reads the areas tag by parsing each nested element recursively into a TpObject and stores the
 * resulting list in the shared TpContext, alongside two center-area flags; a few other tags are
 * read and discarded. create chooses the concrete TpV1MultiArea subclass and its orientation from
 * the container tag name. parseDone runs after the base class, applies the flags, hides the middle
 * area when needed, and stacks the visible areas end to end along the container's axis, stretching
 * each across the other axis.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Size;
import com.welrator.tp.v1.TpV1AnalogIncDec;
import com.welrator.tp.v1.TpV1Bar;
import com.welrator.tp.v1.TpV1Button;
import com.welrator.tp.v1.TpV1DimmerBarIncDec;
import com.welrator.tp.v1.TpV1DimmerButton;
import com.welrator.tp.v1.TpV1MultiArea;
import com.welrator.tp.v1.TpV1OnOffButton;
import com.welrator.tp.v1.TpV1PushButton;
import com.welrator.tp.v1.TpV1ShatterButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TpParserMultiArea extends TpParserBasic {
	static {
		register("com.welrator.cdinnovation.tp.buttons.OnOffButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.DimmerButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.ShatterButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.PushButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.BarIncDecButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.AnalogAlphaNumericIncDecVerticalButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.AnalogAlphaNumericIncDecHorizontalButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.DimmerBarIncDecHorizontalButton", new TpParserMultiArea());
		register("com.welrator.cdinnovation.tp.buttons.DimmerBarIncDecVerticalButton", new TpParserMultiArea());
	}
	
	@Override
	public boolean parseTag(final String tagName, final Xpp parser, final TpParser.TpContext context) throws XmlPullParserException, IOException {
		if (super.parseTag(tagName, parser, context)) return true;
		
		if ("areas".equals(tagName)) { 
			final ArrayList<TpObject> areas = new ArrayList<TpObject>();
			// Each START_TAG child is handed to parse, and null results are dropped. The loop
			// stops at the first END_TAG it sees, so it relies on parse consuming each child
			// through that child's own end tag, leaving only the END_TAG of areas itself.
			for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					final TpObject area = parse(context, parser);
					if (area != null) areas.add(area);
				}
			}
			context.put(tagName, areas);
			return true;
		}
		if ("enableCenterArea".equals(tagName)) { context.put(tagName, Simple.parseBoolean(parser)); return true;}
		if ("centerClickable".equals(tagName)) { context.put(tagName, Simple.parseBoolean(parser)); return true;}
		
		// These tags are consumed and discarded, so their content is skipped while the tag still
		// counts as handled.
		if ("currentEditedArea".equals(tagName)) { Simple.skip(parser); return true;}
		if ("mminWidth".equals(tagName)) { Simple.skip(parser); return true;}
		if ("mminHeight".equals(tagName)) { Simple.skip(parser); return true;}
		if ("mwidth".equals(tagName)) { Simple.skip(parser); return true;}
		if ("mheight".equals(tagName)) { Simple.skip(parser); return true;}
		if ("moldRatio".equals(tagName)) { Simple.skip(parser); return true;}
		
		
		return false;
	}
	
	@Override
	public TpObject create(final TpParser.TpContext context) {
		final TpV1MultiArea res;
		if ("com.welrator.cdinnovation.tp.buttons.OnOffButton".equals(context.getContainerTagName())) {
			res = new TpV1OnOffButton();
			res.setHorizontal(false);
		} else if ("com.welrator.cdinnovation.tp.buttons.DimmerButton".equals(context.getContainerTagName())) {
			res = new TpV1DimmerButton();
			res.setHorizontal(false);
		} else if ("com.welrator.cdinnovation.tp.buttons.ShatterButton".equals(context.getContainerTagName())) {
			res = new TpV1ShatterButton();
			res.setHorizontal(false);
		} else if ("com.welrator.cdinnovation.tp.buttons.PushButton".equals(context.getContainerTagName())) {
			res = new TpV1PushButton();
			res.setHorizontal(false);
		} else if ("com.welrator.cdinnovation.tp.buttons.BarIncDecButton".equals(context.getContainerTagName())) {
			// BarIncDecButton and the vertical analog tag both produce a vertical
			// TpV1AnalogIncDec; only the two Horizontal tag names set horizontal to true.
			res = new TpV1AnalogIncDec();
			res.setHorizontal(false);
		} else if ("com.welrator.cdinnovation.tp.buttons.AnalogAlphaNumericIncDecVerticalButton".equals(context.getContainerTagName())) {
			res = new TpV1AnalogIncDec();
			res.setHorizontal(false);						
		} else if ("com.welrator.cdinnovation.tp.buttons.AnalogAlphaNumericIncDecHorizontalButton".equals(context.getContainerTagName())) {
			res = new TpV1AnalogIncDec();
			res.setHorizontal(true);						
		} else if ("com.welrator.cdinnovation.tp.buttons.DimmerBarIncDecVerticalButton".equals(context.getContainerTagName())) {
			res = new TpV1DimmerBarIncDec();
			res.setHorizontal(false);						
		} else if ("com.welrator.cdinnovation.tp.buttons.DimmerBarIncDecHorizontalButton".equals(context.getContainerTagName())) {
			res = new TpV1DimmerBarIncDec();
			res.setHorizontal(true);
		} else {
			res = new TpV1MultiArea();
			res.setHorizontal(false);
		}
		return res;
	}
	
	@Override
	public TpObject parseDone(TpObject object, final TpParser.TpContext context) {
		final TpObject res = super.parseDone(object, context);
		
		if (res instanceof TpV1MultiArea) {
			final TpV1MultiArea obj = (TpV1MultiArea)res;
			
			final Boolean enableCenterArea = (Boolean)context.get("enableCenterArea");
			if (enableCenterArea != null)
				obj.setEnabledCenterArea(enableCenterArea);
			
			final Boolean centerClickable = (Boolean)context.get("centerClickable");
			if (centerClickable != null)
				obj.setCenterClickable(centerClickable);
			
			@SuppressWarnings("unchecked")
			final List<TpObject> areas = (List<TpObject>)context.get("areas");
			
			if (areas != null) {
				// A center area exists only when there are exactly three areas, and it is the
				// middle one; with any other count, no area gets center treatment.
				final int indexCenter = (areas.size() == 3) ? 1 : -1;
				
				int index = -1;
				
				int offset = 0;
				
				for (final TpObject area : areas) {
					index++;
					
					if (index == indexCenter) {
						// Visibility is set before the layout check below, so a disabled center
						// takes no space. For example, in a vertical button with areas 40, 20 and
						// 40 high and the center disabled, offsets come out as 0 and 40, and the
						// third area sits directly under the first.
						area.setVisible(obj.isEnabledCenterArea());
						
						// A center button is reduced to a single state, with state 0 current.
						if (area instanceof TpV1Button) {
							((TpV1Button)area).setCurrentState(0);
							((TpV1Button)area).setNumberOfStates(1);
						}
					}
					
					// Bar areas follow the container's orientation rather than their own.
					if (area instanceof TpV1Bar)
						((TpV1Bar)area).setHorizontal(obj.isHorizontal());
					
					if (area.isVisible()) {
						if (obj.isHorizontal()) {
							// Areas are placed along the axis by the running offset. Each keeps
							// its own length on that axis and is stretched to the container's full
							// size on the other, using the size that getSize returns at this
							// point.
							area.setOffset(new Point(offset, 0));
							area.setOrigin(new Point(0,0));
							area.setSize(new Size(area.getSize().width, obj.getSize().height));
							
							offset += area.getSize().width;
						} else {
							area.setOffset(new Point(0, offset));
							area.setOrigin(new Point(0,0));
							area.setSize(new Size(obj.getSize().width, area.getSize().height));
							
							offset += area.getSize().height;
						}
					}
					// Hidden areas are still added to the container, just with no change to their
					// offset, origin or size.
					obj.add(area);
				}
			}
			
		}
		return res;
	}
}
