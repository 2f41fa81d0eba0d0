/*
 * Turns the XML of image-based buttons into TpV1Button objects with one ButtonState per state.
 * parseTag first gives TpParserBasic the first chance at each child tag, then stores each tag it
 * recognises in the shared TpContext under the tag's own name. create picks the button class from
 * the container tag name. parseDone runs after the tags are read, pulls the stored arrays back out
 * of the context and assembles each state's background, icon and text. TpParserMultiState and
 * TpParserPageFlip extend this class and reuse its tag handling and state building.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Font;
import com.welrator.tp.v1.ButtonState;
import com.welrator.tp.v1.HAlignment;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Button;
import com.welrator.tp.v1.TpV1MacroButton;
import com.welrator.tp.v1.TpV1PressReleaseButton;
import com.welrator.tp.v1.TpV1ShortLongButton;
import com.welrator.tp.v1.TpV1ToggleButton;
import com.welrator.tp.v1.VAlignment;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserImage extends TpParserBasic {
	static {
		register("com.welrator.cdinnovation.tp.buttons.ToggleButton", new TpParserImage());
		register("com.welrator.cdinnovation.tp.buttons.PushReleaseButton", new TpParserImage());
		register("com.welrator.cdinnovation.tp.buttons.ShortLongButton", new TpParserImage());
		register("com.welrator.cdinnovation.tp.buttons.MacroButton", new TpParserImage());
	}
	
	@Override
	public boolean parseTag(final String tagName, final Xpp parser, final TpParser.TpContext context) throws XmlPullParserException, IOException {
		// Base tags are tried first, so a tag name known to TpParserBasic never reaches the
		// branches below; returning false at the end lets the caller deal with an unknown tag.
		if (super.parseTag(tagName, parser, context)) return true;
		
		// The array-valued tags hold one element per button state, indexed from 0, and parseDone
		// reads element i for state i. Each value is stored under the tag name itself, which
		// parseDone then uses as its lookup key.
		if ("buttonIconID".equals(tagName)) { context.put(tagName, Simple.parseStringArray(parser)); return true;}
		if ("buttonBackgroundID".equals(tagName)) { context.put(tagName, Simple.parseStringArray(parser)); return true;}
		if ("buttonText".equals(tagName)) { context.put(tagName, Simple.parseStringArray(parser)); return true;}
		
		if ("buttonBackground".equals(tagName)) { context.put(tagName, Simple.parseColorArrayRef(parser)); return true;}
		if ("buttonFontColor".equals(tagName)) { context.put(tagName, Simple.parseColorArrayRef(parser)); return true;}
		if ("buttonFont".equals(tagName)) { context.put(tagName, Simple.parseFontArrayRef(parser)); return true;}
		
		// Alignments are stored as raw integers and are only turned into HAlignment or VAlignment
		// in parseDone.
		if ("buttonTextHorizontalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		if ("buttonTextVerticalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		if ("buttonIconHorizontalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		if ("buttonIconVerticalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		if ("buttonBackgroundHorizontalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		if ("buttonBackgroundVerticalAlignment".equals(tagName)) { context.put(tagName, Simple.parseIntegerArray(parser)); return true;}
		
		if ("backgroundFullSizeImage".equals(tagName)) { context.put(tagName, Simple.parseBooleanArray(parser)); return true;}
		if ("backgroundKeepRatio".equals(tagName)) { context.put(tagName, Simple.parseBooleanArray(parser)); return true;}
		if ("backgroundFillWidth".equals(tagName)) { context.put(tagName, Simple.parseBooleanArray(parser)); return true;}
		if ("backgroundFillHeight".equals(tagName)) { context.put(tagName, Simple.parseBooleanArray(parser)); return true;}
		
		// numberOfStates drives parseDone: without it, no ButtonState is built at all.
		if ("numberOfStates".equals(tagName)) { context.put(tagName, Simple.parseInteger(parser)); return true;}
		if ("currentState".equals(tagName)) { context.put(tagName, Simple.parseInteger(parser)); return true;}
		
		if ("updateStateOnInput".equals(tagName)) { context.put(tagName, Simple.parseBoolean(parser)); return true;}
		if ("sendDataOnPressRelease".equals(tagName)) { context.put(tagName, Simple.parseBoolean(parser)); return true;}
		
		return false;
	}
	
	@Override
	public TpObject create(final TpParser.TpContext context) {
		if ("com.welrator.cdinnovation.tp.buttons.ToggleButton".equals(context.getContainerTagName()))
			return new TpV1ToggleButton();
			
		if ("com.welrator.cdinnovation.tp.buttons.PushReleaseButton".equals(context.getContainerTagName()))
			return new TpV1PressReleaseButton();
		
		if ("com.welrator.cdinnovation.tp.buttons.ShortLongButton".equals(context.getContainerTagName()))
			return new TpV1ShortLongButton();
		
		if ("com.welrator.cdinnovation.tp.buttons.MacroButton".equals(context.getContainerTagName()))
			return new TpV1MacroButton();
			
		// Any other container tag name falls back to a plain TpV1Button.
		return new TpV1Button();
	}
	
	@Override
	public TpObject parseDone(TpObject object, final TpParser.TpContext context) {
		// The base class finishes the object first; the state setup below works on whatever it
		// returns and is skipped when that is not a TpV1Button.
		final TpObject res = super.parseDone(object, context);
		
		// Cast to Number rather than Integer, so any numeric value stored under this key is
		// accepted; a non-numeric value here would throw ClassCastException.
		final Number numberOfStates = (Number)context.get("numberOfStates");
		if ((res instanceof TpV1Button) && (numberOfStates != null)) {
			final TpV1Button obj = (TpV1Button)res;
			
			// A zero or negative count is still set, but the loop below then runs no iterations,
			// so no states are added.
			final int numberOfStatesInt = numberOfStates.intValue();
			obj.setNumberOfStates(numberOfStatesInt);
			
			final Color[] buttonBackground = (Color[])context.get("buttonBackground");
			final String[] buttonBackgroundID = (String[])context.get("buttonBackgroundID");
			final Integer[] buttonBackgroundHorizontalAlignment = (Integer[])context.get("buttonBackgroundHorizontalAlignment");
			final Integer[] buttonBackgroundVerticalAlignment = (Integer[])context.get("buttonBackgroundVerticalAlignment");
			final Boolean[] backgroundFullSizeImage = (Boolean[])context.get("backgroundFullSizeImage");
			final Boolean[] backgroundKeepRatio = (Boolean[])context.get("backgroundKeepRatio");
			final Boolean[] backgroundFillWidth = (Boolean[])context.get("backgroundFillWidth");
			final Boolean[] backgroundFillHeight = (Boolean[])context.get("backgroundFillHeight");

			final String[] buttonIconID = (String[])context.get("buttonIconID");
			final Integer[] buttonIconHorizontalAlignment = (Integer[])context.get("buttonIconHorizontalAlignment");
			final Integer[] buttonIconVerticalAlignment = (Integer[])context.get("buttonIconVerticalAlignment");
			
			final String[] buttonText = (String[])context.get("buttonText");
			final Font[] buttonFont = (Font[])context.get("buttonFont");
			final Color[] buttonFontColor = (Color[])context.get("buttonFontColor");
			final Integer[] buttonTextHorizontalAlignment = (Integer[])context.get("buttonTextHorizontalAlignment");
			final Integer[] buttonTextVerticalAlignment = (Integer[])context.get("buttonTextVerticalAlignment");
			
			// State i takes element i of each array. A missing or shorter array or a null entry
			// leaves that property unset. For example, with numberOfStates 3 and a buttonText of length 2,
			// state 2 gets no Text.
			for (int i = 0; i < numberOfStatesInt; i++) {
				final ButtonState bs = new ButtonState();
				// Default names are ButtonState_0, ButtonState_1 and so on; TpParserMultiState may
				// later replace them with keypad state names.
				bs.setName("ButtonState_" + i);
				
				if ((buttonBackground != null) && (buttonBackground.length > i) && (buttonBackground[i] != null)) {
					bs.setBgColor(buttonBackground[i]);
				}
				// A background image exists only when its ID is present; otherwise the fit and
				// alignment arrays at index i are ignored. The background colour above is set
				// independently of the image.
				if ((buttonBackgroundID != null) && (buttonBackgroundID.length > i) && (buttonBackgroundID[i] != null)) {
					final Image img = new Image();
					// Image IDs are file names resolved against the directory stored as
					// ROOT.TPPAGE.DIR; if that entry is null, the File constructor treats the ID
					// as a path on its own.
					img.setImage(new File((File)context.get("ROOT.TPPAGE.DIR"), buttonBackgroundID[i]));
					
					if ((backgroundKeepRatio != null) && (backgroundKeepRatio.length > i) && (backgroundKeepRatio[i] != null)) {
						img.setKeepRatio(backgroundKeepRatio[i]);
					}
					if ((backgroundFullSizeImage != null) && (backgroundFullSizeImage.length > i) && (backgroundFullSizeImage[i] != null)) {
						img.setFullSize(backgroundFullSizeImage[i]);
					}
					if ((backgroundFillHeight != null) && (backgroundFillHeight.length > i) && (backgroundFillHeight[i] != null)) {
						img.setFillHeight(backgroundFillHeight[i]);
					}
					if ((backgroundFillWidth != null) && (backgroundFillWidth.length > i) && (backgroundFillWidth[i] != null)) {
						img.setFillWidth(backgroundFillWidth[i]);
					}


					if ((buttonBackgroundHorizontalAlignment != null) && (buttonBackgroundHorizontalAlignment.length > i) && (buttonBackgroundHorizontalAlignment[i] != null)) {
						// The converted alignment is applied only when valueOf returns non-null,
						// so an unconverted value leaves the image's own default in place.
						final HAlignment ha = HAlignment.valueOf(buttonBackgroundHorizontalAlignment[i], HAlignment.Center);
						if (ha != null) {
							img.setHAlignment(ha);
						}
					}
					if ((buttonBackgroundVerticalAlignment != null) && (buttonBackgroundVerticalAlignment.length > i) && (buttonBackgroundVerticalAlignment[i] != null)) {
						final VAlignment va = VAlignment.valueOf(buttonBackgroundVerticalAlignment[i], VAlignment.Center);
						if (va != null) {
							img.setVAlignment(va);
						}
					}
					
					bs.setBgImage(img);
				}
				if ((buttonIconID != null) && (buttonIconID.length > i) && (buttonIconID[i] != null)){
					final Image img = new Image();
					img.setImage(new File((File)context.get("ROOT.TPPAGE.DIR"), buttonIconID[i]));
					
					// Icons always get a fixed fit: keep ratio, no full size and no fill.
					// Backgrounds instead take these settings per state from the XML; for icons,
					// only the alignment is configurable.
					img.setKeepRatio(true);
					img.setFullSize(false);
					img.setFillHeight(false);
					img.setFillWidth(false);
					
					if ((buttonIconHorizontalAlignment != null) && (buttonIconHorizontalAlignment.length > i) && (buttonIconHorizontalAlignment[i] != null)) {
						final HAlignment ha = HAlignment.valueOf(buttonIconHorizontalAlignment[i], HAlignment.Center);
						if (ha != null) {
							img.setHAlignment(ha);
						}
					}
					if ((buttonIconVerticalAlignment != null) && (buttonIconVerticalAlignment.length > i) && (buttonIconVerticalAlignment[i] != null)) {
						final VAlignment va = VAlignment.valueOf(buttonIconVerticalAlignment[i], VAlignment.Center);
						if (va != null) {
							img.setVAlignment(va);
						}
					}
					
					
					bs.setIcon(img);
				}
				if ((buttonText != null) && (buttonText.length > i) && (buttonText[i] != null)) {
					final Text txt = new Text();
					txt.setText(buttonText[i]);
					
					// Font, colour and alignment only take effect when the state has text; for
					// example, a font at index 1 is dropped when buttonText[1] is null.
					if ((buttonFont != null) && (buttonFont.length > i) && (buttonFont[i] != null)) {
						txt.setFont(buttonFont[i]);
					}
					if ((buttonFontColor != null) && (buttonFontColor.length > i) && (buttonFontColor[i] != null)) {
						txt.setColor(buttonFontColor[i]);
					}
					if ((buttonTextHorizontalAlignment != null) && (buttonTextHorizontalAlignment.length > i) && (buttonTextHorizontalAlignment[i] != null)) {
						final HAlignment ha = HAlignment.valueOf(buttonTextHorizontalAlignment[i], HAlignment.Center);
						if (ha != null) {
							txt.setHAlignment(ha);
						}
					}
					if ((buttonTextVerticalAlignment != null) && (buttonTextVerticalAlignment.length > i) && (buttonTextVerticalAlignment[i] != null)) {
						final VAlignment va = VAlignment.valueOf(buttonTextVerticalAlignment[i], VAlignment.Center);
						if (va != null) {
							txt.setVAlignment(va);
						}
					}
					bs.setText(txt);
				}
				
				// States are set by index in ascending order, once for each index from 0 to
				// numberOfStates minus 1.
				obj.setState(i, bs);
			}
		}
		
		// This runs even when numberOfStates is missing, so the press/release flag is applied to
		// any TpV1Button result; when the tag is absent, the object keeps its current setting.
		if (res instanceof TpV1Button) {
			final Boolean sendDataOnPressRelease = (Boolean)context.get("sendDataOnPressRelease");
			if (sendDataOnPressRelease != null) {
				((TpV1Button)res).setSendDataOnPressRelease(sendDataOnPressRelease);
			}
		}
		
		return res;
	}
}
