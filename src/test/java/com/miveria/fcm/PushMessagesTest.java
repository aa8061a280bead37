/*
 * Tests the app's push path end to end. Before each test the app logs in to the test server,
 * records its own number and disconnects. A SecondParty then calls or messages that number, so the
 * app gets what the caller sends as pushes to the FCM listener service. Tests check what the app
 * did: the activities it started, notification id 1 and the intents saved in its actions, stored
 * messages, and the events the caller receives. Notification actions are replayed by starting
 * NotificationIntentService with those intents.
 */
package com.miveria.fcm;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miveria.AppTestCase;
import com.miveria.DialViewActivity;
import com.miveria.MainActivity;
import com.miveria.MessagesActivity;
import com.miveria.R;
import com.miveria.SecondParty;
import com.miveria.SecureCallSettings;
import com.miveria.concurrency.Task;
import com.miveria.concurrency.TaskCompletionSource;
import com.miveria.core.IAtomicState;
import com.miveria.models.CallAnswerEvent;
import com.miveria.models.ObjectMapper;
import com.miveria.models.SecureCallContext;
import com.miveria.models.storage.BlockedNumber;
import com.miveria.models.storage.Message;
import com.miveria.networking.ClientConnection;
import com.miveria.utilities.SCDbHelper;
import com.miveria.utilities.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: pushes reach the app's service while it is offline; the notification shade's actions. */
public class PushMessagesTest extends AppTestCase {
    /**
     * Created but not started, so the push service is there to receive deliveries; destroyed after
     * each test.
     */
    private ServiceController<SecureCallFcmListenerService> _pushService;
    private SecondParty _caller;
    private String _number;

    @Before
    public void registerThenGoOffline() throws Exception {
        _pushService = Robolectric.buildService(SecureCallFcmListenerService.class).create();
        // Logs in so that the settings hold the number the caller will dial.
        SecureCallContext.getInstance().connect();
        waitFor(() -> SecureCallContext.getInstance().isLoggedIn());
        _number = SecureCallSettings.getInstance().getLocalSecureCallNumber();
        // The app goes offline before the caller exists, so what the caller sends can reach the
        // app only as a push.
        disconnectApp();
        _caller = new SecondParty(server.getPort());
    }

    @After
    public void stop() {
        _pushService.destroy();
        // Null when the setup failed before the caller was built.
        if (_caller != null) {
            _caller.close();
        }
    }

    @Test
    public void incomingCallPushIsConfirmedThenOpensCallScreen() throws Exception {
        UUID session = _caller.call(_number);

        Intent screen = nextStarted();
        assertEquals(DialViewActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(session.toString(), screen.getStringExtra("CallSessionId"));
        // The push also opened a call session in the app's context with the caller's session id.
        assertEquals(session, SecureCallContext.getInstance().getCallSession().getId());
        assertEquals(string(R.string.push_incoming_call), shadowOf(notification()).getContentTitle().toString());
        // Action 0 accepts and carries the caller's number; action 1 rejects.
        Intent answer = saved(notification().actions[0].actionIntent);
        assertEquals(NotificationIntentService.CALL_ACCEPT, answer.getAction());
        assertEquals(_caller.number, answer.getStringExtra(NotificationIntentService.NUMBER));
        assertEquals(NotificationIntentService.CALL_REJECT, saved(notification().actions[1].actionIntent).getAction());
    }

    @Test
    public void answerWaitsForAPushConfirmationWhoseSendFailed() throws Exception {
        AtomicBoolean failed = failFirstConfirmation();
        _caller.call(_number);
        // Waits until the intercepted send has failed and its drop has taken the connection to
        // state 0.
        waitFor(() -> failed.get() && connectionState() == 0); // the confirmation's send failed with the connection

        SecureCallContext.getInstance().acceptCallRequest(_caller.number); // reconnects
        // Even though the first confirmation failed, accepting must still reach the caller as
        // answer type 1.
        assertEquals(DialViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, answerType());
    }

    @Test
    public void busyOrBlockedCallersPushIsDeclinedWithoutCallScreen() throws Exception {
        // An outgoing session in progress makes the app busy.
        SecureCallContext.getInstance().initCallSession(true, "0000AAAA"); // dialling out: busy
        declinedWithoutCallScreen();
        // Cleared, so the second round is declined only because of the block.
        SecureCallContext.getInstance().disposeCallSession();
        BlockedNumber blocked = new BlockedNumber();
        blocked.setNumber(_caller.number);
        SCDbHelper.getInstance().getBlockedNumbers().add(blocked);
        declinedWithoutCallScreen();
    }

    private void declinedWithoutCallScreen() throws Exception {
        _caller.call(_number);
        // A declined call reaches the caller as answer type 2.
        assertEquals(2, answerType());
        // once its confirmation is answered the app, in the background, drops the connection
        waitFor(() -> connectionState() == 0);
        // Checks the application as a whole, so no activity may have started for the declined
        // call.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void missedCallPushNotifiesWithRecall() throws Exception {
        UUID session = _caller.call(_number);
        // Consumes the call screen's intent so that later checks do not see it.
        nextStarted();
        // Sent directly as a push for the session just opened; the app then records a missed call
        // and replaces the notification.
        push(6, "{\"CallSessionId\":\"" + session + "\",\"Reason\":0}"); // the caller gave up

        waitFor(() -> !SCDbHelper.getInstance().getCallHistories().getMissedCalls().isEmpty());
        assertEquals(_caller.number, SCDbHelper.getInstance().getCallHistories().getMissedCalls().get(0).getNumber());
        assertEquals(string(R.string.push_missed_call), shadowOf(notification()).getContentTitle().toString());
        // The text shows the number formatted the way the app formats numbers for display.
        assertEquals(Utils.formatSecureCallNumber(_caller.number), shadowOf(notification()).getContentText().toString());
        Intent recall = saved(notification().actions[0].actionIntent);
        assertEquals(NotificationIntentService.RECALL, recall.getAction());
        assertEquals(_caller.number, recall.getStringExtra(NotificationIntentService.NUMBER));
    }

    @Test
    public void customNotificationPushShowsTextOrLink() throws Exception {
        // Action 0 with empty data becomes a plain text note; action 1 below carries a link.
        push(9, "{\"Action\":0,\"Content\":\"Service note\",\"ActionData\":\"\"}");
        waitFor(() -> notification() != null);
        Intent show = saved(notification().contentIntent);
        assertEquals(NotificationIntentService.SHOW_MESSAGE, show.getAction());
        assertEquals("Service note", show.getStringExtra(NotificationIntentService.CONTENT));

        push(9, "{\"Action\":1,\"Content\":\"New offer\",\"ActionData\":\"https://example.com/offer\"}");
        // The second push reuses notification id 1, so the wait is for its text to replace the
        // first one.
        waitFor(() -> "New offer".equals(shadowOf(notification()).getContentText().toString()));
        Intent link = saved(notification().contentIntent);
        assertEquals(NotificationIntentService.CLICK_LINK, link.getAction());
        assertEquals("https://example.com/offer", link.getStringExtra(NotificationIntentService.LINK));
    }

    @Test
    public void numberChangePushStoresTheNewNumber() throws Exception {
        push(10, "{\"Number\":\"ABCD1234\",\"Comment\":\"Your number is now ABCD 1234\"}");
        // The new number is written to the settings and the comment becomes the notification text.
        waitFor(() -> "ABCD1234".equals(SecureCallSettings.getInstance().getLocalSecureCallNumber()));
        assertEquals("Your number is now ABCD 1234", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void messagePushIsStoredAndNotified() throws Exception {
        _caller.sendMessage(_number, "See you at five");

        waitFor(() -> notification() != null);
        List<Message> stored = SCDbHelper.getInstance().getMessages().findByNumber(_caller.number);
        // Exactly one stored message for the sender, so the push was not stored twice.
        assertEquals(1, stored.size());
        assertEquals("See you at five", stored.get(0).getMessage());
        assertEquals(_caller.number, shadowOf(notification()).getContentTitle().toString());
        assertEquals("See you at five", shadowOf(notification()).getContentText().toString());
        Intent open = saved(notification().contentIntent);
        assertEquals(NotificationIntentService.OPEN_MESSAGE, open.getAction());
        assertEquals(_caller.number, open.getStringExtra(NotificationIntentService.NUMBER));

        // Once confirmed, the app in the background goes offline, so the next message is pushed too.
        waitFor(() -> connectionState() == 0);
        // Sent after the app went offline, so it must arrive as a second push and update the same
        // notification.
        _caller.sendMessage(_number, "Or at six");
        waitFor(() -> "Or at six".equals(shadowOf(notification()).getContentText().toString()));
    }

    @Test
    public void callNotificationActionsDeclineOrAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        _caller.call(_number);
        ActivityController<DialViewActivity> declined = Robolectric.buildActivity(DialViewActivity.class, nextStarted()).setup();
        // Action 1 declines: the caller gets answer type 2 and the notification is removed.
        perform(saved(notification().actions[1].actionIntent));
        assertEquals(2, answerType());
        assertNull(notification());
        // Tearing the screen down puts the app in the background again.
        declined.pause().stop().destroy();
        waitFor(() -> connectionState() == 0); // in the background again, the app goes offline

        _caller.call(_number);
        ActivityController<DialViewActivity> answered = Robolectric.buildActivity(DialViewActivity.class, nextStarted()).setup();
        // The second round answers through action 0, and the caller gets answer type 1.
        perform(saved(notification().actions[0].actionIntent));
        assertEquals(1, answerType());
        answered.pause().stop().destroy();
    }

    @Test
    public void notificationActionsOpenTheirScreens() throws Exception {
        // Each intent is built by hand the way a notification carries it, with the extra key each
        // action reads.
        perform(action(NotificationIntentService.RECALL, NotificationIntentService.NUMBER, _caller.number));
        Intent dial = nextStarted();
        assertEquals(DialViewActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals(_caller.number, dial.getStringExtra("Number"));

        perform(action(NotificationIntentService.CLICK_LINK, NotificationIntentService.LINK, "https://example.com/offer"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), view.getData());

        perform(action(NotificationIntentService.SHOW_MESSAGE, NotificationIntentService.CONTENT, "Service note"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Service note", main.getStringExtra(NotificationIntentService.PUSH_CONTENT));

        perform(action(NotificationIntentService.OPEN_MESSAGE, NotificationIntentService.NUMBER, _caller.number));
        Intent conversation = nextStarted();
        assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(_caller.number, conversation.getStringExtra("contactNumber"));
    }

    private static int connectionState() {
        // State 0 is what these tests treat as disconnected.
        return SecureCallContext.getInstance().getClientConnection().GetConnectionState().get();
    }

    private static void disconnectApp() throws Exception {
        SecureCallContext.getInstance().disconnect();
        waitFor(() -> connectionState() == 0);
    }

    /** The app's connection, but the first push confirmation's send fails and drops it, as when the network goes. */
    private static AtomicBoolean failFirstConfirmation() throws Exception {
        // Replaces the private connection field through reflection with a wrapper that forwards
        // every call to the real connection.
        Field field = SecureCallContext.class.getDeclaredField("_clientConnection");
        field.setAccessible(true);
        final ClientConnection connection = (ClientConnection) field.get(SecureCallContext.getInstance());
        final AtomicBoolean failed = new AtomicBoolean();
        field.set(SecureCallContext.getInstance(), new ClientConnection() {
            public IAtomicState GetConnectionState() { return connection.GetConnectionState(); }
            public void Connect() { connection.Connect(); }
            public void Disconnect() { connection.Disconnect(); }
            public Task<Object[]> SendAsync(int method, Object... args) {
                // Only the first send with method 12 fails; getAndSet flips the flag, so later
                // sends, and sends of any other method, go to the real connection.
                if (method != 12 || failed.getAndSet(true)) {
                    return connection.SendAsync(method, args);
                }
                // The real connection is dropped before the failed task is returned, so the app
                // sees both a lost connection and a failed send.
                connection.Disconnect();
                TaskCompletionSource<Object[]> send = new TaskCompletionSource<>();
                send.SetException(new IOException("connection dropped"));
                return send.Task();
            }
        });
        return failed;
    }

    private int answerType() throws Exception {
        // Reads the caller's next event of type 5 and maps it; the tests expect 1 after an answer
        // and 2 after a decline.
        return ObjectMapper.mapTo(_caller.nextEvent(5), CallAnswerEvent.class).getAnswerType();
    }

    /** A push as the signalling server hands it to the push service. */
    private static void push(int event, String payload) {
        Map<String, String> data = new HashMap<>();
        // Each push gets a fresh random id.
        data.put("id", UUID.randomUUID().toString());
        data.put("remoteEvent", String.valueOf(event));
        data.put("payload", payload);
        String token = SecureCallSettings.getInstance().getNotificationToken();
        // Delivered to the service registered under the app's current notification token; deliver
        // must report success.
        assertTrue(FirebaseMessagingService.deliver(token, new RemoteMessage("test", data)));
    }

    private static Notification notification() {
        Application app = RuntimeEnvironment.getApplication();
        // Every notification these tests read is posted with id 1, so a newer one replaces the
        // older; the result is null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Intent saved(PendingIntent pendingIntent) {
        // The intent the pending intent wraps, read without firing it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static Intent action(String action, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), NotificationIntentService.class)
                .setAction(action).putExtra(key, value);
    }

    /** Starts the service as the shade does; it handles the intent on its own thread. */
    private static void perform(Intent intent) {
        // Created and started as the system would do it; the work runs on the service's own
        // thread, so callers must wait for its effects.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        // Polls until any activity start is recorded on the application and consumes it; the array
        // lets the lambda hand the intent out.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
