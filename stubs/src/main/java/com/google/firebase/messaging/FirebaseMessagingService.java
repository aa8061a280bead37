// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
// (a push service). The process has one push token. When the app's service is created it is told
// the token through onNewToken and becomes the receiver of pushes sent to that token in this
// process, until it is destroyed; deliver(token, message) hands a push to it, on the stand-in's own
// delivery thread, as the push service does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseMessagingService extends Service {
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FirebaseMessaging");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static FirebaseMessagingService _receiver;

    /**
     * Hands a push to the service that holds the token, in the order of the calls. False when no
     * created service holds it.
     */
    public static boolean deliver(String token, final RemoteMessage message) {
        final FirebaseMessagingService receiver;
        synchronized (FirebaseMessagingService.class) {
            receiver = TOKEN.equals(token) ? _receiver : null;
        }
        if (receiver == null) {
            return false;
        }

        DELIVERY.execute(new Runnable() {
            @Override
            public void run() {
                receiver.onMessageReceived(message);
            }
        });
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (FirebaseMessagingService.class) {
            _receiver = this;
        }
        // Here onNewToken runs on every create. The real service calls it only when a new token is
        // generated.
        onNewToken(TOKEN);
    }

    @Override
    public void onDestroy() {
        synchronized (FirebaseMessagingService.class) {
            if (_receiver == this) {
                _receiver = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
