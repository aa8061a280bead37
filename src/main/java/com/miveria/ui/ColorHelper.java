package com.miveria.ui;

import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 Helper class for determining colors to use for various graphical elements within the app.
 */
public class ColorHelper {

    /**
     * Whether a color is dark, i.e. its luminance is below one half.
     * @param color The color to examine.
     * @return true if the color is dark.
     */

    public static boolean isColorDark(@ColorInt int color) {
        double luminance;
        luminance = ColorUtils.calculateLuminance(color);

        // Luminance runs from 0 to 1, so exactly 0.5 counts as light.
        if (luminance < 0.5) {
            return true;
        } else {
            return false;
        }
    }

    private static final long NUMBER_HASH_SHIFT = 16;
    /**
     * This is the low 16 bits set, 0xFFFF. The left operand is an int shift that is widened to
     * long.
     */
    private static final long NUMBER_HASH_MASK = (1 << NUMBER_HASH_SHIFT) - 1;

    /** Material design primary colors. */
    private final static List<Integer> _materialPrimaryColors = new ArrayList<>();

    static {
        _materialPrimaryColors.add(0xFFF44336);
        _materialPrimaryColors.add(0xFFE91E63);
        _materialPrimaryColors.add(0xFF9C27B0);
        _materialPrimaryColors.add(0xFF673AB7);
        _materialPrimaryColors.add(0xFF3F51B5);
        _materialPrimaryColors.add(0xFF2196F3);
        _materialPrimaryColors.add(0xFF03A9F4);
        _materialPrimaryColors.add(0xFF00BCD4);
        _materialPrimaryColors.add(0xFF009688);
        _materialPrimaryColors.add(0xFF4CAF50);
        _materialPrimaryColors.add(0xFF8BC34A);
        _materialPrimaryColors.add(0xFFCDDC39);
        _materialPrimaryColors.add(0xFFFFEB3B);
        _materialPrimaryColors.add(0xFFFFC107);
        _materialPrimaryColors.add(0xFFFF9800);
        _materialPrimaryColors.add(0xFFFF5722);
        _materialPrimaryColors.add(0xFF795548);
        _materialPrimaryColors.add(0xFF9E9E9E);
        _materialPrimaryColors.add(0xFF607D8B);
    }

    /** Uncolorized contacts are shown in gray (#9E9E9E) */
    public static final int DEFAULT_CONTACT_COLOR = 0xFF9E9E9E;

    /**
     * Determines the representative color for a number. A missing number gets the default contact color.
     * @param number The number to colorize.
     * @return The color for the number.
     */

    public static @ColorInt int colorizeNumber(String number) {
        if (number == null || number.isEmpty()) {
            return DEFAULT_CONTACT_COLOR;
        }
        long hash = number.hashCode() & 0xFFFFFFFFL;
        hash = ((hash >> NUMBER_HASH_SHIFT) ^ hash) & NUMBER_HASH_MASK;
        return _materialPrimaryColors.get((int) (hash % _materialPrimaryColors.size()));
    }

}
