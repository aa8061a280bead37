/*
 * Launches the main activity on a first start and expects it to hand over to the intro screen. It
 * then builds the intro from the very intent it was given and renders its whole window into a PNG
 * file under target. Native graphics mode lets the canvas draw real pixels.
 */
package com.miveria;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's run (tools/start.sh): the launcher hands a first start over to the intro,
 * whose first page is drawn to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshotTest extends AppTestCase {

    @Test
    public void launcherShowsTheIntroFirst() throws Exception {
        // This test sets no intro-finished flag, so the main activity treats the run as a first
        // start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();

        View root = intro.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size after setup; writing the PNG at quality
        // 100 must succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/first-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
