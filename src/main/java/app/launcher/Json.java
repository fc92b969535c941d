/*
 * The org.json tree is converted recursively: objects become LinkedHashMap in the order their keys
 * iterate, arrays become ArrayList, and JSON null becomes Java null.
 */
package app.launcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Parses JSON text into maps, lists, strings, booleans, Long for integers and Double otherwise. */
public final class Json {
    private Json() {}

    /** Bad JSON gives an IllegalArgumentException. */
    public static Object parse(String text) {
        try {
            return toJava(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            // JSONException from the tokener or from any get is rethrown unchecked with the same
            // message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static Object toJava(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext();) {
                String key = it.next();
                map.put(key, toJava(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).get(i)));
            }
            return list;
        }
        // Integer and Long both come out as Long, so 5 and 5000000000 have the same type. Doubles,
        // strings and booleans are passed through as the tokener produced them.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
