/*
 * The producer side of a Task: it creates the task and completes it once through SetResult,
 * SetCanceled or SetException, and any later call has no effect.
 */
package com.miveria.concurrency;

public class TaskCompletionSource<T> {
    private Task<T> _task = new Task<T>();

    public Task<T> Task() {
        return _task;
    }

    public void SetResult(T result) {
        _task.InternalSetResult(result);
    }

    public void SetCanceled() {
        _task.InternalSetCanceled();
    }

    public void SetException(Exception exception) {
        _task.InternalSetException(exception);
    }
}
