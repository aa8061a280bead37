package com.miveria.models;

import com.google.gson.Gson;

/**
 * Turns a payload element, as Gson parsed it from a packet (a map, a list, a number, or JSON
 * text), into a wire class.
 */
public class ObjectMapper {
    private static final Gson _gson = new Gson();

    /**
     * A null element gives null; a string is read as JSON text.
     */
    public static <T> T mapTo(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }

        // A string is parsed as JSON text rather than mapped as a JSON string value.
        if (value instanceof String) {
            return _gson.fromJson((String) value, type);
        }

        // Other values go through a JSON tree first, so maps, lists and numbers from an earlier
        // parse can be read into the wire class.
        return _gson.fromJson(_gson.toJsonTree(value), type);
    }
}
