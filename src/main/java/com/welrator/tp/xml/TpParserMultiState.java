/*
 * Parses multi-state buttons: the image-button tags and per-state setup come from TpParserImage,
 * and this class adds a keypad title and a list of keypad state names. After the states are built,
 * parseDone renames each existing state by its index from keypadStatesNames.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.TpV1MultiState;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserMultiState extends TpParserImage {
	static {
		register("com.welrator.cdinnovation.tp.buttons.MultiStateButton", new TpParserMultiState());
	}
	
	@Override
	public boolean parseTag(final String tagName, final Xpp parser, final TpParser.TpContext context) throws XmlPullParserException, IOException {
		if (super.parseTag(tagName, parser, context)) return true;
		
		if ("keypadTitle".equals(tagName)) { context.put(tagName, Simple.parseString(parser)); return true;}
		if ("keypadStatesNames".equals(tagName)) { context.put(tagName, Simple.parseStringArray(parser)); return true;}
		
		return false;
	}
	
	@Override
	public TpObject create(final TpParser.TpContext context) {
		// Always returns a TpV1MultiState; the static block registers this parser for a single
		// container tag.
		return new TpV1MultiState();
	}
	
	@Override
	public TpObject parseDone(TpObject object, final TpParser.TpContext context) {
		final TpObject res = super.parseDone(object, context);
		
		if (res instanceof TpV1MultiState) {
			final TpV1MultiState obj = (TpV1MultiState)res;
			
			// Set even when the tag is absent, in which case the title becomes null.
			obj.setKeypadTitle((String)context.get("keypadTitle"));
			final String[] stateNames = (String[])context.get("keypadStatesNames");
			
			for (int i = 0; i < obj.getNumberOfStates(); i++) {
				final ButtonState state = obj.getState(i);
				if (state != null) {
					// States past the end of the names list keep their default ButtonState_i
					// names; for example, with 3 states and 2 names, state 2 stays ButtonState_2.
					if (stateNames != null && i < stateNames.length) {
						state.setName(stateNames[i]);
					}
				}
			}
		}
		return res;
	}
}
