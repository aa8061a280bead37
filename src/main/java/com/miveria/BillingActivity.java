/*
 * Sells subscriptions through the in-app billing helper and passes the results to the shared
 * SecureCallContext. onCreate marks billing as in progress, attaches itself for billing events,
 * wires three purchase buttons and the promo-code button, then starts billing setup. The purchase
 * buttons stay disabled until setup succeeds. A finished purchase becomes a Subscription sent to
 * the server, whose answers come back through onSubscriptionFound and onPromoCodeResponse.
 * onDestroy releases the helper and undoes both marks on the context, so the two must stay paired
 * with onCreate.
 */
package com.miveria;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.miveria.billing.IabHelper;
import com.miveria.billing.IabResult;
import com.miveria.billing.Purchase;
import com.miveria.common.Log;
import com.miveria.models.SecureCallContext;
import com.miveria.models.Subscription;
import com.miveria.networking.RemoteEventAcknowledgement;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

/**
 * Sells the subscriptions. A paid purchase is reported to the server, which may answer that the
 * subscription already belongs to another number; the user then chooses whether to take that
 * number over. A promo code can be sent instead. While this screen is open the connection is kept
 * when the app goes to the background.
 */
public class BillingActivity extends AppCompatActivity implements SecureCallContext.SecureCallContextBillingEvents {

    /**
     * The store's public key for checking purchases; none is held in this build.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * Store product ids, one per purchase button; they must match the products set up in the
     * store.
     */
    private static final String SKU_ONE_MONTH = "subscription_one_month";
    private static final String SKU_ONE_YEAR = "subscription_one_year";
    private static final String SKU_PREMIUM = "subscription_premium";

    /**
     * Request code handed to the purchase flow so its result can be told apart from other activity
     * results.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private IabHelper _iabHelper;
    private Button[] _purchaseButtons;
    private EditText _promoCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both marks are set before any purchase can start, so billing answers from the server
        // find this screen attached.
        SecureCallContext.getInstance().isBillingInProgress = true;
        SecureCallContext.getInstance().attachBillingEvents(this);

        // setupPurchaseButton disables each button, so none can launch a purchase before setup has
        // finished.
        _purchaseButtons = new Button[]{
                setupPurchaseButton(R.id.billing_one_month_button, SKU_ONE_MONTH),
                setupPurchaseButton(R.id.billing_one_year_button, SKU_ONE_YEAR),
                setupPurchaseButton(R.id.billing_premium_button, SKU_PREMIUM)};

        _promoCodeEdit = (EditText) findViewById(R.id.billing_promo_code_edit);
        findViewById(R.id.billing_promo_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped; an empty or blank code sends nothing.
                String promoCode = _promoCodeEdit.getText().toString().trim();
                if (StringHelper.isNullOrEmpty(promoCode)) {
                    return;
                }

                SecureCallContext.getInstance().sendPromoCode(promoCode);
            }
        });

        // Purchases are possible only once the billing service is set up.
        _iabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
        // Setup runs asynchronously; on failure the buttons simply stay disabled and the user sees
        // the helper's message.
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    Log.Error("Billing setup failed: %s", result.getMessage());
                    showMessage(result.getMessage());
                    return;
                }

                // Enabling here makes a working helper a precondition for every click on a
                // purchase button.
                for (Button button : _purchaseButtons) {
                    button.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper is released once and cleared, so a second call does nothing.
        if (_iabHelper != null) {
            _iabHelper.dispose();
            _iabHelper = null;
        }

        // Detaching with null stops billing answers from reaching a destroyed screen.
        SecureCallContext.getInstance().attachBillingEvents(null);
        SecureCallContext.getInstance().isBillingInProgress = false;
        super.onDestroy();
    }

    /**
     * Finds the button, disables it and binds a click that starts the store's purchase flow for
     * the given product id; returns the button for the array.
     */
    private Button setupPurchaseButton(int buttonId, final String sku) {
        Button button = (Button) findViewById(buttonId);
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _iabHelper.launchPurchaseFlow(BillingActivity.this, sku, PURCHASE_REQUEST_CODE, _purchaseFinishedListener, "");
            }
        });
        return button;
    }

    /**
     * Only a paid purchase is reported; any other result shows its message.
     */
    private final IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A cancelled or failed purchase reports nothing to the server.
            if (result.isFailure()) {
                Log.Info("Purchase not completed: %s", result.getMessage());
                showMessage(result.getMessage());
                return;
            }

            Log.Info("Purchase completed: %s", info.getSku());
            // The server receives the product id, order id and purchase time; its answer may later
            // arrive in onSubscriptionFound.
            SecureCallContext.getInstance().sendSubscription(new Subscription(info.getSku(), info.getOrderId(), info.getPurchaseTime()));
            showMessage(getResources().getString(R.string.billing_purchase_success));
        }
    };

    /**
     * Posts to the UI thread because callers include billing and server callbacks that may run on
     * other threads.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog built on a finishing activity could fail to show, so the message is
                // dropped instead.
                if (isFinishing()) {
                    return;
                }

                new AlertDialog.Builder(BillingActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The subscription just sent belongs to another number; the acknowledgement carries whether
     * the user takes that number over.
     */
    @Override
    public void onSubscriptionFound(final String newNumber, final RemoteEventAcknowledgement acknowledgement) {
        // The dialog can only be built on the UI thread, while this callback may come from the
        // connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BillingActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(String.format(getResources().getString(R.string.billing_subscription_found), Utils.formatSecureCallNumber(newNumber)))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                acknowledgement.Complete(true);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                acknowledgement.Complete(false);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onPromoCodeResponse(boolean isSuccess) {
        // Picks the success or failure text and shows it in the common message dialog.
        showMessage(getResources().getString(isSuccess ? R.string.billing_promo_code_success : R.string.billing_promo_code_fail));
    }
}
