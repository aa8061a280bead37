/*
 * Drives the settings screen and the screens opened from it through their views. It checks both
 * what the screens show and what was written to the app's private SecureCall preferences file.
 * Each test builds its activity with Robolectric and inspects the intents it starts instead of
 * running the started screens.
 */
package com.miveria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the settings screen and the screens it opens. */
public class SettingsScreensTest extends ScreensTestCase {

    /**
     * Reads the preferences file directly, so the asserts check what was persisted under the keys
     * the settings use.
     */
    private static SharedPreferences stored(Context context) {
        return context.getSharedPreferences("SecureCall", Context.MODE_PRIVATE);
    }

    @Test
    public void numberVersionRejectionBehaviourAndItems() throws Exception {
        SecureCallSettings.getInstance().setLocalSecureCallNumber("1234ABCD");
        SecureCallSettings.getInstance().commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stored number 1234ABCD is shown split into two groups of four.
        assertEquals("1234 ABCD", text(screen.findViewById(R.id.content_settings_my_number_text)));
        assertEquals("Version 1.0", text(screen.findViewById(R.id.settings_activity_version_text)));
        screen.findViewById(R.id.content_settings_my_number_layout).performClick();
        // Tapping the number row shares a securecall contact link through a chooser; sharedText
        // unwraps the chooser to read it.
        assertEquals("securecall://contact?number=1234ABCD", sharedText(shadowOf(screen).getNextStartedActivity()));

        assertEquals(screen.getString(R.string.call_rejection_allow_everyone), text(screen.findViewById(R.id.textViewCallRejectionStatus)));
        screen.findViewById(R.id.settings_call_rejection).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's rows are indexed like the behaviour constants, so the constant picks its
        // own row; the choice only takes effect once the positive button is pressed.
        shadowOf(choice).clickOnItem(SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.call_rejection_allow_contacts), text(screen.findViewById(R.id.textViewCallRejectionStatus)));
        // A default of -1, so a missing key cannot pass for a stored behaviour.
        assertEquals(SecureCallSettings.CALL_REJECTION_BEHAVIOUR_ALLOW_CONTACTS, stored(screen).getInt("CallRejectionBehaviour", -1));

        // items and screens are parallel arrays: the i-th row must open the i-th activity.
        int[] items = {R.id.settings_item_blocked_numbers, R.id.settings_reject_with_message, R.id.settings_private_number,
                R.id.settings_billing, R.id.settings_privicy, R.id.settings_feedback};
        Class<?>[] screens = {BlockedNumberActivity.class, CallRejectMessageActivity.class, PrivateNumberActivity.class,
                BillingActivity.class, PrivacyAndTermsAcivity.class, FeedbackActivity.class};
        for (int i = 0; i < items.length; i++) {
            screen.findViewById(items[i]).performClick();
            // getNextStartedActivity consumes each intent, so every iteration sees only the one
            // its own click started.
            assertOpens(screens[i], shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void rejectMessagesAreSaved() throws Exception {
        SecureCallSettings.getInstance().setFirstRejectMessage("Busy");
        SecureCallSettings.getInstance().commit();
        CallRejectMessageActivity screen = Robolectric.buildActivity(CallRejectMessageActivity.class).setup().get();
        EditText first = (EditText) screen.findViewById(R.id.call_reject_message_first_edit);
        assertEquals("Busy", first.getText().toString());
        // Spaces are typed around the text to check that saving trims them.
        first.setText(" In a meeting ");
        ((EditText) screen.findViewById(R.id.call_reject_message_third_edit)).setText("Call you later");
        // Save comes from the options menu; the second field is left as it was.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("In a meeting", stored(screen).getString("FirstCallRejectMessage", null));
        assertEquals("Call you later", stored(screen).getString("ThirdCallRejectMessage", null));
        // Saving also closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privacyTextAndFeedbackToAMailApp() throws Exception {
        PrivacyAndTermsAcivity privacy = Robolectric.buildActivity(PrivacyAndTermsAcivity.class).setup().get();
        assertEquals(privacy.getString(R.string.privacy_and_terms_text), text(privacy.findViewById(R.id.privacy_and_terms_text)));

        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        screen.findViewById(R.id.feedback_send_button).performClick();
        // With the text still empty, pressing send starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.feedback_text_edit)).setText("Clear calls, thanks");
        screen.findViewById(R.id.feedback_send_button).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to the address in the app's strings as a mailto URI, with the typed text
        // as its body.
        assertEquals("mailto:" + screen.getString(R.string.feedback_email_address), mail.getDataString());
        assertEquals("Clear calls, thanks", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
