/*
 * Loads a drawable resource so that it can be drawn on any API level, optionally with a tint. API
 * 21 and above use the platform loader, which yields a VectorDrawable for vector resources. Lower
 * levels try VectorDrawableCompat first and fall back to an ordinary drawable. The constructor
 * records whether the result is a vector or a bitmap, and draw() uses that flag to pick a
 * rendering path into integer bounds. After recycle(), every call to draw() throws.
 */
package com.miveria.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/*
 * Displays vector drawable independently of API version.
 */
public class VectorGraphic {

    /* Constants */
    // Image type flags
    private static final int
        DRAWABLE_TYPE_UNDEFINED = 0;
    /**
     * Type flags; a drawable that is neither kind stays UNDEFINED, and draw() then renders nothing
     * for it.
     */
    private static final int
        DRAWABLE_TYPE_BITMAP = 1;
    private static final int
        DRAWABLE_TYPE_VECTOR = 2;


    /* Members */
    // Stores drawable which corresponds to vector shape.
    private Drawable _drawable;
    // Stores flag that defines type of loaded drawable (see DRAWABLE_TYPE_* contants).
    private int _drawableType;
    // Stores tint color applied to the image.
    private int _tint;
    // stores flag that defines it vector graphic was recycled
    private boolean _isRecycled = false;

    /* Construction */
    public VectorGraphic(@NonNull Context context, @DrawableRes int drawableID) {

        // Untinted load: _tint stays 0 and the drawable is not mutated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initDrawableForLollipop(context, drawableID);
        }
        else {
            initDrawableForPreLollipop(context, drawableID);
        }
    }

    public VectorGraphic(@NonNull Context context, @DrawableRes int drawableID, @ColorInt int tint) {

        // Tinted load: the drawable is mutated, and its tint is then set to the given color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initTintedDrawableForLollipop(context, drawableID, tint);
        }
        else {
            initTintedDrawableForPreLollipop(context, drawableID, tint);
        }
    }

    /* Methods: Drawing */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void drawVectorDrawableScaledForLollipop(@NonNull Canvas canvas, @NonNull Drawable drawable, @NonNull Rect rect) {
        // Only reached for DRAWABLE_TYPE_VECTOR, which was set under the same API branch, so on
        // that path the check passes.
        if (!(drawable instanceof VectorDrawable)) {

            throw new IllegalArgumentException("'drawable' argument should be a VectorDrawable type.");
        }

        // Obtain vector drawable
        VectorDrawable vectorDrawable = (VectorDrawable)drawable;
        vectorDrawable.setBounds(rect);
        // Display image within Canvas
        vectorDrawable.draw(canvas);
    }

    private static void drawVectorDrawableScaledForPreLollipop(@NonNull Canvas canvas, @NonNull Drawable drawable, @NonNull Rect rect) {
        // Below API 21 a vector is loaded as VectorDrawableCompat, so the platform class would not
        // match here.
        if (!(drawable instanceof VectorDrawableCompat)) {

            throw new IllegalArgumentException("'drawable' argument should be a VectorDrawableCompat type.");
        }

        // Obtain vector drawable
        VectorDrawableCompat vectorDrawableCompat = (VectorDrawableCompat) drawable;
        vectorDrawableCompat.setBounds(rect);
        // Display image within Canvas
        vectorDrawableCompat.draw(canvas);
    }

    private static void drawVectorDrawableScaled(@NonNull Canvas canvas, @NonNull Drawable drawable, @NonNull Rect rect) {
        // Must branch on the same API level as the loading code did, or the type checks above
        // would reject the drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawVectorDrawableScaledForLollipop(canvas, drawable, rect);
        }
        else {
            drawVectorDrawableScaledForPreLollipop(canvas, drawable, rect);
        }
    }

    /* Methods: Loading */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable loadDrawableForLollipop(@NonNull Context context, @DrawableRes int drawableID) {

        return ContextCompat.getDrawable(context, drawableID);
    }

    private static Drawable loadDrawableForPreLollipop(@NonNull Context context, @DrawableRes int drawableID) {
        VectorDrawableCompat vectorDrawableCompat = null;

        try {
            // Non-vector resources make create fail or return null; the exception is swallowed so
            // that the fallback below still runs.
            vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), drawableID, context.getTheme());
        }
        catch (Exception e) {

        }

        if (vectorDrawableCompat != null) {

            return vectorDrawableCompat;
        }

        // Well, it should be just a bitmap then

        return ContextCompat.getDrawable(context, drawableID);
    }

    /* Methods: Private */

    private void ensureNotRecycled() {
        // Called first in draw(), so any use after recycle() fails at once instead of drawing
        // nothing.
        if (_isRecycled) {

            throw new IllegalStateException("Recycled vector graphics should not be used.");
        }
    }

    /* Methods: Initialization */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initDrawableForLollipop(@NonNull Context context, @DrawableRes int drawableID) {

        // Untinted initialisation resets the tint and starts as UNDEFINED until the loaded class
        // is known.
        _tint = 0;
        _drawableType = DRAWABLE_TYPE_UNDEFINED;

        _drawable = loadDrawableForLollipop(context, drawableID);

        if (_drawable != null) {

            // A drawable of any other class stays UNDEFINED and is skipped by draw().
            if (_drawable instanceof VectorDrawable) {

                _drawableType = DRAWABLE_TYPE_VECTOR;
            }
            else if (_drawable instanceof BitmapDrawable) {

                _drawableType = DRAWABLE_TYPE_BITMAP;
            }
        }
    }

    private void initDrawableForPreLollipop(@NonNull Context context, @DrawableRes int drawableID) {

        _tint = 0;
        _drawableType = DRAWABLE_TYPE_UNDEFINED;

        _drawable = loadDrawableForPreLollipop(context, drawableID);

        if (_drawable != null) {

            if (_drawable instanceof VectorDrawableCompat) {

                _drawableType = DRAWABLE_TYPE_VECTOR;
            }
            else if (_drawable instanceof BitmapDrawable) {

                _drawableType = DRAWABLE_TYPE_BITMAP;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initTintedDrawableForLollipop(@NonNull Context context, @DrawableRes int drawableID, @ColorInt int tint) {

        // _drawableType is not set here and keeps its default of 0 (UNDEFINED) unless a branch
        // below matches.
        _tint = tint;

        _drawable = loadDrawableForLollipop(context, drawableID);

        if (_drawable != null) {

            // Drawables of one resource share their state until mutated, and the tint is part of
            // it.
            _drawable = _drawable.mutate();

            if (_drawable instanceof VectorDrawable) {

                VectorDrawable vectorDrawable = (VectorDrawable)_drawable;
                vectorDrawable.setTint(_tint);
                _drawableType = DRAWABLE_TYPE_VECTOR;
            }
            // A plain if rather than else-if, but no object is both classes, so at most one branch
            // runs.
            if (_drawable instanceof BitmapDrawable) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable) _drawable;
                bitmapDrawable.setTint(_tint);
                _drawableType = DRAWABLE_TYPE_BITMAP;
            }

        }
    }

    private void initTintedDrawableForPreLollipop(@NonNull Context context, @DrawableRes int drawableID, @ColorInt int tint) {

        _tint = tint;

        _drawable = loadDrawableForPreLollipop(context, drawableID);

        if (_drawable != null) {

            // As in the API 21 path, mutating first keeps the tint off other drawables loaded from
            // the same resource.
            _drawable = _drawable.mutate();

            if (_drawable instanceof VectorDrawableCompat) {

                VectorDrawableCompat vectorDrawable = (VectorDrawableCompat)_drawable;
                vectorDrawable.setTint(_tint);
                _drawableType = DRAWABLE_TYPE_VECTOR;
            }
            if (_drawable instanceof BitmapDrawable) {

                // The wrapper replaces _drawable and is no longer a BitmapDrawable, which is why
                // draw() treats the bitmap case as a plain Drawable.
                Drawable tintedDrawable = DrawableCompat.wrap(_drawable);
                DrawableCompat.setTint(tintedDrawable, _tint);
                _drawable = tintedDrawable;
                _drawableType = DRAWABLE_TYPE_BITMAP;
            }

        }
    }
    /* Methods: Common */

    public void draw(@NonNull Canvas canvas, @NonNull RectF bounds) {
        ensureNotRecycled();

        if (_drawable == null) {

            return;
        }

        // Obtain integerized rectangle
        Rect boundsRect = new Rect((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);

        // UNDEFINED matches no case, so nothing is drawn.
        switch (_drawableType) {
            case DRAWABLE_TYPE_BITMAP:

                // Below API 21 a tinted bitmap is held in a tint wrapper, not a BitmapDrawable.
                Drawable bitmapDrawable = _drawable;
                bitmapDrawable.setBounds(boundsRect);
                bitmapDrawable.draw(canvas);

                break;
            case DRAWABLE_TYPE_VECTOR:

                drawVectorDrawableScaled(canvas, _drawable, boundsRect);

                break;
        }
    }

    public void recycle() {

        if (_drawable != null) {
            // Only a BitmapDrawable has its bitmap recycled and its callback cleared; any other
            // drawable is simply dropped.
            if (_drawable instanceof BitmapDrawable) {

                BitmapDrawable bitmapDrawable = (BitmapDrawable)_drawable;
                bitmapDrawable.getBitmap().recycle();
                bitmapDrawable.setCallback(null);
            }

            _drawable = null;
        }

        // Set even when no drawable was loaded, so every later draw() call throws.
        _isRecycled = true;
    }

    /**
     * Returns null after recycle() or when loading produced nothing.
     */
    public Drawable getDrawable() {
        return _drawable;
    }
}
