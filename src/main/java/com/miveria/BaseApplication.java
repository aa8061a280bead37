/*
 * Application subclass that keeps static handles shared across the app: the application itself,
 * the last resumed activity and whether the app is in the foreground. onCreate installs these,
 * starts crash reporting and registers with BackgroundContext. Its callbacks set the foreground
 * flag and, when the app goes to the background, disconnect SecureCallContext and release the
 * partial wake lock unless a call or billing is in progress. Each resumed activity triggers a
 * connect once the intro has finished. The dialog helpers build their dialogs on the last resumed
 * activity.
 */
package com.miveria;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.miveria.models.SecureCallContext;
import com.miveria.platform.PartialWakeLock;

import io.fabric.sdk.android.Fabric;

public class BaseApplication extends Application
        implements Application.ActivityLifecycleCallbacks {

    private static BaseApplication _instance;

    /**
     * Set on each activity resume, and no other callback changes it.
     */
    private static Activity _lastActivity;

    private static boolean _isAppOnForeground;

    public static BaseApplication getInstance() {
        return _instance;
    }

    public static Context getContext() {
        return _instance;
    }

    public static Activity getLastActivity() {
        return _lastActivity;
    }

    /**
     * Checks for internet access and presents a dialog if no internet
     * could be found.
     *
     * @return
     */
    public static boolean isNetworkAvailable() {
        // Only the active network is checked; having none, or one that is not connected, counts as
        // offline, in which case an explanatory dialog is shown before false is returned.
        ConnectivityManager cm = (ConnectivityManager)_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean hasInternet = netInfo != null && netInfo.isConnected();

        if (!hasInternet) {
            new AlertDialog.Builder(_lastActivity)
                    .setTitle(_instance.getResources().getString(R.string.internet_access))
                    .setMessage(_instance.getResources().getString(R.string.internet_needed))
                    .setPositiveButton(_instance.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }

        return hasInternet;
    }

    public static boolean isAppOnForeground() {
        return _isAppOnForeground;
    }

    public static boolean isAppOnBackground() {
        return !_isAppOnForeground;
    }

    /**
     * Flags an error potentially stemming from subscription requirements failure.
     */
    public static void showSubscriptionNeededDialog() {
        // Any exception while building or showing the dialog is caught and printed, so the caller
        // carries on.
        try {
            new AlertDialog.Builder(_lastActivity)
                    .setTitle("Secure Call")
                    .setMessage(_instance.getResources().getString(R.string.subscription_needed))
                    .setCancelable(true)
                    .setPositiveButton(_instance.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    // Take the user to the billing screen.
                                    Intent intent = new Intent();
                                    intent.setClass(BaseApplication._lastActivity, BillingActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    _lastActivity.startActivity(intent);
                                }
                            })
                    .show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearNotification() {
        // Cancels the notification posted with ID 1, then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS
        // so that open system surfaces such as the notification shade close.
        NotificationManager mgr = (NotificationManager)_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(1);

        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS  );
        _instance.getApplicationContext().sendBroadcast(it);
    }

    @Override
    public void onCreate() {
        // Assign the global instance.
        _instance = this;

        // _instance is assigned before super.onCreate so that getInstance and getContext already
        // return this object during the rest of startup.
        super.onCreate();

        // Initialize crash reporting.
        Fabric.with(this, new Crashlytics());

        BackgroundContext.init(this).addListener(new BackgroundContext.Listener() {
            @Override
            public void onBecameForeground() {
                _isAppOnForeground = true;
            }

            @Override
            public void onBecameBackground() {
                // The flag is cleared before the early return, so isAppOnBackground reports true
                // even while the connection is kept for a call or billing.
                _isAppOnForeground = false;

                // Keep the connection while a call is established or billing is in progress.
                if (SecureCallContext.getInstance().isConnectionEstablished ||
                    SecureCallContext.getInstance().isBillingInProgress) {
                    return;
                }

                // We're letting the system take care of the services,
                // but when the app comes to the background, they shall
                // be disconnected from SecureCall.
                SecureCallContext.getInstance().disconnect();

                // Release the partial wake lock.
                PartialWakeLock.releaseLock();
            }
        });

        // Register the activity lifecycle events.
        registerActivityLifecycleCallbacks(this);
    }

    /*
     * ActivityLifecycleCallbacks methods.
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded before the intro check so that the dialog helpers target the current activity
        // even before the intro is finished; connect is then called on every resume.
        _lastActivity = activity;

        // If the intro hasn't finished yet, we don't connect.
        if (!SecureCallSettings.getInstance().getIsIntroFinished()) {
            return;
        }

        SecureCallContext.getInstance().connect();
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
