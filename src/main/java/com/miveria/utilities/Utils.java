package com.miveria.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Locale;

public class Utils {
    /**
     * Characters shown before the separating space, e.g. "1234 ABCD".
     */
    private static final int NUMBER_GROUP_LENGTH = 4;

    /**
     * Formats a (possibly partial) number for display: the bare characters, with a space after
     * the first four. Null gives an empty text.
     */
    public static String formatSecureCallNumber(String number) {
        String unformatted = unformatFormattedSecureCallNumber(number);

        // Only a null input gets here; any other input gives a string, possibly empty.
        if (unformatted == null) {
            return "";
        }

        // Up to four characters are shown as they are, e.g. "12A" stays "12A"; "1234ABCD" becomes
        // "1234 ABCD".
        if (unformatted.length() <= NUMBER_GROUP_LENGTH) {
            return unformatted;
        }

        return unformatted.substring(0, NUMBER_GROUP_LENGTH) + " " + unformatted.substring(NUMBER_GROUP_LENGTH);
    }

    /**
     * Drops spaces and any other separators and upper-cases the rest. Null stays null.
     */
    public static String unformatFormattedSecureCallNumber(String formattedNumber) {
        if (formattedNumber == null) {
            return null;
        }

        // Locale.US keeps the upper-casing the same on every device, whatever the user's locale.
        return formattedNumber.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.US);
    }

    /**
     * The running clock of the call screen, "mm:ss".
     */
    public static String getFormattedDurationTime(int seconds, Context context) {
        // Minutes do not wrap at the hour: 3725 seconds gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The length of a finished call for lists, e.g. "45 sec", "2 min 5 sec", "1 h 3 min".
     */
    public static String getFormattedDuration(int seconds, Context context) {
        if (seconds < 60) {
            return String.format(Locale.US, "%d sec", seconds);
        } else if (seconds < 3600) {
            // E.g. 125 seconds gives "2 min 5 sec".
            return String.format(Locale.US, "%d min %d sec", seconds / 60, seconds % 60);
        } else {
            // From an hour on, seconds are dropped: 3785 seconds gives "1 h 3 min".
            return String.format(Locale.US, "%d h %d min", seconds / 3600, (seconds % 3600) / 60);
        }
    }

    /**
     * Time relative to now, e.g. "5 minutes ago".
     */
    public static CharSequence getRelativeTimeSpanString(long millis) {
        return DateUtils.getRelativeTimeSpanString(millis);
    }
}
