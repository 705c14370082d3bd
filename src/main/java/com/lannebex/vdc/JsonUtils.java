/*
 * Converts between flat string maps and JSON objects. Problems are logged rather than thrown:
 * mapToJson skips an entry that cannot be put, and jsonToMap returns an empty map for null or
 * unparsable text.
 */
package com.lannebex.vdc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Flat String maps to and from JSON objects.
 */
final class JsonUtils {
    private static final String TAG = "JsonUtils";

    private JsonUtils() {}

    static JSONObject mapToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    // String.valueOf turns a null key into "null". A null value leaves the key out
                    // of the object.
                    json.put(String.valueOf(entry.getKey()), entry.getValue());
                } catch (JSONException e) {
                    Log.e(TAG, "Can't put " + entry.getKey(), e);
                }
            }
        }
        return json;
    }

    /**
     * Never null: bad or missing JSON gives an empty map.
     */
    static Map<String, String> jsonToMap(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) {
            return map;
        }
        try {
            // A parse failure throws here, before any key is read, so a bad document always yields
            // an empty map.
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives each value in string form, so numbers and nested objects arrive
                // as text.
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Can't parse " + text, e);
        }
        return map;
    }
}
