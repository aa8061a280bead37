/*
 * Builds the shared sans-serif typefaces once, when the class loads, choosing each weight by its
 * family name. Thin and medium are assigned by API level in the static block, which is why they
 * are not final.
 */
package com.miveria.ui;

import android.graphics.Typeface;
import android.os.Build;

public class TypefaceHelper {

    /**
     * The family name alone selects the weight.
     */
    public static final Typeface SANS_SERIF = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface SANS_SERIF_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface SANS_SERIF_CONDENSED = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    public static Typeface SANS_SERIF_THIN;
    public static Typeface SANS_SERIF_MEDIUM;

    static {
        // Below API 17 thin falls back to light, and below API 21 medium falls back to the regular
        // face.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SANS_SERIF_THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        }
        else {
            SANS_SERIF_THIN = SANS_SERIF_LIGHT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SANS_SERIF_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        else {
            SANS_SERIF_MEDIUM = SANS_SERIF;
        }
    }
}
