/*
 * Holds a received remote event's id together with a task. The receiver calls Complete to report
 * the event as handled, and whoever holds Task() observes that result.
 */
package com.miveria.networking;

import com.miveria.concurrency.Task;
import com.miveria.concurrency.TaskCompletionSource;

public class RemoteEventAcknowledgement {
    private TaskCompletionSource<Object> _taskCompletionSource;

    private int _eventId;

    public RemoteEventAcknowledgement(int eventId) {
        _taskCompletionSource = new TaskCompletionSource<>();
        _eventId = eventId;
    }

    public void Complete(Object result) {
        _taskCompletionSource.SetResult(result);
    }

    public int EventId() {
        return _eventId;
    }

    public Task Task() {
        return _taskCompletionSource.Task();
    }
}
