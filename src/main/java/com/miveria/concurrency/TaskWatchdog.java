/*
 * On first use, starts one background thread that runs an Android Looper so Task can post its
 * continuation watchers there. GetLooper creates the singleton with double-checked locking, then
 * blocks until that thread has prepared its looper and published it under _syncRoot.
 */
package com.miveria.concurrency;

import android.os.Looper;

class TaskWatchdog {
    private final static Object _instanceMutex = new Object();
    private static TaskWatchdog _instance;
    private Thread _thread;
    private final Object _syncRoot = new Object();
    private Looper _looper;

    private TaskWatchdog() {
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadMain();
            }
        });
        _thread.start();
    }

    public static Looper GetLooper() {
        if (_instance == null) {
            synchronized (_instanceMutex) {
                if (_instance == null) {
                    _instance = new TaskWatchdog();
                }
            }
        }

        return _instance.GetThreadLooper();
    }

    private Looper GetThreadLooper() {
        synchronized (_syncRoot) {
            // The loop repeats after spurious wake-ups, and an interrupt is ignored, so the wait
            // continues until ThreadMain sets the looper.
            while (_looper == null) {
                try {
                    _syncRoot.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        return _looper;
    }

    private void ThreadMain() {
        Looper.prepare();

        synchronized (_syncRoot) {
            _looper = Looper.myLooper();
            _syncRoot.notifyAll();
        }

        Looper.loop();
    }
}
