/*
 * Maps XML container tag names to parser instances and runs a pull-parser loop that turns one
 * container element into a model object. The static registry is filled as the listed subclasses
 * load, because each subclass registers itself in its own static initializer. For an element,
 * parse looks up the parser and opens a TpContext chained to the caller's context. It feeds every
 * child start tag to parseTag, then calls create and parseDone in that order, and sends a Loaded
 * event on the result. Values read in parseTag reach parseDone through the context map, keyed by
 * tag name.
 */
package com.welrator.tp.xml;

import com.welrator.tp.TpObject;
import com.welrator.tp.comp.Logger;
import com.welrator.tp.ev.TpModelEvent;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class TpParser {
	protected static final Logger log = Logger.getLogger(TpParser.class);

	/**
	 * Declared above the static block, so the map already exists when subclass initializers call
	 * register during class loading.
	 */
	private static HashMap<String, TpParser> registry = new HashMap<String, TpParser>();

	static {
		try {
			// Class.forName initializes each class, and that class's static block registers its
			// tag names here; a parser class not listed is registered only if something else loads
			// it.
			Class.forName("com.welrator.tp.xml.TpParserBasic");
			Class.forName("com.welrator.tp.xml.TpParserImage");
			Class.forName("com.welrator.tp.xml.TpParserPageFlip");
			Class.forName("com.welrator.tp.xml.TpParserMultiState");
			Class.forName("com.welrator.tp.xml.TpParserMultiArea");
			Class.forName("com.welrator.tp.xml.TpParserAnalog");
			Class.forName("com.welrator.tp.xml.TpParserBar");
			Class.forName("com.welrator.tp.xml.TpParserDate");
			Class.forName("com.welrator.tp.xml.TpParserVideo");
		} catch (ClassNotFoundException ex) {
			log.fatal("BUG: " + ex.getMessage());
		}
	}

	/**
	 * Lookups fall back through the parent chain, so values put in an outer element's context,
	 * such as a page directory, are visible to nested elements; put and the other map methods act
	 * only on this level.
	 */
	public static class TpContext extends HashMap<String, Object> {
		public TpContext parent = null;
		public String containerTagName;

		public TpContext(TpContext parent, String containerTagName) {
			super(123);
			this.parent = parent;
			this.containerTagName = containerTagName;
		}

		public TpContext(String containerTagName) {
			super(123);
			this.containerTagName = containerTagName;
		}

		public String getContainerTagName() {
			return containerTagName;
		}

		@Override
		public Object get(Object key) {
			Object res = super.get(key);
			// A key stored here with a null value also falls through to the parent.
			if (res == null && parent != null) {
				res = parent.get(key);
			}
			return res;
		}

		@Override
		public boolean containsKey(Object key) {
			boolean res = super.containsKey(key);
			if (!res && parent != null) {
				res = parent.containsKey(key);
			}
			return res;
		}

	}

	public TpParser() {
	}

	public TpContext parseBegin(TpContext parent, String containerTagName) {
		return new TpContext(parent, containerTagName);
	}

	public abstract TpObject create(TpContext context);

	public abstract boolean parseTag(String tag, Xpp xpp, TpContext context) throws XmlPullParserException, IOException;

	public abstract TpObject parseDone(TpObject object, TpContext context);

	public static void register(String containerTagName, TpParser parser) {
		// Registering the same tag name a second time replaces the earlier parser.
		registry.put(containerTagName, parser);
	}

	public static TpParser get(String containerTagName) {
		return registry.get(containerTagName);
	}

	public static TpObject parse(TpContext parent, String containerTagName, Xpp xpp) throws XmlPullParserException, IOException {
		TpParser parser = get(containerTagName);
		TpObject object;
		if (parser != null) {
			TpContext context = parser.parseBegin(parent, containerTagName);

			while (true) {
				int eventType = xpp.next();
				// The first END_TAG seen at this level ends the container, so parseTag must read
				// each child through its own end tag or the loop stops early.
				if (eventType == XmlPullParser.END_TAG) {
					break;
				} else if (eventType == XmlPullParser.START_TAG) {
					String tagName = xpp.getName();
					if (!parser.parseTag(tagName, xpp, context)) {
						if (log.isDebugEnabled()) {
							log.debug("Tag <" + tagName + "> is not consumed by TpParser " + parser.getClass().getSimpleName() + " for container <" + containerTagName + ">");
						}
						// An unconsumed child is skipped whole, so its end tag is not taken for
						// the container's.
						Simple.skip(xpp);
					}
				}
			}

			object = parser.create(context);
			if (object != null) {
				object = parser.parseDone(object, context);
			}
			// Covers both a null from create and a null from parseDone; no Loaded event is sent in
			// either case.
			if (object == null) {
				log.debug("Parsed object is invalid: <" + containerTagName + "> from parser: " + parser.getClass().getSimpleName());
				return object;
			}
			object.dispatchEvent(new TpModelEvent(TpModelEvent.ID.Loaded, object, null));
		} else {
			log.debug("Tag <" + containerTagName + "> is not registered in TpParser registry! Skip tag!");
			Simple.skip(xpp);
			object = null; // No parser for tag
		}

		return object;
	}

	public static TpObject parse(TpContext parent, Xpp xpp) throws XmlPullParserException, IOException {
		// Expects xpp to sit on the container's START_TAG, whose name selects the parser.
		return parse(parent, xpp.getName(), xpp);
	}
}
