package com.miveria.concurrency;

/**
 * A delay that can be ended early with Cancel().
 * Wait() returns true when the delay was canceled and false when it timed out.
 */
public class CancelableDelay {
    private AutoResetEvent _event;

    public CancelableDelay() {
        _event = new AutoResetEvent(false);
    }

    public boolean Wait(long milliseconds) {
        // Drops any earlier Cancel, so only a Cancel made during this wait ends it early.
        _event.Reset();

        return _event.WaitOne(milliseconds);
    }

    void Cancel() {
        _event.Set();
    }
}
