/*
 * Parses video stream buttons into TpV1Video objects, accepting only the tags TpParserBasic
 * handles and adding nothing to the base parseDone.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.v1.TpV1Video;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserVideo extends TpParserBasic {
	static {
		register("com.welrator.cdinnovation.tp.buttons.VideoStreamButton", new TpParserVideo());
	}
	
	@Override
	public boolean parseTag(final String tagName, final Xpp parser, final TpParser.TpContext context) throws XmlPullParserException, IOException {
		// Any tag the base class does not handle is reported as unknown by returning false.
		if (super.parseTag(tagName, parser, context)) return true;
		return false;
	}
	
	@Override
	public TpObject create(final TpParser.TpContext context) {
		return new TpV1Video();
	}
	
	@Override
	public TpObject parseDone(TpObject object, final TpParser.TpContext context) {
		return super.parseDone(object, context);
	}
}
