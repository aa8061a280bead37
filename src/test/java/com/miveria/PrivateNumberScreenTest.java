/*
 * Walks the private-number screen, opened from settings, against the server with one keypad. The
 * app's own number is checked first. Then a random number gets a subscription dialog that leads to
 * billing, and the same number is claimed after a test purchase. The IabHelper paid flag set
 * midway is reset after each test so later tests start unpaid.
 */
package com.miveria;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.miveria.billing.IabHelper;
import com.miveria.ui.Keypad;
import com.miveria.ui.KeypadButton;
import com.miveria.utilities.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15 against the server: a taken number, a number that needs a subscription (whose dialog
 * leads to billing, where a test-paid purchase is sent: job 16's paid path), then an available
 * number claimed; the settings number follows.
 */
public class PrivateNumberScreenTest extends ScreensTestCase {

    @After
    public void unpaid() {
        IabHelper.setPaidForTest(false);
    }

    /**
     * Presses each key by sending only a down touch to the matching button among the first sixteen
     * keypad children, all cast to KeypadButton.
     */
    private static void type(Keypad keypad, String keys) {
        for (char key : keys.toCharArray()) {
            for (int i = 0; i < 16; i++) {
                KeypadButton button = (KeypadButton) keypad.getChildAt(i);
                if (button.getKeypadLetter().equals(String.valueOf(key))) {
                    button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                }
            }
        }
    }

    private static void erase(Keypad keypad) {
        // The last child is the delete key; eight clicks clear an eight-character number.
        View delete = keypad.getChildAt(keypad.getChildCount() - 1);
        for (int i = 0; i < 8; i++) {
            delete.performClick();
        }
    }

    @Test
    public void takenThenSubscriptionNeededThenClaimed() throws Exception {
        finishIntro();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The own number is read only after login has completed.
        waitForLogin();
        String own = SecureCallSettings.getInstance().getLocalSecureCallNumber();
        settings.findViewById(R.id.settings_private_number).performClick();
        PrivateNumberActivity screen = Robolectric.buildActivity(PrivateNumberActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        Keypad keypad = (Keypad) screen.findViewById(R.id.settings_private_number_fragment_dialpad_keypad);
        Button check = (Button) screen.findViewById(R.id.settings_private_number_check_button);

        // The app's own number is checked first and must get the not-found dialog.
        type(keypad, own);
        assertTrue(check.isEnabled());
        check.performClick();
        press(dialogSaying(screen.getString(R.string.settings_private_number_number_not_found)), DialogInterface.BUTTON_POSITIVE);

        // Eight upper-case hex digits from a random int: for example, 255 gives "000000FF" and -1
        // gives "FFFFFFFF".
        String wanted = String.format("%08X", new Random().nextInt());
        // Clears the own number before the new one is typed.
        erase(keypad);
        type(keypad, wanted);
        check.performClick();
        press(dialogSaying(screen.getString(R.string.settings_private_number_need_one_month)), DialogInterface.BUTTON_POSITIVE);
        Intent toBilling = shadowOf(screen).getNextStartedActivity();
        assertOpens(BillingActivity.class, toBilling);

        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, toBilling).setup().get();
        // Set before the purchase click so the billing flow reports success; the @After hook
        // clears it.
        IabHelper.setPaidForTest(true);
        billing.findViewById(R.id.billing_one_month_button).performClick();
        press(dialogSaying(billing.getString(R.string.billing_purchase_success)), DialogInterface.BUTTON_POSITIVE);

        // Checking the same number again after paying asks to confirm it in display format, then
        // reports success.
        check.performClick();
        String formatted = Utils.formatSecureCallNumber(wanted);
        press(dialogSaying(String.format(screen.getString(R.string.settings_private_number_get_number), formatted)), DialogInterface.BUTTON_POSITIVE);
        press(dialogSaying(screen.getString(R.string.settings_private_number_got_number_success)), DialogInterface.BUTTON_POSITIVE);
        // The claimed number replaces the stored own number, and the settings screen shows it
        // formatted.
        assertEquals(wanted, SecureCallSettings.getInstance().getLocalSecureCallNumber());
        assertEquals(formatted, text(settings.findViewById(R.id.content_settings_my_number_text)));
        assertOpens(SettingsActivity.class, shadowOf(screen).getNextStartedActivity());
    }
}
