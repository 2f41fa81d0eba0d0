/*
 * Static helpers that read small XStream-style XML elements from an XmlPull parser: scalars,
 * arrays of them, string-keyed maps, and Color, Font and id objects that may instead point at an
 * earlier value through a reference attribute. Every parse method is called with the parser on the
 * element's START_TAG, calls next() itself, and returns with the parser on that element's END_TAG,
 * so callers can nest them and simply call next() afterwards. Array and map readers hand each
 * child tag to the matching scalar reader, and skip discards any subtree the same way. The
 * reference-aware readers take an Xpp, reading earlier values with getValue and passing new ones
 * to setValue.
 */
package com.welrator.tp.xml;

import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for help parsing text only contents for example: <boolean>true</boolean>, <int>12</int>.
 */
public final class Simple {

	/** Skip a tag and all its children tags. */
	public static void skip(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Counts open descendants; the parser starts on the START_TAG being skipped, so the first
		// END_TAG seen at level 0 is that tag's own end. For <a><b/></a>: START b gives 1, END b
		// gives 0, END a at level 0 stops, leaving the parser on </a>.
		int level = 0;
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.END_TAG) {
				if (level <= 0) {
					break;
				}
				level--;
				
			} else if (eventType == XmlPullParser.START_TAG) {
				level++;
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Go to the first following tag start skipping elements of type
	 * different than tag, like text. Returns null at the end of the document.
	 */
	public static String nextTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Advances at least once, so a call made while already on a START_TAG moves on to the
		// following start tag; END_TAG and TEXT events are passed over, and the parser is left on
		// the returned START_TAG.
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				return xpp.getName();
			}
			eventType = xpp.next();
		}
		return null;
	}
	
	/**
	 * Parses string content for example: <string>this is it</string>
	 */
	public static String parseString(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Stays null for <string></string> or <string/>, since no TEXT event arrives before the
		// END_TAG. Text is returned untrimmed, unlike the numeric and boolean readers.
		String res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				// Each TEXT event replaces the previous one, so the last text run before the end
				// tag is the result.
				res = xpp.getText();
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}

	public static String[] parseStringArray(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Children are read in document order; whitespace TEXT between them matches no case and is
		// ignored. A <null/> child adds a null slot, so <string>a</string><null/> gives {"a",
		// null}.
		ArrayList<String> res = new ArrayList<String>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res.toArray(new String[res.size()]);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				if ("null".equals(tag)) {
					res.add(null);
					skip(xpp);
				} else if ("string".equals(tag)) {
					res.add(parseString(xpp));
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	/**
	 * Parses boolean content, for example: <boolean>false</boolean>
	 */
	public static Boolean parseBoolean(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Boolean res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				// Trimmed and case-insensitive, so " TRUE " gives Boolean.TRUE; any other text
				// such as "yes" leaves res as it was, null unless an earlier TEXT set it.
				String s = xpp.getText().trim();
				if ("true".equalsIgnoreCase(s)) {
					res = Boolean.TRUE;
				} else if ("false".equalsIgnoreCase(s)) {
					res = Boolean.FALSE;
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}

	public static Boolean[] parseBooleanArray(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Same child dispatch as parseStringArray: <null/> adds null, <boolean> adds
		// parseBoolean's result, which may itself be null.
		ArrayList<Boolean> res = new ArrayList<Boolean>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res.toArray(new Boolean[res.size()]);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				if ("null".equals(tag)) {
					res.add(null);
					skip(xpp);
				} else if ("boolean".equals(tag)) {
					res.add(parseBoolean(xpp));
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	/**
	 * Parses integer number content, for example: <int>12</int>
	 */
	public static Integer parseInteger(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Integer res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				String s = xpp.getText().trim();
				// Cleared first so a text run that fails to parse, such as "12a" or "3000000000"
				// (beyond int range), yields null rather than an earlier value.
				res = null;
				try {
					res = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					// handled null
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Integer[] parseIntegerArray(XmlPullParser xpp) throws XmlPullParserException, IOException {
		ArrayList<Integer> res = new ArrayList<Integer>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res.toArray(new Integer[res.size()]);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				// <null/> and <int> children map to null and to parseInteger's result, so the
				// returned array can hold nulls.
				if ("null".equals(tag)) {
					res.add(null);
					skip(xpp);
				} else if ("int".equals(tag)) {
					res.add(parseInteger(xpp));
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static int parseInt(XmlPullParser xpp, int def) throws XmlPullParserException, IOException {
		// def is returned when there is no text or when it fails to parse; e.g. parseInt(xpp, -1)
		// on <red>abc</red> gives -1, which parseColorRef treats as a missing channel.
		int res = def;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				String s = xpp.getText().trim();
				try {
					res = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					res = def;
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static int[] parseIntArray(XmlPullParser xpp, int def) throws XmlPullParserException, IOException {
		// Primitive buffer starting at 128 slots; len counts the filled ones, and the result is
		// copied down to exactly len.
		int[] tmp = new int[128];
		int len = 0;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return Arrays.copyOf(tmp, len);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				// Grow the buffer when it is full
				if (len == tmp.length) {
					// Growth happens before the write, so the 129th element doubles the buffer to
					// 256 and tmp[len] always has room.
					tmp = Arrays.copyOf(tmp, len * 2);
				}
				if ("null".equals(tag)) {
					// An int[] cannot hold null, so <null/> is stored as def.
					tmp[len++] = def;
					skip(xpp);
				} else if ("int".equals(tag)) {
					tmp[len++] = parseInt(xpp, def);
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Long parseLong(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Long res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				String s = xpp.getText().trim();
				// Same rule as parseInteger: text that does not parse, or a value beyond long
				// range, leaves null.
				res = null;
				try {
					res = Long.parseLong(s);
				} catch (NumberFormatException e) {
					// handled null
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Double parseDouble(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Double res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				String s = xpp.getText().trim();
				// Double.parseDouble also accepts forms such as "1e3" and "NaN"; any other
				// unparsable text leaves null.
				res = null;
				try {
					res = Double.parseDouble(s);
				} catch (NumberFormatException e) {
					// handled null
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}

	public static Number parseNumber(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Number res = null;
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.TEXT:
				String s = xpp.getText().trim();
				res = null;
				try {
					// A '.' alone selects Double, so "1.5" gives 1.5 while "1e3", having no dot,
					// goes to Long.parseLong, fails and yields null.
					if (s.indexOf('.') >= 0) {
						res = Double.parseDouble(s);
					} else {
						long j = Long.parseLong(s);
						// Narrowed to the smallest fitting type: "100" becomes a Short, "40000" an
						// Integer, "5000000000" a Long.
						if (j >= Short.MIN_VALUE && j <= Short.MAX_VALUE) {
							res = (short)j;
						} else if (j >= Integer.MIN_VALUE && j <= Integer.MAX_VALUE) {
							res = (int)j;
						} else {
							res = j;
						}
					}
				} catch (NumberFormatException e) {
					// handled null
				}
				break;
				
			case XmlPullParser.START_TAG:
				throw new XmlPullParserException("Nested Tag is not allowed here!", xpp, null);
				
			default:
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Color parseColorRef(Xpp xpp) throws XmlPullParserException, IOException {
		Color res;
		// An empty element like <awt-color reference="..."/> names a value already held by xpp; it
		// must be a Color or parsing fails.
		if (xpp.isEmptyElementTag()) {
			String ref = xpp.getAttributeValue(null, "reference");
			if (ref == null) {
				throw new XmlPullParserException("This tag must have reference!", xpp, null);
			}
			Object val = xpp.getValue(ref);
			if (!(val instanceof Color)) {
				throw new XmlPullParserException("Tag reference '" + ref + "' cannot be resolved!", xpp, null);
			}
			// An empty element still produces an END_TAG event; skip consumes it so this branch
			// also ends on the END_TAG.
			Simple.skip(xpp);
			return (Color)val;
		} else {
			res = null;
			// -1 marks a channel not given, matching the default passed to parseInt below.
			int red = -1;
			int green = -1;
			int blue = -1;
			int alpha = -1;
			int eventType = xpp.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.END_TAG:
					break;
					
				case XmlPullParser.START_TAG:
					String tag = xpp.getName();
					if ("red".equals(tag)) {
						red = Simple.parseInt(xpp, -1);
					} else if ("green".equals(tag)) {
						green = Simple.parseInt(xpp, -1);
					} else if ("blue".equals(tag)) {
						blue = Simple.parseInt(xpp, -1);
					} else if ("alpha".equals(tag)) {
						alpha = Simple.parseInt(xpp, -1);
					} else {
						throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
					}
					break;
					
				default:
					break;
				}
				// Leaves the loop on the color's own END_TAG; child END_TAGs are consumed by
				// parseInt and never reach here.
				if (eventType == XmlPullParser.END_TAG) {
					break;
				} 
				eventType = xpp.next();
			}
			// Red, green and blue must all be 0 or more; e.g. red 255, green 0 and no blue gives
			// null and nothing is passed to setValue. Alpha is optional and only selects the
			// four-argument constructor.
			if (red >= 0 && green >= 0 && blue >= 0) {
				if (alpha >= 0) {
					res = new Color(red, green, blue, alpha);
				} else {
					res = new Color(red, green, blue);
				}
				// Set value directly on XPP
				xpp.setValue(res);
			}
		}
		return res;
	}

	public static Color[] parseColorArrayRef(Xpp xpp) throws XmlPullParserException, IOException {
		// Children are <null/> or <awt-color>, the latter read by parseColorRef and so either a
		// reference or an inline color.
		ArrayList<Color> res = new ArrayList<Color>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res.toArray(new Color[res.size()]);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				if ("null".equals(tag)) {
					res.add(null);
					skip(xpp);
				} else if ("awt-color".equals(tag)) {
					res.add(parseColorRef(xpp));
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}

	public static Integer parseObjIdRef(Xpp xpp) throws XmlPullParserException, IOException {
		Integer res;
		// Same reference scheme as parseColorRef, but the referenced value must be an Integer.
		if (xpp.isEmptyElementTag()) {
			String ref = xpp.getAttributeValue(null, "reference");
			if (ref == null) {
				throw new XmlPullParserException("This tag must have reference!", xpp, null);
			}
			Object val = xpp.getValue(ref);
			if (!(val instanceof Integer)) {
				throw new XmlPullParserException("Tag reference '" + ref + "' cannot be resolved!", xpp, null);
			}
			Simple.skip(xpp);
			return (Integer)val;
		} else {
			// Unlike parseColorRef, the result goes to setValue even when no <id> child was
			// present or its text did not parse, in which case it is null.
			res = null;
			int eventType = xpp.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.END_TAG:
					break;
					
				case XmlPullParser.START_TAG:
					String tag = xpp.getName();
					if ("id".equals(tag)) {
						res = Simple.parseInteger(xpp);
					} else {
						throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
					}
					break;
					
				default:
					break;
				}
				if (eventType == XmlPullParser.END_TAG) {
					break;
				} 
				eventType = xpp.next();
			}

			// Set value directly on XPP
			xpp.setValue(res);
		}
		return res;
	}
	
	/**
	 * Minimal mutable Map.Entry; parseMapEntry assigns the key and value fields directly while
	 * reading children.
	 */
	private static class Entry<K, V> implements Map.Entry<K, V> {
		K key;
		V value;
		Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}
		public K getKey() { return key; }
		public V getValue() { return value; }
		public V setValue(V val) {
			V old = value;
			value = val;
			return old;
		}
	}

	private static Entry<Object, Object> parseMapEntry(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Children fill the entry in order: while key is null a child sets key, after that each
		// child overwrites value. <entry><string>size</string><string>12</string></entry> gives
		// key "size", value "12"; a third child would replace the value.
		Entry<Object, Object> res = new Entry<Object, Object>(null,  null);
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				// An entry whose key never became non-null, e.g. one holding only <null/>
				// children, comes back as null and parseMapString drops it.
				if (res.key == null) {
					res = null;
				}
				return res;
				
			case XmlPullParser.START_TAG:
				Object v = null;
				String tag = xpp.getName();
				if ("string".equals(tag)) {
					v = Simple.parseString(xpp);
				} else if ("int".equals(tag)) {
					v = Simple.parseInteger(xpp);
				} else if ("boolean".equals(tag)) {
					v = Simple.parseBoolean(xpp);
				} else if ("null".equals(tag)) {
					// v stays null here, so a <null/> in key position leaves key unset and the
					// next child becomes the key.
					Simple.skip(xpp);
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				if (res.key == null) {
					res.key = v;
				} else {
					res.value = v;
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Map<String, Object> parseMapString(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Non-String keys are turned into strings with String.valueOf, so <int>3</int> becomes key
		// "3"; a repeated key keeps the later entry's value.
		HashMap<String, Object> res = new HashMap<String, Object>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res;
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				if ("entry".equals(tag)) {
					Entry<Object, Object> e = parseMapEntry(xpp);
					if (e != null) {
						if (e.key instanceof String) {
							res.put((String)e.key, e.value);
						} else {
							res.put(String.valueOf(e.key), e.value);
						}
					}
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}
	
	public static Font parseFontRef(Xpp xpp) throws XmlPullParserException, IOException {
		Font res;
		// Same reference scheme as parseColorRef, requiring a Font.
		if (xpp.isEmptyElementTag()) {
			String ref = xpp.getAttributeValue(null, "reference");
			if (ref == null) {
				throw new XmlPullParserException("This tag must have reference!", xpp, null);
			}
			Object val = xpp.getValue(ref);
			if (!(val instanceof Font)) {
				throw new XmlPullParserException("Tag reference '" + ref + "' cannot be resolved!", xpp, null);
			}
			Simple.skip(xpp);
			return (Font)val;
		} else {
			// Stays null if no <attributes> child appears; then null is returned and nothing goes
			// to setValue.
			Map<String, Object> attrs = null;
			int eventType = xpp.next();
			while (true) {
				switch (eventType) {
				case XmlPullParser.END_TAG:
					break;
					
				case XmlPullParser.START_TAG:
					String tag = xpp.getName();
					if ("attributes".equals(tag)) {
						attrs = Simple.parseMapString(xpp);
					} else {
						throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
					}
					break;
					
				default:
					break;
				}
				if (eventType == XmlPullParser.END_TAG) {
					break;
				} 
				eventType = xpp.next();
			}
			if (attrs != null) {
				res = new Font();

				// Values are cast to String, so name, size and style are read as <string> values;
				// all three are required and a missing one throws.
				String name = (String)attrs.get("name");
				if (name != null) {
					res.setName(name);
				} else {
					throw new XmlPullParserException("Font must have <name> attribute!", xpp, null);
				}

				String size = (String)attrs.get("size");
				if (size != null) {
					try {
						// Size is parsed as a double, so "12" and "10.5" are both accepted.
						double d = Double.parseDouble(size);
						res.setSize(d);
					} catch (NumberFormatException e) {
						throw new XmlPullParserException("Font <size> attribute must be number!", xpp, null);
					}
				} else {
					throw new XmlPullParserException("Font must have <size> attribute!", xpp, null);
				}
				
				String style = (String)attrs.get("style");
				if (style != null) {
					try {
						int s = Integer.parseInt(style);
						// Style codes: 1 bold, 2 italic, 3 both; any other integer, such as 0,
						// leaves both off.
						switch (s) {
						default:
							break;
						case 1:
							res.setBold(true);
							break;
						case 2:
							res.setItalic(true);
							break;
						case 3:
							res.setBold(true);
							res.setItalic(true);
							break;
						}
					} catch (NumberFormatException e) {
						throw new XmlPullParserException("Font <style> attribute must be integer!", xpp, null);
					}
				} else {
					throw new XmlPullParserException("Font must have <style> attribute!", xpp, null);
				}
				
				// Set value to xpp
				xpp.setValue(res);
			} else {
				res = null;
			}
		}
		return res;
	}

	public static Font[] parseFontArrayRef(Xpp xpp) throws XmlPullParserException, IOException {
		// Children are <null/> or <awt-font>, the latter read by parseFontRef and so possibly a
		// reference.
		ArrayList<Font> res = new ArrayList<Font>();
		int eventType = xpp.next();
		while (true) {
			switch (eventType) {
			case XmlPullParser.END_TAG:
				return res.toArray(new Font[res.size()]);
				
			case XmlPullParser.START_TAG:
				String tag = xpp.getName();
				if ("null".equals(tag)) {
					res.add(null);
					skip(xpp);
				} else if ("awt-font".equals(tag)) {
					res.add(parseFontRef(xpp));
				} else {
					throw new XmlPullParserException("Unknown Nested Tag is not allowed here!", xpp, null);
				}
				break; 
			}
			
			eventType = xpp.next();
		}
	}

}
