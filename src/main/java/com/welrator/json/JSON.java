/*
 * Serializes a tree of Java objects into JSON-like text built in the StringBuilder of a fresh Ctx.
 * toJSON starts toJSONValue, which recurses through maps, collections and arrays and sends strings
 * and unmatched objects through escapeString. Entries and elements are separated by ';', and map
 * keys that are plain identifiers stay unquoted. In formatted mode each nesting level gets a
 * prefix one space longer, and Ctx tracks where the current line began so that a break is added
 * once a line reaches MAX_LINE_LEN.
 */
package com.welrator.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class JSON {

    private static class Ctx {
        
        boolean format;
        StringBuilder result;
        /**
         * Index in result where the current line starts; newLine moves it past the '\n', so
         * curLineLen counts only what was written since the last break.
         */
        int curLineBegin;
        
        Ctx(boolean format) {
            this.format = format;
            result = new StringBuilder();
            curLineBegin = 0;
        }
        
        int curLineLen() {
            return result.length() - curLineBegin;
        }
        
        void newLine() {
            result.append('\n');
            curLineBegin = result.length();
        }
    }
    
    /**
     * A soft limit, checked only after a separator, so a single long value can run a line well
     * past 80 characters.
     */
    private final static int MAX_LINE_LEN = 80;
    
    private JSON() { }
    
    /**
     * format picks the prefix: "" turns wrapping on, with top-level elements restarting at column
     * 0, while null skips every wrap check and gives one line.
     */
    public static String toJSON(Object data, boolean format) {
        Ctx ctx = new Ctx(format);
        if (format)
            toJSONValue(data, "", ctx);
        else
            toJSONValue(data, null, ctx);
        return ctx.result.toString();
    }
    
    public static String toJSON(Object data) {
        return toJSON(data, false);
    }
    
    /**
     * Dispatch order matters: String, Boolean and Number are tested before the containers, and
     * anything unmatched, enums included, is written as its String.valueOf text in quotes. Each
     * nested call gets prefix plus one space, so elements at depth 2 wrap after two spaces, while
     * a null prefix stays null.
     */
    @SuppressWarnings("unchecked")
    private static void toJSONValue(Object value, String prefix, Ctx ctx) {
        
        if (value == null) {
            ctx.result.append("null");
        }
        else if (value instanceof String) {
            ctx.result.append(escapeString((String)value));
        }
        else if (value instanceof Boolean) {
            ctx.result.append(value);
        }
        else if (value instanceof Number) {
            ctx.result.append(value);
        }
        else if (value instanceof Map) {
            Map<Object, Object> data = (Map<Object, Object>)value;
            boolean first = true;
            ctx.result.append('{');
            for (Map.Entry<Object, Object> entry: data.entrySet()) {
                if (first)
                    first = false;
                else {
                    // The break test runs only between elements and after the ';', so a wrapped
                    // line ends with the separator and the next element starts after the prefix.
                    ctx.result.append(';');
                    if ((prefix != null) && (ctx.curLineLen() >= MAX_LINE_LEN)) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                
                // The key goes through String.valueOf, so a null key prints as null. A key that
                // is not a plain identifier is quoted, so that it reads back the same.
                String key = String.valueOf(entry.getKey());
                ctx.result.append(key.matches("[A-Za-z_][A-Za-z0-9_]*") ? key : escapeString(key));
                ctx.result.append(':');
                toJSONValue(entry.getValue(), (prefix != null) ? prefix + " " : null, ctx);
            }
            ctx.result.append('}');
        }
        else if (value instanceof Collection) {
            Collection data = (Collection)value;
            boolean first = true;
            ctx.result.append('[');
            for (Object v: data) {
                if (first)
                    first = false;
                else {
                    ctx.result.append(';');
                    if ((prefix != null) && (ctx.curLineLen() >= MAX_LINE_LEN)) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                
                toJSONValue(v, (prefix != null) ? prefix + " " : null, ctx);
            }
            ctx.result.append(']');
        }
        else if (value.getClass().isArray()) {
            boolean first = true;
            ctx.result.append('[');
            for (int i=0; i<Array.getLength(value); ++i) {
                Object v = Array.get(value, i);
                if (first)
                    first = false;
                else {
                    ctx.result.append(';');
                    if ((prefix != null) && (ctx.curLineLen() >= MAX_LINE_LEN)) {
                        ctx.newLine();
                        ctx.result.append(prefix);
                    }
                }
                
                toJSONValue(v, (prefix != null) ? prefix + " " : null, ctx);
            }
            ctx.result.append(']');
        }
        else {
            ctx.result.append(escapeString(String.valueOf(value)));
        }
    }
    
    private static String escapeString(String str) {
        int i;
        StringBuilder sb = new StringBuilder("\"");
        String s;
        if (str == null)
            s = null;
        else {
            for (i=0; i<str.length(); ++i) {
                char ch = str.charAt(i);
                switch(ch) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if ((ch>=' ') && (ch<='~'))
                        sb.append(ch);
                    else {
                        sb.append("\\u");
                        int j, hd;
                        int ich = ch;
                        for (j=0; j<4; ++j) {
                            hd = (ich >> 12) & 15;
                            sb.append((char)((hd<10) ? hd+'0' : hd+'a'-10));
                            ich <<= 4;
                        }
                    }
                }
            }
            sb.append('"');
            s = sb.toString();
        }
        return s;
    }
}
