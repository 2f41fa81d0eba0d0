/*
 * Serializes a sample map with JSON.toJSON, then feeds the text to JSONParser one character at a
 * time and prints each value it yields. A second run, after parser.reset(), feeds an object with
 * unquoted keys, single quotes, '=' and a bare word.
 */
package com.welrator.json;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class Test {

    public static void main(String[] args) throws ParseException {

        Map<String, Object> sub2= new HashMap<>();

        Map<String, Object> obj= new HashMap<>();

        obj.put("key1", "value1");
        obj.put("key2", "value2");
        obj.put("key3", new Object[] {"value3.1", "value3.2", "value3.3", sub2 });
        obj.put("key4", true);
        obj.put("key5", null);
        obj.put("key6", new Object[0]);
        obj.put("key7", new HashMap<>());
        obj.put("key8", new int[10]);

        // Serialize the map to a JSON string
        String json = JSON.toJSON(obj, true);
        System.out.println("json=" + json);

        // Create Parser and parse string character by character
        JSONParser parser = new JSONParser();
        for (int i = 0; i < json.length(); i++) {
            parser.parseChar( json.charAt(i) );
            // Checked after each character, because a value may become ready on any character
            // rather than only at the end of the input.
            while (parser.hasData())
                System.out.println("Done=" + JSON.toJSON(parser.nextData()));
        }

        // Modified JSONObject
        json = "{trans:'TransId',cmd='help',subcmd:java}";

        // Parser test modified JSONObject
        parser.reset();
        for (int i = 0; i < json.length(); i++) {
            parser.parseChar( json.charAt(i) );
            while (parser.hasData())
                System.out.println("Test=" + JSON.toJSON(parser.nextData()));
        }
    }

}
