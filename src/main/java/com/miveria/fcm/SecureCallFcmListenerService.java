/*
 * Receives FCM data messages, reads the event type and JSON payload from them, acts on the event
 * through the shared SecureCallContext and the local database, posts a notification, and then
 * sends the server a push confirmation carrying the message id and a result map. A refreshed token
 * is stored in SecureCallSettings. sendNotification builds every notification under id 1, so each
 * one replaces the one before, and it attaches PendingIntents that lead back to
 * NotificationIntentService. An incoming call prepares the connection and stores the caller's
 * number; a later call-end push reads that stored number back to build its missed-call notice.
 */
package com.miveria.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.miveria.BaseApplication;
import com.miveria.R;
import com.miveria.SecureCallSettings;
import com.miveria.models.CallEvent;
import com.miveria.models.ChangeNumber;
import com.miveria.models.CustomPushInfo;
import com.miveria.models.EndCallEvent;
import com.miveria.models.MessageEvent;
import com.miveria.models.PushConfirmationRequest;
import com.miveria.models.PushConfirmationResult;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.CallHistory;
import com.miveria.models.storage.Contact;
import com.miveria.models.storage.Message;
import com.miveria.networking.ClientConnectionState;
import com.miveria.networking.dataformat.CustomNotificationAction;
import com.miveria.networking.dataformat.RemoteEvent;
import com.miveria.platform.PartialWakeLock;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.StringHelper;
import com.miveria.utilities.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SecureCallFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "SecureCallFcmListenerService";
    private static final String NOTIFICATION_CHANNEL_ID = "com.miveria";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("SecureCallPush Token", token);
        // The new token replaces the stored one and is committed right away.
        SecureCallSettings sets = SecureCallSettings.getInstance();
        sets.setNotificationToken(token);
        sets.commit();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        // The data map must carry "payload" as JSON, "remoteEvent" as a decimal int and "id" as a
        // UUID string.
        String payload = data.get("payload");
        String eventStr = data.get("remoteEvent");
        // A missing or malformed id or event makes UUID.fromString or Integer.parseInt throw, so
        // the message is dropped before the wake lock, the switch or the confirmation.
        UUID messageId = UUID.fromString(data.get("id"));
        int event = Integer.parseInt(eventStr);
        // The push type is recorded on the shared context before any branch runs.
        SecureCallContext.getInstance().setPushType(event);
        // Only CALL_REQUEST fills this map. Any other event type, including one the switch does
        // not know, is confirmed with an empty map.
        Map<String, Object> resultEntries = new HashMap<>();
        // A partial wake lock keeps the CPU running while the branch below does its work.
        PartialWakeLock.acquireLock();
        switch (event) {
            case RemoteEvent.CALL_REQUEST:
                CallEvent callEvent = new Gson().fromJson(payload, CallEvent.class);
                // Only a SUCCESS result posts the incoming-call notification and prepares the
                // session. Any other code is sent back as is in the confirmation, together with
                // the session id.
                int confirmResult = SecureCallContext.getInstance().detectPushConfirmationResult(callEvent.getCallerNumber());
                if (confirmResult == PushConfirmationResult.SUCCESS) {
                    // The caller number is used both as the notification text and as the number
                    // extra on the accept and reject buttons.
                    sendNotification(getResources().getString(R.string.push_incoming_call), callEvent.getCallerNumber(), callEvent.getCallerNumber(), event, null);
                    resultEntries.put("CallSessionId", callEvent.getCallSessionId().toString());
                    resultEntries.put("Result", PushConfirmationResult.SUCCESS);
                    SecureCallContext.getInstance().setHistoryState(CallHistory.STATE_INCOMING_SUCCESS);
                    SecureCallContext.getInstance().setRemoteSecureCallNumber(callEvent.getCallerNumber());
                    // When not connected it connects; when connected but not logged in it logs in;
                    // when both hold, nothing more is done.
                    if (SecureCallContext.getInstance().getClientConnection().GetConnectionState().get() != ClientConnectionState.CONNECTED) {
                        SecureCallContext.getInstance().connect();
                    } else if (!SecureCallContext.getInstance().isLoggedIn()) {
                        SecureCallContext.getInstance().login();
                    }
                } else {
                    resultEntries.put("CallSessionId", callEvent.getCallSessionId().toString());
                    resultEntries.put("Result", confirmResult);
                }
                break;
            case RemoteEvent.CALL_END:
                EndCallEvent endCallEvent = new Gson().fromJson(payload, EndCallEvent.class);
                // The number comes from the context state stored by an earlier CALL_REQUEST, not
                // from the call-end payload.
                String remoteNumber = SecureCallContext.getInstance().getRemoteSecureCallNumber();
                Contact contact = SCDbHelper.getInstance().getContacts().findByNumber(remoteNumber);
                // A saved contact's name is shown if there is one; otherwise the formatted number
                // is shown.
                String name = contact != null ? contact.getName() : Utils.formatSecureCallNumber(remoteNumber);
                sendNotification(getResources().getString(R.string.push_missed_call), name, remoteNumber, event, null);
                // The context hears of the call end only after the missed-call notification has
                // been posted.
                SecureCallContext.getInstance().gotCallEndFromPush(endCallEvent);
                break;
            case RemoteEvent.CUSTOMNOTIFICATION:
                // The variable is final because the Runnable and the click listener below read it.
                final CustomPushInfo pushInfo = new Gson().fromJson(payload, CustomPushInfo.class);
                if (pushInfo != null && !StringHelper.isNullOrEmpty(pushInfo.Content)) {
                    // Custom notifications are not tied to a call, so the number passed is empty.
                    sendNotification("Secure Call", pushInfo.Content, "", event, pushInfo);
                    // While the app is in the foreground, a dialog is shown in addition to the
                    // notification.
                    if (BaseApplication.isAppOnForeground()) {
                        // If no last activity is known, the application context is used instead.
                        final Context topActivityContext = BaseApplication.getLastActivity() != null ? BaseApplication.getLastActivity() : BaseApplication.getContext();
                        // onMessageReceived runs off the main thread, and a dialog has to be built
                        // on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(topActivityContext)
                                        .setTitle(topActivityContext.getResources().getString(R.string.app_name))
                                        .setMessage(pushInfo.Content)
                                        .setPositiveButton(topActivityContext.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // OK opens ActionData as a URI whenever it is set,
                                                // whatever the Action value is.
                                                if (!StringHelper.isNullOrEmpty(pushInfo.ActionData)) {
                                                    Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushInfo.ActionData));
                                                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    topActivityContext.startActivity(openIntent);
                                                }
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } else {
                    // Empty or unparsable content returns here, which skips the push confirmation
                    // at the end.
                    return;
                }
                break;
            case RemoteEvent.CHANGE_NUMBER:
                ChangeNumber changeNumber = new Gson().fromJson(payload, ChangeNumber.class);
                if (changeNumber != null) {
                    // No branch of sendNotification matches CHANGE_NUMBER, so this info only
                    // supplies the text, and the notification gets no buttons or tap intent.
                    CustomPushInfo info = new CustomPushInfo();
                    info.Action = CustomNotificationAction.UNDEFINED;
                    info.Content = changeNumber.Comment;
                    info.ActionData = "";
                    sendNotification("Secure Call", info.Content, "", event, info);
                    // The context switches to the new number only after the notification has been
                    // posted.
                    SecureCallContext.getInstance().changeNumber(changeNumber.Number);
                }
                break;
            case RemoteEvent.MESSAGE:
                MessageEvent messageEvent = new Gson().fromJson(payload, MessageEvent.class);
                Message message = new Message(messageEvent.getMessage(), messageEvent.getNumber(), false);
                // The message is saved and passed to the context before it is notified, so the
                // stored history already holds it when the user taps the notification.
                SCDbHelper.getInstance().getMessages().add(message);
                SecureCallContext.getInstance().processMessages(message);
                String messageContactNumber = messageEvent.getNumber();
                Contact messageContact = SCDbHelper.getInstance().getContacts().findByNumber(messageEvent.getNumber());
                String messageContactName = messageContact != null ? messageContact.getName() : messageContactNumber;
                // The title is the contact's name, or the raw number if no contact matches. The
                // number goes into the OPEN_MESSAGE tap intent.
                sendNotification(messageContactName, message.getMessage(), message.getContactNumber(), event, null);
                break;
        }
        // The id from the FCM data is echoed back so the server can match this confirmation to its
        // push.
        PushConfirmationRequest pushConfirmationRequest = new PushConfirmationRequest(messageId, resultEntries);
        SecureCallContext.getInstance().sendPushConfirmation(pushConfirmationRequest);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String message, String number, int eventType, CustomPushInfo pushInfo) {
        // These settings apply to every event; the branches below add buttons, sound or a tap
        // target for particular event types.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(ContextCompat.getColor(SecureCallFcmListenerService.this, R.color.primary))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(12597547, 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (eventType == RemoteEvent.CALL_REQUEST) {
            Intent acceptIntent = new Intent(this, NotificationIntentService.class);
            acceptIntent.setAction(NotificationIntentService.CALL_ACCEPT);
            acceptIntent.putExtra(NotificationIntentService.NUMBER, number);
            // Every PendingIntent uses request code 0 with FLAG_CANCEL_CURRENT. Intents that
            // differ in action stay separate, so accept and reject both survive, but a new intent
            // with the same action cancels the older one, and the buttons on earlier notifications
            // of the same kind stop working.
            PendingIntent acceptPendingIntent = PendingIntent.getService(this, 0 , acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Intent rejectIntent = new Intent(this, NotificationIntentService.class);
            rejectIntent.setAction(NotificationIntentService.CALL_REJECT);
            rejectIntent.putExtra(NotificationIntentService.NUMBER, number);
            PendingIntent rejectPendingIntent = PendingIntent.getService(this, 0 , rejectIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Incoming calls get accept and deny buttons rather than a tap target on the body.
            builder.addAction(R.drawable.ic_notification_call_24dp, getResources().getString(R.string.action_accept_call), acceptPendingIntent)
                .addAction(R.drawable.ic_notification_call_end_24dp, getResources().getString(R.string.action_deny_call), rejectPendingIntent);
        } else if (eventType == RemoteEvent.CALL_END) {
            Intent recallIntent = new Intent(this, NotificationIntentService.class);
            recallIntent.setAction(NotificationIntentService.RECALL);
            recallIntent.putExtra(NotificationIntentService.NUMBER, number);
            PendingIntent recallPendingIntent = PendingIntent.getService(this, 0 , recallIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // A missed call gets a single recall button that carries the remote number.
            builder.addAction(R.drawable.ic_notification_call_24dp, getResources().getString(R.string.action_recall), recallPendingIntent);
        } else if (eventType == RemoteEvent.CUSTOMNOTIFICATION && pushInfo != null) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Intent sensitiveContentIntent = new Intent(this, NotificationIntentService.class);
            // OPEN_URL makes a tap open ActionData as a link. Any other action makes the tap show
            // Content through MainActivity.
            if (pushInfo.Action == CustomNotificationAction.OPEN_URL) {
                sensitiveContentIntent.setAction(NotificationIntentService.CLICK_LINK);
                sensitiveContentIntent.putExtra(NotificationIntentService.LINK, pushInfo.ActionData);
            } else {
                sensitiveContentIntent.setAction(NotificationIntentService.SHOW_MESSAGE);
                sensitiveContentIntent.putExtra(NotificationIntentService.CONTENT, pushInfo.Content);
            }
            PendingIntent sensitiveMessagePendingIntent = PendingIntent.getService(this, 0 , sensitiveContentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(sensitiveMessagePendingIntent);
            builder.setAutoCancel(true);
        } else if (eventType == RemoteEvent.MESSAGE) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Intent sensitiveContentIntent = new Intent(this, NotificationIntentService.class);
            sensitiveContentIntent.setAction(NotificationIntentService.OPEN_MESSAGE);
            sensitiveContentIntent.putExtra(NotificationIntentService.NUMBER, number);
            PendingIntent sensitiveMessagePendingIntent = PendingIntent.getService(this, 0 , sensitiveContentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(sensitiveMessagePendingIntent);
            // Message notifications are not auto-cancelled by a tap, but NotificationIntentService
            // still cancels id 1 when it handles OPEN_MESSAGE with a number.
            builder.setAutoCancel(false);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is always 1, a new message, for example, replaces an incoming-call
        // notification that is still showing.
        notificationManager.notify(1, builder.build());
    }
}
