package com.miveria.ui;

import android.graphics.Typeface;
import android.os.Build;

/**
 * Shared typefaces created once when the class is first loaded, so every caller reuses the same
 * instances.
 */
public class TypefaceHelper {

    /**
     * Style 0 is Typeface.NORMAL; the family name alone selects the weight.
     */
    public static final Typeface SANS_SERIF = Typeface.create("sans-serif", 0);
    public static final Typeface SANS_SERIF_LIGHT = Typeface.create("sans-serif-light", 0);
    public static final Typeface SANS_SERIF_CONDENSED = Typeface.create("sans-serif-condensed", 0);
    public static Typeface SANS_SERIF_THIN;
    public static Typeface SANS_SERIF_MEDIUM;

    static {
        // Below API 17 the thin family is not requested; callers get the light face instead and
        // never see null.
        if (Build.VERSION.SDK_INT >= 17) {
            SANS_SERIF_THIN = Typeface.create("sans-serif-thin", 0);
        }
        else {
            SANS_SERIF_THIN = SANS_SERIF_LIGHT;
        }

        // Below API 21 the medium family is not requested; callers get the regular sans-serif face
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            SANS_SERIF_MEDIUM = Typeface.create("sans-serif-medium", 0);
        }
        else {
            SANS_SERIF_MEDIUM = SANS_SERIF;
        }
    }
}
