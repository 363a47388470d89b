/*
 * Converts an org.json tree into plain Java collections, depth-first: toMap walks an object's keys
 * and hands each value to toValue, which recurses through toMap for nested objects and through
 * toList for arrays and passes other values through.
 */
package com.obrinex.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DictionaryUtils {
    private DictionaryUtils() {}

    /** Turns a JSON object into a map; nested objects become maps and arrays lists. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Keeps the array's index order, so element i of the list comes from element i of the array.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL becomes Java null, so the key stays in the map with a null value;
        // strings, numbers and booleans are returned as they are.
        return value == JSONObject.NULL ? null : value;
    }
}
