/*
 * Reads one page file saved as an XStream-serialized canvas and builds a TpV1Page from it.
 * parse(File) stores the file, its directory, its name and a path relative to a "pages" folder in
 * a TpContext, then opens the stream; the inner parse finds the canvas element and hands the
 * parser to parseCanvas. parseCanvas collects the canvas settings with the Simple readers, passes
 * each child of canvasElements to TpParser.parse with the same context, and then assembles the
 * page from the collected values. Parser errors are rethrown as IOException.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.comp.Point;
import com.welrator.tp.comp.Size;
import com.welrator.tp.ev.TpModelEvent;
import com.welrator.tp.v1.HAlignment;
import com.welrator.tp.v1.Image;
import com.welrator.tp.v1.TpV1Page;
import com.welrator.tp.v1.VAlignment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
* Parses a Page from XML Serialized XStream Canvas.
*/
public class TpPageParser {
	protected static Logger log = Logger.getLogger(TpPageParser.class);

	public Object parse(File file) throws IOException {
		TpParser.TpContext context = new TpParser.TpContext("XStreamCanvasSeriliazable");
		context.put("ROOT.TPPAGE.FILE", file);
		context.put("ROOT.TPPAGE.DIR", file.getParentFile());
		context.put("ROOT.TPPAGE.FILENAME", file.getName());
		{
			// Prefixes parent names until a directory named "pages" (any case) is included:
			// /data/pages/menu/main.xml gives "pages/menu/main.xml". Without such a folder the
			// walk climbs as long as the parent exists as a directory.
			String relName = file.getName();
			File p = file.getParentFile();
			while (p != null && p.isDirectory()) {
				relName = p.getName() + "/" + relName;
				if ("pages".equalsIgnoreCase(p.getName())) {
					break;
				}
				p = p.getParentFile();
			}
			context.put("ROOT.TPPAGE.RELFILENAME", relName);
		}
		InputStream in = new FileInputStream(file);
		// The stream is closed in finally whether parsing returns or throws.
		try {
			return parse(context, in);
		} finally {
			in.close();
		}
	}

	private Object parse(TpParser.TpContext context, InputStream in) throws IOException {
		Object res = null;
		Xpp xpp;
		try {
			xpp = new Xpp(newPullParser());
			xpp.setInput(in, null);
		} catch (XmlPullParserException xmle) {
			throw new IOException("Unable to create XML Parser: " + xmle.getMessage(), xmle);
		}
		
		try {
			// With namespace handling off in newPullParser, getName returns the raw tag name, so
			// endsWith matches the canvas tag with anything before the class name. If no tag
			// matches, null is returned.
			for (String tag = Simple.nextTag(xpp); tag != null; tag = Simple.nextTag(xpp)) {
				if (tag.endsWith("XStreamCanvasSeriliazable")) {
					// This is it - parse
					xpp.next();
					// The preceding next() moves off the canvas START_TAG so parseCanvas begins
					// inside it, and its loop stops at the canvas END_TAG.
					res = parseCanvas(context, xpp);
					break;
				}
			}
		} catch (XmlPullParserException xmle) {
            throw new IOException("Unable to parse TP Page: " + xmle.getMessage(), xmle);
		}
		
		return res;
	}
	
	private Object parseCanvas(TpParser.TpContext context, Xpp xpp) throws XmlPullParserException, IOException {
		TpV1Page res;
		
		// Canvas attributes
		Integer width = null, height = null;
		Collection<TpObject> els = null;
		Color bgColor = null;
		String imgFileName = null;
		// Alignments are held as ordinals because the XML gives them as integers; they become
		// enums only when the image is built.
		Integer imgHAlign = HAlignment.Center.ordinal();
		Integer imgVAlign = VAlignment.Center.ordinal();
		Boolean imgFullSize = Boolean.FALSE;
		Boolean imgKeepRatio = Boolean.FALSE;
		Boolean imgFillWidth = Boolean.FALSE;
		Boolean imgFillHeight = Boolean.FALSE;
		
		int eventType = xpp.getEventType();
		// Each Simple reader called below ends on its own element's END_TAG, so the END_TAG that
		// stops this loop is the canvas's own.
		while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if ("canvasElements".equals(tag)) { // Canvas Elements
					els = new LinkedList<TpObject>();
					eventType = xpp.next();
					// Stops at the canvasElements END_TAG; each child START_TAG goes to
					// TpParser.parse, and null results are dropped.
					while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
						if (eventType == XmlPullParser.START_TAG) {
							// canvas element
							TpObject o = parseCanvasElement(context, xpp);
							if (o != null) {
								els.add(o);
							}
						}
						eventType = xpp.next();
					}
				} else if ("backgroundColor".equals(tag)) {
					bgColor = Simple.parseColorRef(xpp);
				} else if ("lineColor".equals(tag)) {
					// lineColor and the grid sizes are read and discarded; reading lineColor
					// through parseColorRef still passes an inline color to setValue.
					Simple.parseColorRef(xpp);
				} else if ("gridWidth".equals(tag)) {
					Simple.parseInteger(xpp);
				} else if ("gridHeight".equals(tag)) {
					Simple.parseInteger(xpp);
				} else if ("snapToGrid".equals(tag)) {
					Simple.skip(xpp);
				} else if ("editBackgroundLayer".equals(tag)) {
					Simple.skip(xpp);
				} else if ("showGridLines".equals(tag)) {
					Simple.skip(xpp);
				} else if ("width".equals(tag)) {
					width = Simple.parseInteger(xpp);
				} else if ("height".equals(tag)) {
					height = Simple.parseInteger(xpp);
				} else if ("fullSizeImage".equals(tag)) {
					imgFullSize = Simple.parseBoolean(xpp);
				} else if ("keepRation".equals(tag)) {
					imgKeepRatio = Simple.parseBoolean(xpp);
				} else if ("fillWidth".equals(tag)) {
					imgFillWidth = Simple.parseBoolean(xpp);
				} else if ("fillHeight".equals(tag)) {
					imgFillHeight = Simple.parseBoolean(xpp);
				} else if ("imageFileName".equals(tag)) {
					imgFileName = Simple.parseString(xpp);
				} else if ("imageHorizontalAlignment".equals(tag)) {
					imgHAlign = Simple.parseInteger(xpp);
				} else if ("imageVerticalAlignment".equals(tag)) {
					imgVAlign = Simple.parseInteger(xpp);
				} else if ("showButtonType".equals(tag)) {
					Simple.skip(xpp);
				} else {
					// Unknown tags are reported on standard output and their whole subtree
					// skipped, so they do not end the loop.
					System.out.println("Unknown Canvas Tag: " + tag);
					Simple.skip(xpp);
				}
			}
			eventType = xpp.next();
		}
		
		// Prepare new page
		res = new TpV1Page();
		// Width and height are both required; without them the error is logged and null is
		// returned, even if elements were parsed.
		if (width != null && height != null) {
			res.setName((String)context.get("ROOT.TPPAGE.FILENAME"));
			res.setRelFileName((String)context.get("ROOT.TPPAGE.RELFILENAME"));
			res.setDisplayName(res.getName());
			res.setOffset(new Point(0, 0));
			res.setSize(new Size(width, height));
			res.setOrigin(new Point(0, 0));
			res.setBgColor(bgColor);
			if (imgFileName != null) {
				Image img = new Image();
				img.setImage(new File((File)context.get("ROOT.TPPAGE.DIR"), imgFileName));
				img.setKeepRatio(imgKeepRatio);
				img.setFillWidth(imgFillWidth);
				img.setFillHeight(imgFillHeight);
				img.setFullSize(imgFullSize);
				// Center is passed to valueOf as the fallback alignment.
				img.setHAlignment(HAlignment.valueOf(imgHAlign, HAlignment.Center));
				img.setVAlignment(VAlignment.valueOf(imgVAlign, VAlignment.Center));
				res.setBgImage(img);
			}
			if (els != null) {
				for (TpObject o : els) {
					res.add(o);
				}
			}
			// Loaded is dispatched only after all settings and elements are in place.
			res.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Loaded, res, null));			
		} else {
			log.error("Invalid width/height");
			res = null;
		}
		
		return res;
	}


	
	private TpObject parseCanvasElement(TpParser.TpContext context, Xpp xpp) throws XmlPullParserException, IOException {
		return TpParser.parse(context, xpp);
	}
	
	public static XmlPullParser newPullParser() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace handling is off, so tag names come back exactly as written.
		factory.setNamespaceAware(false);
		return factory.newPullParser();
	}

}
