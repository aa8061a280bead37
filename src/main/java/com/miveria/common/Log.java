package com.miveria.common;

/**
 * Application log. Messages go to standard output (errors to standard error), so the same calls
 * work on a device, under Robolectric and in a plain JVM.
 */
public class Log {
    private static final String TAG = "SecureCall";

    /**
     * The message is formatted only when arguments are given, so text holding '%' may be passed
     * as it is.
     */
    public static void Info(String format, Object... args) {
        System.out.println(TAG + " I: " + format(format, args));
    }

    public static void Error(String format, Object... args) {
        System.err.println(TAG + " E: " + format(format, args));
    }

    /**
     * Returns the bytes as text, one character per byte; bytes outside printable ASCII are shown
     * as '.'.
     */
    public static String GetPrintableCharacters(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length);

        for (byte b : data) {
            // Only 0x20 to 0x7E is kept; Java bytes are signed, so bytes 0x80 and above are
            // negative and also become '.'.
            builder.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }

        return builder.toString();
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is returned as it is, so a lone '%' cannot make String.format
        // throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
