/*
 * Checks JSONParser by feeding documents one character at a time and reading the finished value
 * with nextData. The cases cover nested arrays and maps, number forms, an escaped slash, a round
 * trip through JSON.toJSON, and reuse of a parser after reset once a parse error has been thrown.
 */
package com.welrator.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JSONTest {

    /**
     * The parser keeps partial state between parseChar calls, and nextData then yields the
     * completed value.
     */
    static Object parse(JSONParser parser, String json) throws ParseException {
        for (int i = 0; i < json.length(); i++) {
            parser.parseChar(json.charAt(i));
        }
        return parser.nextData();
    }

    @Test
    public void nestedValuesNumbersAndEscapesReadBack() throws Exception {
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Collections.singletonMap("a", 3)),
                parse(new JSONParser(), "[[1,2],{a:3}]"));
        // Integers come back as Integer and decimal or exponent forms as Double, so 1.5e3 reads as
        // 1500.0.
        assertEquals(Arrays.asList(0.3, 1.1, -12.34, 1500.0), parse(new JSONParser(), "[0.3 ,1.1,-12.34,1.5e3]"));
        assertEquals(Arrays.asList("a/b"), parse(new JSONParser(), "[\"a\\/b\"]"));

        // Keys that hold a space, a colon, a semicolon and braces must survive toJSON and parsing
        // unchanged, as must a number and a boolean.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("two words", "x");
        map.put("k:v;{}", 1);
        map.put("plain", true);
        assertEquals(map, parse(new JSONParser(), JSON.toJSON(map)));
    }

    @Test
    public void resetAfterAnErrorStartsTheNextDocumentAfresh() throws Exception {
        JSONParser parser = new JSONParser();
        try {
            // The closing brace arrives while the array is still open, so parsing throws before
            // the document ends.
            parse(parser, "{a:[1,}");
            fail();
        } catch (ParseException expected) {
        }
        // After reset the parser must read [2] as if it were new.
        parser.reset();
        assertEquals(Arrays.asList(2), parse(parser, "[2]"));
    }
}
