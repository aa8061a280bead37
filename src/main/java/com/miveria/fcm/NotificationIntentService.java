/*
 * Handles taps on the buttons and bodies of the notifications that the FCM listener posts, running
 * each Intent on the IntentService worker thread. The Intent's action picks one branch: accept,
 * reject and recall check for a number and then act through SecureCallContext, CLICK_LINK opens a
 * URL, SHOW_MESSAGE starts MainActivity with the pushed text, and OPEN_MESSAGE opens
 * MessagesActivity for a contact. Unless a call branch returns early for a missing number,
 * handling ends by cancelling notification id 1 and closing system dialogs.
 */
package com.miveria.fcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.miveria.MainActivity;
import com.miveria.MessagesActivity;
import com.miveria.models.SecureCallContext;
import com.miveria.utilities.StringHelper;

public class NotificationIntentService extends IntentService {
    /**
     * Action names and extra keys are written into PendingIntents by the listener service, so both
     * classes must use the same constants.
     */
    public static final String CALL_ACCEPT = "CALL_ACCEPT";
    public static final String CALL_REJECT = "CALL_REJECT";
    public static final String RECALL = "RECALL";
    public static final String NUMBER = "number";
    public static final String CLICK_LINK = "CLICK_LINK";
    public static final String LINK = "link";
    public static final String SHOW_MESSAGE = "SHOW_MESSAGE";
    public static final String CONTENT = "content";

    public static final String OPEN_MESSAGE = "OPEN_MESSAGE";
    public static final String PUSH_CONTENT = "pushContent";

    public NotificationIntentService() {
        // The string passed to IntentService names its worker thread.
        super("com.miveria");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (StringHelper.isEqual(action, CALL_ACCEPT)) {
            String number = intent.getStringExtra(NUMBER);
            // A missing or empty number ends handling here, so the notification is left in place
            // and no close-dialogs broadcast is sent. The number is only checked; accept and
            // reject do not pass it on.
            if (number == null || number.isEmpty()) {
                return;
            }
            SecureCallContext.getInstance().acceptCallRequestFromPush(getApplicationContext());
        } else if (StringHelper.isEqual(action, CALL_REJECT)) {
            String number = intent.getStringExtra(NUMBER);
            if (number == null || number.isEmpty()) {
                return;
            }
            SecureCallContext.getInstance().rejectCallRequestFromPush(getApplicationContext());
        } else if (StringHelper.isEqual(action, RECALL)){
            String number = intent.getStringExtra(NUMBER);
            if (number == null || number.isEmpty()) {
                return;
            }
            // The flag is set before makeCallRequest so that it is already in place when the call
            // request starts.
            SecureCallContext.getInstance().setIsCameFromPush(true);
            SecureCallContext.getInstance().makeCallRequest(number);
        } else if (StringHelper.isEqual(action, CLICK_LINK)){
            String url = intent.getStringExtra(LINK);
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because startActivity is called from a Service context rather
            // than from an Activity.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        } else if (StringHelper.isEqual(action, SHOW_MESSAGE)) {
            String content = intent.getStringExtra(CONTENT);
            if (!StringHelper.isNullOrEmpty(content)) {
                Intent sensitiveMessageIntent = new Intent();
                sensitiveMessageIntent.setClass(getApplicationContext(), MainActivity.class);
                sensitiveMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The text reaches MainActivity through the PUSH_CONTENT extra; empty content
                // starts nothing.
                sensitiveMessageIntent.putExtra(PUSH_CONTENT, content);
                startActivity(sensitiveMessageIntent);
            }
        } else if (StringHelper.isEqual(action, OPEN_MESSAGE)) {
            String contactNumber = intent.getStringExtra(NUMBER);
            if (!StringHelper.isNullOrEmpty(contactNumber)) {
                Intent messageIntent = new Intent(getApplicationContext(), MessagesActivity.class);
                // This extra key is a literal string, not one of this class's constants.
                messageIntent.putExtra("contactNumber", contactNumber);
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(messageIntent);
            }
        }
        NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The listener posts every notification under id 1, so this removes whichever notification
        // was posted last.
        myNotificationManager.cancel(1);
        // Closing system dialogs collapses the notification shade so the screen started above is
        // not hidden behind it.
        Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().sendBroadcast(i);
    }
}
