/*
 * Signals waiting threads through a semaphore that holds at most one permit. Set adds the permit
 * only when none is available, each successful WaitOne takes it so the event resets itself, and
 * Reset drains it. An interrupted wait restores the thread's interrupt flag and rethrows as a
 * RuntimeException.
 */
package com.miveria.concurrency;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AutoResetEvent {
    private final Semaphore _event;
    private final Integer _mutex;

    public AutoResetEvent(boolean initial) {
        _event = new Semaphore(initial ? 1 : 0);
        _mutex = new Integer(-1);
    }

    public void Set() {
        synchronized (_mutex) {
            // The check and the release share one lock, so two concurrent Set calls cannot both
            // see zero and leave two permits.
            if (_event.availablePermits() == 0) {
                _event.release();
            }
        }
    }

    public void Reset() {
        _event.drainPermits();
    }

    public void WaitOne() {
        try {
            _event.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public boolean WaitOne(long milliseconds) {
        boolean result;

        try {
            result = _event.tryAcquire(milliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        return result;
    }

    public boolean isSignalled() {
        return _event.availablePermits() > 0;
    }
}
