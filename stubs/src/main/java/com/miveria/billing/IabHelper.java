// Stand-in for IabHelper, the Play in-app billing helper (a billing service). No payment can be
// made here: setup succeeds, and every purchase answers unpaid (a failure result and no purchase).
// Only a test's own call to setPaidForTest(true) makes purchases answer paid, with a new order.
package com.miveria.billing;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static volatile boolean _isPaidForTest;

    private boolean _isSetUp;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: whether purchases answer paid from now on.
     */
    public static void setPaidForTest(boolean isPaid) {
        _isPaidForTest = isPaid;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        _isSetUp = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Billing is set up."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // When setup has not run, this stub answers with an error result. The real helper throws
        // IllegalStateException instead.
        if (!_isSetUp) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up."), null);
            return;
        }

        if (!_isPaidForTest) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The purchase was not paid."), null);
            return;
        }

        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis());
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase paid."), purchase);
    }

    public void dispose() {
        _isSetUp = false;
    }
}
