package com.miveria;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.miveria.models.SecureCallContext;
import com.miveria.models.Subscription;
import com.miveria.models.Transaction;
import com.miveria.models.storage.CallHistory;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * Subscriptions against the stand-in server (job 16): a call needs one, the promo code is refused, a
 * subscription found on another number offers that number.
 */
public class BillingTest extends AppTestCase {

    /** Opens the billing screen after the intro; resuming it connects, registers and logs in. */
    private BillingActivity openBilling() throws Exception {
        SecureCallSettings.getInstance().setIsIntroFinished(true);
        SecureCallSettings.getInstance().commit();
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        waitFor(SecureCallContext.getInstance()::isLoggedIn);
        return billing;
    }

    private static Dialog dialogSaying(final String text) throws Exception {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing() && text.equals(message.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void promoCodeIsRefused() throws Exception {
        BillingActivity billing = openBilling();
        ((EditText) billing.findViewById(R.id.billing_promo_code_edit)).setText("FREE-YEAR");
        billing.findViewById(R.id.billing_promo_code_button).performClick();
        dialogSaying(billing.getString(R.string.billing_promo_code_fail));
    }

    @Test
    public void subscriptionFoundOnAnotherNumberTakesThatNumber() throws Exception {
        Subscription subscription = new Subscription("subscription_one_year", UUID.randomUUID().toString(), System.currentTimeMillis());
        Party party = new Party();
        party.call(10, new Transaction(new ArrayList<>(Collections.singletonList(subscription))));
        party.close();

        BillingActivity billing = openBilling();
        SecureCallContext.getInstance().sendSubscription(subscription);
        AlertDialog question = (AlertDialog) dialogSaying(billing.getString(R.string.billing_subscription_found,
                Utils.formatSecureCallNumber(party.number)));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> party.number.equals(SecureCallSettings.getInstance().getLocalSecureCallNumber()));
    }

    @Test
    public void callWithoutSubscriptionIsRefused() throws Exception {
        Party party = new Party();
        party.close();
        openBilling();
        SecureCallContext.getInstance().makeCallRequest(party.number);
        final List<CallHistory> history = new ArrayList<>();
        waitFor(() -> history.addAll(SCDbHelper.getInstance().getCallHistories().getByNumber(party.number)));
        assertEquals(CallHistory.STATE_OUTGOING_FAILED, history.get(0).getState());
    }
}
