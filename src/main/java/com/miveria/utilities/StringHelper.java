package com.miveria.utilities;

public class StringHelper {
    public static boolean isNullOrEmpty(String value) {
        // An empty string counts the same as null.
        return value == null || value.isEmpty();
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
