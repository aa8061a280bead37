package com.miveria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helper class for dealing with {@link android.graphics.drawable.Drawable} objects.
 */
public class DrawableHelper {


    /**
     * Creates a bitmap from a {@link android.support.graphics.drawable.VectorDrawableCompat}, or
     * from API 21 a platform {@link android.graphics.drawable.VectorDrawable}.
     * @param vd The vector drawable from which to generate bitmap.
     * @return The rendered bitmap.
     */

    private static Bitmap getBitmap(Drawable vd) {
        // Generates a bitmap to match the size of the vector format.
        Bitmap bitmap = Bitmap.createBitmap(vd.getIntrinsicWidth(), vd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // Use a canvas to render the drawable onto the above bitmap
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, or the drawable renders with empty bounds. Here they
        // are the intrinsic size.
        vd.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
        vd.draw(canvas);
        return bitmap;
    }
    /**
     * Obtains a bitmap representation of a {@link android.graphics.drawable.Drawable}.
     * @param context The context in which to load the drawable.
     * @param resId The resource id of the {@link android.graphics.drawable.Drawable}.
     * @return A bitmap encoding of the given drawable.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        // Only bitmap and vector drawables are handled; from API 21 a vector resource loads as the
        // platform class. Any other type, including null, throws.
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        if (drawable instanceof BitmapDrawable) {
                // This returns the drawable's own bitmap rather than a new rendering, so changes
                // to it affect the drawable.
                return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawableCompat
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable)) {
            return getBitmap(drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

}
