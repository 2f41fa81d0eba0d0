/*
 * Base parser for canvas objects. parseTag turns each known child tag into a typed value stored
 * under the tag's own name. parseDone builds bounds, peer id, input type, fill color, background
 * image, frame and text from those entries. Only the rectangle tag gets an object from this
 * class's create, and subclasses chain their parseTag and parseDone to these. An object without
 * full bounds, or a TpV1Object without a peerID, is rejected by returning null, which
 * TpParser.parse treats as an invalid element.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Font;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Size;
import com.welrator.tp.v1.Frame;
import com.welrator.tp.v1.FrameType;
import com.welrator.tp.v1.HAlignment;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.InputType;
import com.welrator.tp.v1.Text;
import com.welrator.tp.v1.TpV1Object;
import com.welrator.tp.v1.VAlignment;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TpParserBasic extends TpParser {

	static {
		register("com.welrator.cdinnovation.tp.objectcanvas.object.BasicRectangleCanvasObject", new TpParserBasic());
	}

	@Override
	public boolean parseTag(String tag, Xpp xpp, TpContext context) throws XmlPullParserException, IOException {
		// Returns false for unknown tags so the caller skips them; subclasses check this result
		// before trying their own tags.
		boolean result = true;
		if ("peerID".equals(tag)) {
			context.put(tag, Simple.parseObjIdRef(xpp));
		} else if ("x".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("y".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("width".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("height".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("type".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("inputType".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("password".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("autoUpdate".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("text".equals(tag)) {
			context.put(tag, Simple.parseString(xpp));
		} else if ("textHorizontalAlignment".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("textVerticalAlignment".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("font".equals(tag)) {
			context.put(tag, Simple.parseFontRef(xpp));
		} else if ("fontColor".equals(tag)) {
			context.put(tag, Simple.parseColorRef(xpp));
		} else if ("frameName".equals(tag)) {
			context.put(tag, Simple.parseString(xpp));
		} else if ("frameThickness".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("frameColor".equals(tag)) {
			context.put(tag, Simple.parseColorRef(xpp));
		} else if ("imageID".equals(tag)) {
			context.put(tag, Simple.parseString(xpp));
		} else if ("keepRatio".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("fullSizeImage".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("fillHeight".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("fillWidth".equals(tag)) {
			context.put(tag, Simple.parseBoolean(xpp));
		} else if ("imageHorizontalAlignment".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("imageVerticalAlignment".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("fillColor".equals(tag)) {
			context.put(tag, Simple.parseColorRef(xpp));
		} else if ("roundRectangleArcDivider".equals(tag)) {
			context.put(tag, Simple.parseInteger(xpp));
		} else if ("displayableText".equals(tag)) {
			// These tags are read and discarded so they count as consumed and cause no debug
			// message.
			Simple.skip(xpp);
		} else if ("dynamicValue".equals(tag)) {
			Simple.skip(xpp);
		} else if ("dragged".equals(tag)) {
			Simple.skip(xpp);
		} else if ("minWidth".equals(tag)) {
			Simple.skip(xpp);
		} else if ("minHeight".equals(tag)) {
			Simple.skip(xpp);
		} else if ("selected".equals(tag)) {
			Simple.skip(xpp);
		} else if ("valid".equals(tag)) {
			Simple.skip(xpp);
		} else if ("pressed".equals(tag)) {
			Simple.skip(xpp);
		} else if ("inFocus".equals(tag)) {
			Simple.skip(xpp);
		} else {
			result = false;
		}
		return result;

	}

	@Override
	public TpObject create(TpContext context) {
		String objectTag = context.getContainerTagName();
		TpV1Object object;
		// Any other container tag gives null here, which makes TpParser.parse skip parseDone and
		// return null.
		if ("com.welrator.cdinnovation.tp.objectcanvas.object.BasicRectangleCanvasObject".equals(objectTag)) {
			object = new TpV1Object();
		} else {
			log.fatal("create: no class definition for tag: <" + objectTag + ">");
			object = null;
		}
		return object;
	}

	@Override
	public TpObject parseDone(TpObject o, TpContext context) {
		Number x = (Number) context.get("x");
		Number y = (Number) context.get("y");
		Number w = (Number) context.get("width");
		Number h = (Number) context.get("height");
		// All four of x, y, width and height must be present. For example, x 10, y 20, width 100
		// and height 40 give offset (10,20) and size 100x40, and the origin is always (0,0).
		if (x != null && y != null && w != null && h != null) {
			o.setOffset(new Point(x.intValue(), y.intValue()));
			o.setOrigin(new Point(0, 0));
			o.setSize(new Size(w.intValue(), h.intValue()));
			// Results that are not a TpV1Object keep only their bounds.
			if (o instanceof TpV1Object) {
				TpV1Object obj = (TpV1Object) o;
				Number id = (Number) context.get("peerID");
				if (id != null) {
					obj.setPeerId(id.intValue());
					// password and autoUpdate are set only when present, so the object's own
					// values stand otherwise.
					Boolean password = (Boolean) context.get("password");
					if (password != null) {
						obj.setPassword(password);
					}
					Boolean autoUpdate = (Boolean) context.get("autoUpdate");
					if (autoUpdate != null) {
						obj.setAutoUpdate(autoUpdate);
					}
					// The inputType tag may be absent; whenever valueOf yields null the object
					// gets InputType.None.
					InputType it = InputType.valueOf((Number) context.get("inputType"));
					if (it != null) {
						obj.setInputType(it);
					} else {
						obj.setInputType(InputType.None);
					}
					Color fillColor = (Color) context.get("fillColor");
					if (fillColor != null) {
						obj.setBgColor(fillColor);
					}
					String imageId = (String) context.get("imageID");
					if (imageId != null) {
						Image img = new Image();
						// The image file is resolved against the directory stored under
						// ROOT.TPPAGE.DIR, found in this context or any ancestor through the
						// parent lookup.
						img.setImage(new File((File) context.get("ROOT.TPPAGE.DIR"), imageId));
						Boolean keepRatio = (Boolean) context.get("keepRatio");
						if (keepRatio != null) {
							img.setKeepRatio(keepRatio);
						}
						Boolean fullSize = (Boolean) context.get("fullSizeImage");
						if (fullSize != null) {
							img.setFullSize(fullSize);
						}
						Boolean fillHeight = (Boolean) context.get("fillHeight");
						if (fillHeight != null) {
							img.setFillHeight(fillHeight);
						}
						Boolean fillWidth = (Boolean) context.get("fillWidth");
						if (fillWidth != null) {
							img.setFillWidth(fillWidth);
						}
						// Center is given to valueOf as the fallback alignment.
						HAlignment ha = HAlignment.valueOf((Number) context.get("imageHorizontalAlignment"), HAlignment.Center);
						if (ha != null) {
							img.setHAlignment(ha);
						}
						VAlignment va = VAlignment.valueOf((Number) context.get("imageVerticalAlignment"), VAlignment.Center);
						if (va != null) {
							img.setVAlignment(va);
						}
						obj.setBgImage(img);
					} else {
						// Without imageID, any earlier background image is cleared.
						obj.setBgImage(null);
					}
					FrameType ft = FrameType.valueOfName((String) context.get("frameName"));
					Color frameColor = (Color) context.get("frameColor");
					// A frame needs both a known frameName and a frameColor, and thickness is
					// optional; if either is missing the frame is set to null.
					if (ft != null && frameColor != null) {
						Frame frm = new Frame();
						frm.setFrameType(ft);
						frm.setColor(frameColor);
						Number frameThickness = (Number) context.get("frameThickness");
						if (frameThickness != null) {
							frm.setTickness(frameThickness.intValue());
						}
						obj.setObjFrame(frm);
					} else {
						obj.setObjFrame(null);
					}
					String text = (String) context.get("text");
					Font font = (Font) context.get("font");
					// Text needs both text and font; if either is missing, the object's text is
					// left unchanged rather than cleared.
					if (text != null && font != null) {
						Text txt = new Text();
						txt.setText(text);
						txt.setFont(font);
						Color fontColor = (Color) context.get("fontColor");
						if (fontColor != null) {
							txt.setColor(fontColor);
						}
						HAlignment ha = HAlignment.valueOf((Number) context.get("textHorizontalAlignment"), HAlignment.Center);
						if (ha != null) {
							txt.setHAlignment(ha);
						}
						VAlignment va = VAlignment.valueOf((Number) context.get("textVerticalAlignment"), VAlignment.Center);
						if (va != null) {
							txt.setVAlignment(va);
						}
						obj.setText(txt);
					}
				} else {
					// peerID is required even when the bounds are valid.
					log.error("Invalid TpV1Object: peerID not defined!");
					o = null;
				}
			}
		} else {
			log.error("Invalid TpObject: bounds not defined!");
			o = null;
		}

		return o;
	}
}
