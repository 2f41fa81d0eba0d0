/*
 * Parses page-flip buttons: all image-button tags and state setup come from TpParserImage, plus a
 * flipToPage string that parseDone copies onto the TpV1PageFlip.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.v1.TpV1PageFlip;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserPageFlip extends TpParserImage {
	static {
		register("com.welrator.cdinnovation.tp.buttons.PageFlipButton", new TpParserPageFlip());
	}
	
	@Override
	public boolean parseTag(final String tagName, final Xpp parser, final TpParser.TpContext context) throws XmlPullParserException, IOException {
		if (super.parseTag(tagName, parser, context)) return true;
		
		if ("flipToPage".equals(tagName)) { context.put(tagName, Simple.parseString(parser)); return true;}
			
		return false;
	}
	
	@Override
	public TpObject create(final TpParser.TpContext context) {
		return new TpV1PageFlip();
	}
	
	@Override
	public TpObject parseDone(TpObject object, final TpParser.TpContext context) {
		final TpObject res = super.parseDone(object, context);
		
		if (res instanceof TpV1PageFlip) {
			final TpV1PageFlip obj = (TpV1PageFlip)res;
			
			// Copied as-is, so the target is null when the flipToPage tag was absent.
			obj.setFlipToPage((String)context.get("flipToPage"));
		}
		return res;
	}
}
