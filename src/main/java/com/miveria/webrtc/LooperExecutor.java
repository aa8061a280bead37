package com.miveria.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

import com.miveria.common.Log;

/**
 * Runs tasks one at a time, in the order they are given, on its own looper thread.
 */
public class LooperExecutor {
    private Handler _handler;

    /**
     * A second start keeps the first thread, so all tasks stay on one thread and in order.
     */
    public synchronized void requestStart() {
        if (_handler != null) {
            return;
        }

        HandlerThread thread = new HandlerThread("LooperExecutor");
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        _handler = new Handler(thread.getLooper());
    }

    public synchronized void execute(Runnable runnable) {
        // Tasks given before requestStart() are logged and dropped, not held for later.
        if (_handler == null) {
            Log.Error("LooperExecutor is not started.");
            return;
        }

        _handler.post(runnable);
    }
}
