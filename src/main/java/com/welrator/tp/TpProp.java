/*
 * Keeps a map of keyed values (Integer, Long, Double, Boolean, String, nested TpProp, TpProp
 * arrays and String arrays) and writes it to or reads it from XmlPull XML. store walks the map and
 * writes one typed element per entry, each with a key attribute, and recurses into nested props
 * and prop arrays. load moves to a prop start tag and reads each child element through loadValue
 * into the map until the matching end tag. The typed getters return the caller's default when a
 * key is missing or holds another type. The stream and string entry points build a parser or
 * serializer through the static factories and rethrow XmlPullParserException as IOException.
 */
package com.welrator.tp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Реализация единого контейнера для store/load конфигурации. Используется XmlPull.
 * 
 * Можно хранить как вложенный проп, так и стринг, либо массив строк, либо массив пропов.
 * При обращение с методами get - является защитой от неправильных запросов.
 *
 */
public class TpProp {

  /**
   * Holds the values given to the put overloads, which are the only types store can write.
   * Elements come out in HashMap iteration order, not insertion order; load does not depend on
   * that order.
   */
  protected HashMap<String, Object> data = new HashMap<String, Object>();

  /**
   * Проверка наличия в свойствах TpProp указанного имени.
   * @param key - имя свойства.
   * @return true, если свойство с таким именем есть.
   */
  public final boolean containsKey(String key) {
    return data.containsKey(key);
  }

  /**
   * @param key - имя получаемого свойства.
   * @return - возвращает объект, соответствующий имени.
   */
  public final Object get(String key) {
    return data.get(key);
  }

  /**
   * @param key - имя свойства.
   * @param value - значение свойства.
   */
  public Object put(String key, int value) {
    // The int is boxed to Integer, so it is written as an integer element and read back as an
    // Integer. Each put returns the value it replaced, or null.
    return data.put(key, value);
  }

  /**
   * Stored as Long, so getInt still reads it, but narrowed.
   */
  public Object put(String key, long value) {
    return data.put(key, value);
  }

  /**
   * Stored as Double and written with Double.toString.
   */
  public Object put(String key, double value) {
    return data.put(key, value);
  }

  /**
   * Stored as Boolean. Only getBoolean and getBool read it back as a flag; getString turns it into
   * "true" or "false".
   */
  public Object put(String key, boolean value) {
    return data.put(key, value);
  }

  public Object put(String key, String value) {
    // A null value removes the key instead of storing null. This keeps null values out of the map
    // and makes later getters return their default. The same rule applies to the three reference
    // overloads below.
    return value == null ? data.remove(key) : data.put(key, value);
  }

  public Object put(String key, TpProp value) {
    return value == null ? data.remove(key) : data.put(key, value);
  }

  public Object put(String key, TpProp[] value) {
    return value == null ? data.remove(key) : data.put(key, value);
  }

  public Object put(String key, String[] value) {
    return value == null ? data.remove(key) : data.put(key, value);
  }

  /**
   * @param key - имя получаемого свойства.
   * @param number - значение по умолчанию.
   * @return - возвращает число.
   */
  public Number getNumber(String key, Number number) {
    // Any Number subclass is accepted, e.g. a key put as long 5 returns Long 5. A String "5" is
    // not parsed, so the default comes back.
    Object res = get(key);
    if (res != null && res instanceof Number) {
      number = (Number) res;
    }
    return number;
  }

  public int getInt(String key, int def) {
    // Passing null as the inner default tells a missing key apart from a stored number. intValue
    // narrows: Long 4294967297 gives 1, and Double 2.9 gives 2.
    Number res = getNumber(key, null);
    return res != null ? res.intValue() : def;
  }

  public long getLong(String key, long def) {
    // Same lookup as getInt. An Integer or Double widens or truncates through longValue.
    Number res = getNumber(key, null);
    return res != null ? res.longValue() : def;
  }

  public double getDouble(String key, double def) {
    // Same lookup. Integer and Long values are converted through doubleValue.
    Number res = getNumber(key, null);
    return res != null ? res.doubleValue() : def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - значение по умолчанию.
   */
  public Boolean getBoolean(String key, Boolean def) {
    // Only Boolean instances count. A stored String "true" is not converted and the default is
    // returned.
    Object res = get(key);
    if (res != null && res instanceof Boolean) {
      def = (Boolean) res;
    }
    return def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - значение по умолчанию.
   */
  public boolean getBool(String key, boolean def) {
    // Unboxes only a found Boolean, so a null default inside getBoolean never reaches unboxing.
    Boolean res = getBoolean(key, null);
    return res != null ? res : def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - значение по умолчанию.
   */
  public String getString(String key, String def) {
    // Unlike the typed getters, any non-null value is converted with String.valueOf. For example,
    // Integer 42 gives "42". A nested prop or an array gives its Object.toString form.
    Object res = get(key);
    if (res != null) {
      if (res instanceof String) {
        def = (String) res;
      } else {
        def = String.valueOf(res);
      }
    }
    return def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - ссылка по-умолчанию: возвращает вложенный проп.
   */
  public TpProp getProp(String key, TpProp def) {
    Object res = get(key);
    // A value of any other type, including a TpProp[], falls back to def.
    if (res != null && res instanceof TpProp) {
      def = (TpProp) res;
    }
    return def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - ссылка по-умолчанию: возвращает массив пропов.
   */
  public TpProp[] getProps(String key, TpProp[] def) {
    Object res = get(key);
    // Only an array stored as TpProp[] matches. A single TpProp under the same key returns def.
    return (res != null && res instanceof TpProp[]) ? (TpProp[]) res : def;
  }

  /**
   * @param key - имя получаемого свойства.
   * @param def - ссылка по-умолчанию: возвращает массив строк.
   */
  public String[] getStrings(String key, String[] def) {
    // Only an array stored as String[] matches. A plain String under the key returns def.
    Object res = get(key);
    return (res != null && res instanceof String[]) ? (String[]) res : def;
  }

  /**
   * key is null for the top-level element. Otherwise it is written as the key attribute as it
   * is, so the element reloads under the same key.
   */
  protected void store(XmlSerializer xml, String key) throws IOException {
    // Nested props use the same element name plus a key attribute. This is how loadValue
    // recognises them, and how load finds the root.
    xml.startTag(XmlPullParser.NO_NAMESPACE, "prop");

    if (key != null) {
      xml.attribute(XmlPullParser.NO_NAMESPACE, "key", key);
    }

    Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
    while (iter.hasNext()) {

      Map.Entry<String, Object> entry = iter.next();

      Object value = entry.getValue();

      // Each branch writes the entry key as an attribute so that load can put the value back under
      // it. A nested TpProp recurses with its key instead.
      if (value instanceof String) {
        xml.startTag(XmlPullParser.NO_NAMESPACE, "string");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        // An empty string writes no text. loadValue reads that back as "".
        xml.text(((String) value));
        xml.endTag(XmlPullParser.NO_NAMESPACE, "string");
      } else if (value instanceof Boolean) {
        xml.startTag(XmlPullParser.NO_NAMESPACE, "boolean");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        xml.text(((Boolean) value).booleanValue() ? "true" : "false");
        xml.endTag(XmlPullParser.NO_NAMESPACE, "boolean");
      } else if (value instanceof Integer) {
        xml.startTag(XmlPullParser.NO_NAMESPACE, "integer");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        // The decimal form is read back with Integer.parseInt. Long and Double below work the same
        // way.
        xml.text(((Integer) value).toString());
        xml.endTag(XmlPullParser.NO_NAMESPACE, "integer");
      } else if (value instanceof Long) {
        xml.startTag(XmlPullParser.NO_NAMESPACE, "long");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        xml.text(((Long) value).toString());
        xml.endTag(XmlPullParser.NO_NAMESPACE, "long");
      } else if (value instanceof Double) {
        xml.startTag(XmlPullParser.NO_NAMESPACE, "double");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        // Double.toString output such as 1.0E10 is accepted by Double.parseDouble, so the value
        // reloads.
        xml.text(((Double) value).toString());
        xml.endTag(XmlPullParser.NO_NAMESPACE, "double");
      } else if (value instanceof TpProp) {
        ((TpProp) value).store(xml, entry.getKey());
      } else if (value instanceof TpProp[]) {
        // Array items carry no key attribute: their position is their identity.
        xml.startTag(XmlPullParser.NO_NAMESPACE, "props");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        TpProp[] props = ((TpProp[]) value);
        for (int i = 0; i < props.length; i++) {
          if (props[i] != null) {
            // The one-argument store passes a null key, so the item element has no key attribute.
            props[i].store(xml);
          } else {
            // Written as <null/>, as in string arrays.
            xml.startTag(XmlPullParser.NO_NAMESPACE, "null");
            xml.endTag(XmlPullParser.NO_NAMESPACE, "null");
          }
        }
        xml.endTag(XmlPullParser.NO_NAMESPACE, "props");
      } else if (value instanceof String[]) {
        // Each element becomes a keyless string child, read back by the strings branch of
        // loadValue.
        xml.startTag(XmlPullParser.NO_NAMESPACE, "strings");
        xml.attribute(XmlPullParser.NO_NAMESPACE, "key", entry.getKey());
        String[] strings = ((String[]) value);
        for (int i = 0; i < strings.length; i++) {
          if (strings[i] != null) {
            xml.startTag(XmlPullParser.NO_NAMESPACE, "string");
            xml.text(strings[i]);
            xml.endTag(XmlPullParser.NO_NAMESPACE, "string");
          } else {
            // A null slot becomes an empty null element, so the array keeps its length and
            // positions on reload.
            xml.startTag(XmlPullParser.NO_NAMESPACE, "null");
            xml.endTag(XmlPullParser.NO_NAMESPACE, "null");
          }
        }
        xml.endTag(XmlPullParser.NO_NAMESPACE, "strings");
      } else {
        // Reached for a value class outside the handled list, for example a Float. The exception
        // leaves the output with open tags.
        throw new UnsupportedOperationException(
            "Serialization of class " + value.getClass().getName()
                + " not implemented!");
      }
    }

    xml.endTag(XmlPullParser.NO_NAMESPACE, "prop");
  }

  /**
   * Сохранение свойств в XML.
   * @param xml - ссылка на XML.
   * @throws IOException
   */
  public void store(XmlSerializer xml) throws IOException {
    // Top-level entry point: the root prop gets no key attribute.
    store(xml, null);
  }

  /**
   * 
   * Сохранение конфигурации пульта в xml-формате
   * 
   * @param out -
   *          выходной поток
   * @throws IOException
   */
  public void store(OutputStream out) throws IOException {
    try {
      XmlSerializer xml = newXmlSerializer();
      // The same encoding is given to setOutput and startDocument, so the declaration matches the
      // bytes written. true marks the document standalone.
      xml.setOutput(out, "UTF-8");
      xml.startDocument("UTF-8", true);

      store(xml);

      // Closes the document after the root element is fully written.
      xml.endDocument();
    } catch (XmlPullParserException xppe) {
      // Factory and serializer errors reach callers as IOException, with the parser exception kept
      // as the cause.
      throw new IOException("XML Error: " + xppe.getMessage(), xppe);
    }
  }

  /**
   * @return - возвращает строковое представление XML-конфигурации пульта.
   * @throws IOException
   */
  public String storeToString() throws IOException {
    try {
      StringWriter out = new StringWriter();
      XmlSerializer xml = newXmlSerializer();
      // A Writer takes no encoding. The declaration still names UTF-8 for whoever saves the
      // string.
      xml.setOutput(out);
      xml.startDocument("UTF-8", true);

      store(xml);

      xml.endDocument();

      return out.toString();
    } catch (XmlPullParserException xppe) {
      throw new IOException("XML Error: " + xppe.getMessage(), xppe);
    }
  }

  /**
   * Загрузка свойств из XML-парсера.
   * @param xml - парсер.
   * @throws XmlPullParserException
   * @throws IOException
   */
  public void load(XmlPullParser xml) throws XmlPullParserException, IOException {
    // Starts from the parser's current event, so it works both at document start and when
    // loadValue calls it while positioned on a nested prop start tag. The name is matched without
    // regard to case.
    int eventType = xml.getEventType();
    while (eventType != XmlPullParser.END_TAG
        && eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG
          && xml.getName().equalsIgnoreCase("prop")) {
        xml.getAttributeValue(XmlPullParser.NO_NAMESPACE, "key");
        break;
      }
      eventType = xml.next();
    }

    // The scan stopped at an end tag or end of document before finding any prop element.
    if (eventType != XmlPullParser.START_TAG) {
      throw new XmlPullParserException("Mailformed XML! Missing <prop> tag!",
          xml, null);
    }

    // Each loadValue call consumes its element through its own end tag. The end tag that stops
    // this loop is therefore the one closing this prop. Text between children is ignored. Existing
    // keys are overwritten and absent keys are kept, so loading into a filled TpProp merges the
    // two.
    eventType = xml.next();
    while (eventType != XmlPullParser.END_TAG
        && eventType != XmlPullParser.END_DOCUMENT) {
      if (eventType == XmlPullParser.START_TAG) {
        String tag = xml.getName();
        // A child without a key attribute gets a null key, which HashMap stores like any other
        // key.
        String key = xml.getAttributeValue(XmlPullParser.NO_NAMESPACE, "key");

        Object value = loadValue(xml, tag);
        // An empty <string/> yields "", which is kept. Only a value that loads as null leaves the
        // key unset.
        if (value != null) {
          data.put(key, value);
        }
      }
      eventType = xml.next();
    }

    // Ending on END_DOCUMENT means the prop element was never closed.
    if (eventType != XmlPullParser.END_TAG) {
      throw new XmlPullParserException(
          "Mailformed XML! Missing closing </prop> tag!", xml, null);
    }
  }

  /**
   * Consumes events through the end tag matching the current start tag, counting nested start
   * tags. For <null><a/></null>: start a sets the count to 1, end a drops it to 0 and continues,
   * end null breaks. A truncated document stops at END_DOCUMENT.
   */
  private void skipTag(XmlPullParser xml) throws XmlPullParserException, IOException {
    int deepCount = 0;
    while (true) {
      int eventType = xml.next();
      if (eventType == XmlPullParser.END_DOCUMENT) {
        break;
      }

      if (eventType == XmlPullParser.END_TAG) {
        if (deepCount-- > 0) {
          continue;
        } else {
          break;
        }
      }

      if (eventType == XmlPullParser.START_TAG) {
        deepCount++;
        continue;
      }
    }
  }

  private Object loadValue(XmlPullParser xml, String tag) throws XmlPullParserException, IOException {
    // Tag names are compared without regard to case, so <String> also loads.
    if (tag.equalsIgnoreCase("string")) {
      // An element with no text is the empty string.
      String text = "";
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        }
        if (eventType == XmlPullParser.TEXT) {
          // String text is kept as written, not trimmed. If the parser reports the content as
          // several TEXT events, only the last one is kept.
          text = xml.getText();
        }
        if (eventType == XmlPullParser.START_TAG) {
          throw new XmlPullParserException("Nested Tag is not allowed here!",
              xml, null);
        }
      }
      return text;
    } else if (tag.equalsIgnoreCase("boolean")) {
      String text = null;
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        }
        if (eventType == XmlPullParser.TEXT) {
          text = xml.getText().trim();
        }
        if (eventType == XmlPullParser.START_TAG) {
          throw new XmlPullParserException("Nested Tag is not allowed here!",
              xml, null);
        }
      }
      // Trimmed and case-insensitive, so " TRUE " gives TRUE. An empty element leaves text null
      // and throws.
      if ("true".equalsIgnoreCase(text)) {
        return Boolean.TRUE;
      } else
        if ("false".equalsIgnoreCase(text)) {
        return Boolean.FALSE;
      } else {
        throw new XmlPullParserException(
            "<boolean> tag must contain 'true' or 'fasle'!", xml, null);
      }
    } else if (tag.equalsIgnoreCase("integer")) {
      String text = null;
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        }
        if (eventType == XmlPullParser.TEXT) {
          text = xml.getText().trim();
        }
        if (eventType == XmlPullParser.START_TAG) {
          throw new XmlPullParserException("Nested Tag is not allowed here!",
              xml, null);
        }
      }
      try {
        // An empty element passes null, which parseInt rejects with NumberFormatException. An
        // out-of-range value such as 2147483648 fails the same way. Both become a parser error.
        return Integer.parseInt(text);
      } catch (NumberFormatException e) {
        throw new XmlPullParserException(
            "<integer> tag must contain integer value!", xml, null);
      }
    } else if (tag.equalsIgnoreCase("long")) {
      String text = null;
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        }
        if (eventType == XmlPullParser.TEXT) {
          text = xml.getText().trim();
        }
        if (eventType == XmlPullParser.START_TAG) {
          throw new XmlPullParserException("Nested Tag is not allowed here!",
              xml, null);
        }
      }
      try {
        // Same handling as the integer branch, over the long range.
        return Long.parseLong(text);
      } catch (NumberFormatException e) {
        throw new XmlPullParserException("<long> tag must contain integer value!", xml, null);
      }
    } else if (tag.equalsIgnoreCase("double")) {
      String text = null;
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        }
        if (eventType == XmlPullParser.TEXT) {
          text = xml.getText().trim();
        }
        if (eventType == XmlPullParser.START_TAG) {
          throw new XmlPullParserException("Nested Tag is not allowed here!",
              xml, null);
        }
      }
      try {
        // Trimmed text in any form Double.parseDouble accepts, such as 1.5e3.
        return Double.parseDouble(text);
      } catch (NumberFormatException e) {
        throw new XmlPullParserException(
            "<double> tag must contain double value!", xml, null);
      }
    } else if (tag.equalsIgnoreCase("prop")) {
      // The parser is on the nested prop start tag, so load matches it at once. It returns
      // positioned on that prop's end tag.
      TpProp prop = new TpProp();
      prop.load(xml);
      return prop;
    } else if (tag.equalsIgnoreCase("props")) {
      ArrayList<TpProp> arr = new ArrayList<TpProp>();
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        } else if (eventType == XmlPullParser.START_TAG) {
          if (xml.getName().equalsIgnoreCase("prop")) {
            // Reuses the prop branch, which consumes the item through its end tag.
            TpProp p = (TpProp) loadValue(xml, "prop");
            arr.add(p);
          } else if (xml.getName().equalsIgnoreCase("null")) {
            // The placeholder keeps the slot, and skipTag consumes everything through the closing
            // null tag.
            arr.add(null);
            skipTag(xml);
          } else {
            throw new XmlPullParserException("Nested Tag <" + xml.getName()
                + "> is not allowed here!", xml, null);
          }
        }
      }
      // An empty props element yields a zero-length array, not null, so the key is stored.
      return arr.toArray(new TpProp[arr.size()]);
    } else if (tag.equalsIgnoreCase("strings")) {
      ArrayList<String> arr = new ArrayList<String>();
      while (true) {
        int eventType = xml.next();
        if (eventType == XmlPullParser.END_TAG) {
          break;
        } else if (eventType == XmlPullParser.START_TAG) {
          if (xml.getName().equalsIgnoreCase("string")) {
            // The nested string is consumed through its end tag. This keeps this loop's END_TAG
            // check for the closing strings element.
            String s = (String) loadValue(xml, "string");
            arr.add(s);
          } else if (xml.getName().equalsIgnoreCase("null")) {
            arr.add(null);
            skipTag(xml);
          } else {
            throw new XmlPullParserException("Nested Tag <" + xml.getName()
                + "> is not allowed here!", xml, null);
          }
        }
      }
      return arr.toArray(new String[arr.size()]);
    } else {
      // An unknown element aborts the whole load instead of being skipped.
      throw new XmlPullParserException("Deserialization of tag <" + tag
          + "> not implemented!", xml, null);
    }
  }

  /**
   * Загрузка свойств TpProp из входного потока.
   * @param in - входной поток.
   * @throws IOException
   */
  public void load(InputStream in) throws IOException {
    try {
      XmlPullParser xml = newXmlPullParser();
      // A null encoding lets the parser determine it from the input itself.
      xml.setInput(in, null);

      load(xml);
    } catch (XmlPullParserException xppe) {
      throw new IOException("XML Error: " + xppe.getMessage(), xppe);
    }
  }

  /**
   * Загрузка свойств TpProp из строки.
   * @param in - входная строка.
   * @throws IOException
   */
  public void loadFromString(String in) throws IOException {
    try {
      StringReader str = new StringReader(in);
      XmlPullParser xml = newXmlPullParser();
      xml.setInput(str);

      load(xml);
    } catch (XmlPullParserException xppe) {
      throw new IOException("XML Error: " + xppe.getMessage(), xppe);
    }
  }


public static XmlPullParser newXmlPullParser() throws XmlPullParserException {
    // A new factory is created on each call. Namespace processing is off, so element and attribute
    // names are plain and NO_NAMESPACE lookups match.
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    factory.setNamespaceAware(false);
    return factory.newPullParser();
  }

  public static XmlSerializer newXmlSerializer() throws XmlPullParserException {
    // Built the same way as the parser, so the writer matches what the loader expects.
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    factory.setNamespaceAware(false);
    return factory.newSerializer();
  }
}
