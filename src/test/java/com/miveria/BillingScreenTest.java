/*
 * Drives the billing screen against the server the base class points the app at. openBilling
 * finishes the intro, builds the activity and waits for the login, while number reads the local
 * number from settings so a test can see it change. The second test needs its steps in order: buy
 * on the first registration, disconnect and wait for state 0, clear the registered flag, then
 * reopen billing so another number is registered before the old subscription is reported.
 */
package com.miveria;

import android.content.DialogInterface;
import android.widget.EditText;

import com.miveria.models.SecureCallContext;
import com.miveria.models.Subscription;
import com.miveria.models.Transaction;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16 against the server: an unpaid purchase shows its result's message, a promo code is
 * refused, a subscription already held by another number offers that number. (The paid purchase:
 * PrivateNumberScreenTest.)
 */
public class BillingScreenTest extends ScreensTestCase {

    private static BillingActivity openBilling() throws Exception {
        finishIntro();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // The login is waited for after setup, so every assertion below runs against a logged-in
        // client.
        waitForLogin();
        return billing;
    }

    private static String number() {
        return SecureCallSettings.getInstance().getLocalSecureCallNumber();
    }

    @Test
    public void unpaidPurchaseShowsItsMessageAndPromoCodeIsRefused() throws Exception {
        BillingActivity billing = openBilling();
        assertTrue(billing.findViewById(R.id.billing_one_year_button).isEnabled());
        billing.findViewById(R.id.billing_one_year_button).performClick();
        // The dialog text comes from the purchase result rather than a string resource, so it is
        // matched literally.
        press(dialogSaying("The purchase was not paid."), DialogInterface.BUTTON_POSITIVE);

        ((EditText) billing.findViewById(R.id.billing_promo_code_edit)).setText("FREEYEAR");
        billing.findViewById(R.id.billing_promo_code_button).performClick();
        dialogSaying(billing.getString(R.string.billing_promo_code_fail));
    }

    @Test
    public void subscriptionOfAnotherNumberOffersThatNumber() throws Exception {
        // The subscription was bought on this device's former number...
        finishIntro();
        final SecureCallContext context = SecureCallContext.getInstance();
        context.connect();
        waitForLogin();
        final String former = number();
        Subscription bought = new Subscription("subscription_one_year", UUID.randomUUID().toString(), System.currentTimeMillis());
        // Method 10 carries the Transaction, and Wait bounds the send so the purchase reaches the
        // server before the disconnect below.
        context.getClientConnection().SendAsync(10, new Transaction(new ArrayList<>(Collections.singletonList(bought)))).Wait(10000);
        // ...then the app was set up anew and registered another number.
        context.disconnect();
        waitFor(() -> context.getClientConnection().GetConnectionState().get() == 0);
        // Clearing the registered flag and committing it makes the next login register again,
        // which assertNotEquals then checks by the number having changed.
        SecureCallSettings.getInstance().setIsClientRegistered(false);
        SecureCallSettings.getInstance().commit();

        BillingActivity billing = openBilling();
        assertNotEquals(former, number());
        context.sendSubscription(bought);
        String offer = String.format(billing.getString(R.string.billing_subscription_found), Utils.formatSecureCallNumber(former));
        press(dialogSaying(offer), DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button takes the found number back; the test ends once settings
        // hold the former number again.
        waitFor(() -> former.equals(number()));
    }
}
