/*
 * Runs a first start and the next start in sequence. With nothing stored, the main screen starts
 * the intro. The test walks the intro's pages, sends both screens to the background and back,
 * presses Start, and waits for registration to produce a number, an access token and a toast. It
 * then drops the app's process-wide objects and starts the main screen again, to see it log in
 * with the stored number.
 */
package com.miveria;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.miveria.models.SecureCallContext;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTestCase {

    @Test
    public void firstStartRegistersThroughTheIntroAndTheNextStartLogsIn() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        // The main screen hands over to the intro at once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<IntroActivity> introScreen = Robolectric.buildActivity(IntroActivity.class, next).setup();
        final IntroActivity intro = introScreen.get();
        ViewPager pages = (ViewPager) intro.findViewById(R.id.activity_intro_view_pager);
        Button button = (Button) intro.findViewById(R.id.activity_intro_next_button);
        // Four clicks take the pager from page 0 to page 4, the last one.
        for (int page = 1; page < 5; page++) {
            button.performClick();
            assertEquals(page, pages.getCurrentItem());
        }
        assertEquals(intro.getString(R.string.intro_start), button.getText().toString());
        // Left for the background on the last page and back a moment later, Start still registers.
        first.pause().stop();
        introScreen.pause().stop().restart().start().resume();

        button.performClick();
        // Start answers asynchronously, so the test waits for a started activity before checking
        // anything.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        SecureCallSettings settings = SecureCallSettings.getInstance();
        String number = settings.getLocalSecureCallNumber();
        // Eight uppercase hexadecimal characters.
        assertTrue(number.matches("[0-9A-F]{8}"));
        assertTrue(settings.getAccessToken().length() > 0);
        assertEquals(String.format(intro.getString(R.string.intro_your_number), Utils.formatSecureCallNumber(number)),
                ShadowToast.getTextOfLatestToast());

        // The next start: new process-wide objects, the stored settings kept.
        dropApp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With settings stored, the intro is not started this time.
        assertNull(shadowOf(main).getNextStartedActivity());
        waitFor(() -> SecureCallContext.getInstance().isLoggedIn());
        assertEquals(number, SecureCallSettings.getInstance().getLocalSecureCallNumber());
    }
}
