/*
 * Checks that DrawableHelper.getBitmap renders a 40dp vector resource to a square bitmap whose
 * side is 40dp converted to pixels.
 */
package com.miveria.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.miveria.AppTestCase;
import com.miveria.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** A bitmap of a drawable resource, as DrawableHelper makes it. */
public class DrawableHelperTest extends AppTestCase {

    @Test
    public void aVectorResourceGivesABitmapOfItsSize() {
        Context context = RuntimeEnvironment.getApplication();
        // Truncated to whole pixels; e.g. a density of 1.5 gives 60.
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = DrawableHelper.getBitmap(context, R.drawable.ic_app_logo_40dp);
        assertEquals(size, bitmap.getWidth());
        assertEquals(size, bitmap.getHeight());
    }
}
