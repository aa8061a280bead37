package com.miveria;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on several screens: open the main screen on a tab, press keypad keys. */
final class Screens {

    /** Opens MainActivity after the intro, on the given tab (0 favourites ... 4 messages). */
    static MainActivity openMain(int tab) {
        // Without the stored intro flag, MainActivity hands a first start over to IntroActivity,
        // as StartScreenshotTest shows. Only commit stores it.
        SecureCallSettings.getInstance().setIsIntroFinished(true);
        SecureCallSettings.getInstance().commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(tab).select();
        // Selecting the tab posts the page change to the main looper. Settling runs it, so that
        // shown() then finds the new tab's fragment.
        settle();
        return main;
    }

    /** The fragment of the tab on screen. */
    static Fragment shown(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.isResumed()) {
                return fragment;
            }
        }
        // Null when no fragment is both visible and resumed, for instance when nothing has been
        // settled yet.
        return null;
    }

    /** Presses the keypad's keys for the letters, as touches. */
    static void press(Keypad keypad, String letters) {
        for (char letter : letters.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                View key = keypad.getChildAt(i);
                // Every key with a matching letter is pressed. A letter with no key is skipped
                // without failing.
                if (key instanceof KeypadButton && ((KeypadButton) key).getKeypadLetter().equals(String.valueOf(letter))) {
                    // A down and then an up make one complete touch. A down alone would leave the
                    // key pressed.
                    key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }
        }
    }

    /** Runs what the main looper has due, including layout passes. */
    static void settle() {
        // Advances the looper clock by 50 ms, so posts delayed by up to that much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
