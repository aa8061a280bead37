/*
 * Starts a background thread that repeatedly waits on an AutoResetEvent created unsignaled, logs
 * once released, then sleeps ten seconds before waiting again. TestAutoReset creates the event and
 * the thread, and ThreadMain runs the loop while _isRunning is true.
 */
package com.miveria;

import com.miveria.common.Log;
import com.miveria.concurrency.AutoResetEvent;

public class AutoResetEventTest {
    private boolean _isRunning;
    private Thread _thread;
    private AutoResetEvent _connectedEvent;

    /**
     * Starts the worker thread, which runs ThreadMain.
     */
    public void TestAutoReset() throws Exception {
        _connectedEvent = new AutoResetEvent(false);

        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AutoResetEventTest.this.ThreadMain();
            }
        });
        _thread.start();
    }

    /**
     * An interrupted sleep is printed and the loop goes on to the next wait.
     */
    private void ThreadMain() {
        _isRunning = true;

        while(_isRunning) {
            Log.Info("Thread is waiting for signal...");
            _connectedEvent.WaitOne();
            Log.Info("Thread signaled.");

            try {
                Log.Info("Thread sleep started.");
                Thread.sleep(10000);
                Log.Info("Thread sleep completed.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!_isRunning)
                break;
        }

        // Clean up
        _isRunning = false;
    }
}
