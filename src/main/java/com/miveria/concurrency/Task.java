/*
 * Holds the outcome of an asynchronous operation that completes once, with a result, a
 * cancellation or an exception, through package-private methods that TaskCompletionSource calls.
 * Callers either block in Wait or register continuations with ContinueWith. Completion stores the
 * outcome and wakes waiters under _syncRoot, then starts each registered continuation in its own
 * AsyncTask. A watcher posted to the TaskWatchdog looper logs continuations that run past 50 ms,
 * 300 ms or 1 s. A continuation added after completion runs at once on the adding thread.
 */
package com.miveria.concurrency;

import android.os.AsyncTask;
import android.os.Handler;

import com.miveria.common.Log;
import com.miveria.core.closure.Action0;

import java.util.ArrayList;

public class Task<T> {
    private final Object _syncRoot = new Object();
    private volatile boolean _isCompleted = false;
    private volatile boolean _isCanceled = false;
    private volatile boolean _isFaulted = false;
    /**
     * _result and _exception are not volatile; they are written before the volatile _isCompleted,
     * which publishes them to readers that check a flag first.
     */
    private T _result;
    private Exception _exception = null;
    /**
     * Filled only before completion; once _isCompleted is true nothing more is added, so
     * InvokeContinuations iterates it without the lock.
     */
    private ArrayList<Action0<Task<T>>> _continuations = new ArrayList<Action0<Task<T>>>();

    /**
     * Package-private, so tasks come from TaskCompletionSource, which holds the only way to
     * complete them.
     */
    Task() {

    }

    public Task<T> ContinueWith(final Action0<Task<T>> continuation) {
        boolean isCompleted;

        // The check and the add run under the completion lock, so no continuation is added after
        // the continuations have been handed out.
        synchronized (_syncRoot) {
            isCompleted = _isCompleted;
            if (!isCompleted) {
                _continuations.add(continuation);
            }
        }

        if (isCompleted) {
            // Runs synchronously on the calling thread rather than in an AsyncTask, so the
            // slow-continuation watcher does not time it.
            continuation.invoke(this);
        }

        return this;
    }

    public T Wait() {
        if (!_isCompleted) {
            // Woken by the completion itself, not by a continuation, so a continuation may wait
            // for another task without blocking the one that completes it.
            synchronized (_syncRoot) {
                while (!_isCompleted) {
                    try {
                        _syncRoot.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return _result;
    }

    public T Wait(long milliseconds) {
        if (!_isCompleted) {
            // The deadline is wall-clock time, and each wake-up recomputes what is left. Example:
            // with a 500 ms timeout, a wake-up after 200 ms on an incomplete task waits again for
            // about 300 ms.
            long deadline = System.currentTimeMillis() + milliseconds;

            synchronized (_syncRoot) {
                long timeLeft;
                while (!_isCompleted && (timeLeft = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        _syncRoot.wait(timeLeft);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // Returns null after a timeout, and also for a canceled or faulted task, so callers use
        // IsCompleted, IsCanceled and IsFaulted to tell the cases apart.
        return _result;
    }

    public boolean IsCompleted() {
        return _isCompleted;
    }

    public boolean IsCanceled() {
        return _isCanceled;
    }

    public boolean IsFaulted() {
        return _isFaulted;
    }

    /**
     * Null until the task completes with a result; it stays null for canceled or faulted tasks.
     */
    public T Result() {
        return _result;
    }

    public Exception Exception() {
        return _exception;
    }

    /**
     * The double-checked flag lets only the first of several competing completions succeed. Later
     * calls return false and change nothing. The result and the exception are stored before the
     * flags, so a reader that sees a flag also sees them.
     */
    private boolean InternalTryComplete(T result, boolean canceled, Exception exception) {
        boolean success = false;

        if (!_isCompleted) {
            synchronized (_syncRoot) {
                if (!_isCompleted) {
                    success = true;
                    _result = result;
                    _exception = exception;
                    _isCanceled = canceled;
                    _isFaulted = exception != null;
                    _isCompleted = true;
                    _syncRoot.notifyAll();
                }
            }
        }

        return success;
    }

    private class ContinuationExecutionTask extends AsyncTask<Object, Void, Void> {
        /**
         * The limits are in nanoseconds to match System.nanoTime: 1e9 is 1 s, 0.300e9 is 300 ms
         * and 0.050e9 is 50 ms.
         */
        private static final long ContinuationCompletionTimeLimitLong = (long) 1e9;
        private static final long ContinuationCompletionTimeLimitModerate = (long) 0.300e9;
        private static final long ContinuationCompletionTimeLimitShort = (long) 0.050e9;

        public ContinuationExecutionTask() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Set after the continuation returns; the watcher loop polls it to know when to stop.
            final AutoResetEvent completeEvent = new AutoResetEvent(false);
            // The casts match the argument order that InvokeContinuations passes to execute: the
            // task first, then the continuation.
            Task<T> task = (Task<T>) params[0];
            Action0<Task<T>> continuation = (Action0<Task<T>>) params[1];

            // Watches the running continuation on a separate looper and reports slow ones
            new Handler(TaskWatchdog.GetLooper()).post(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               int reportLevel = 0;
                                                               long startTime = System.nanoTime();

                                                               // Polls without sleeping until the continuation ends
                                                               // or the 1 s message is logged. reportLevel lets
                                                               // each message log at most once, and the checks go
                                                               // from the longest limit down. Example: first seen
                                                               // at 400 ms with level 0, the 300 ms message logs,
                                                               // the level becomes 2, and continue skips the 50 ms
                                                               // check, so that message never logs.
                                                               while (!completeEvent.isSignalled()) {
                                                                   long timeSpent = System.nanoTime() - startTime;

                                                                   if (timeSpent > ContinuationCompletionTimeLimitLong) {
                                                                       Log.Error("A task continuation has spent too much time. This can be an indication of a possible dead-lock.");
                                                                       break;
                                                                   }

                                                                   if (timeSpent > ContinuationCompletionTimeLimitModerate &&
                                                                           reportLevel < 2) {
                                                                       Log.Error("A task continuation has spent more than 300 milliseconds. This can adversely affect the operation of other asynchronous Task. Consider to implement continuation logic in a separate thread.");
                                                                       reportLevel = 2;
                                                                       continue;
                                                                   }

                                                                   if (timeSpent > ContinuationCompletionTimeLimitShort &&
                                                                           reportLevel < 1) {
                                                                       Log.Error("A task continuation has spent more than 50 milliseconds. Consider to implement continuation logic in a separate thread.");
                                                                       reportLevel = 1;
                                                                   }
                                                               }
                                                           }
                                                       }
            );

            // Runs on the AsyncTask background thread. If invoke throws, Set is not reached and
            // the watcher keeps polling until its 1 s message.
            continuation.invoke(task);
            completeEvent.Set();

            return null;
        }

        @Override
        protected  void onPostExecute(Void result) {
        }
    }

    private void InvokeContinuations() {
        for (Action0<Task<T>> continuation : _continuations) {
            // Each continuation gets its own AsyncTask, with this task and the continuation as its
            // two parameters.
            new ContinuationExecutionTask().execute(this, continuation);
        }
    }

    void InternalSetResult(T result) {
        // Only the first of InternalSetResult, InternalSetCanceled and InternalSetException
        // completes the task and starts the continuations; later calls do nothing.
        if (InternalTryComplete(result, false, null)) {
            InvokeContinuations();
        }
    }

    void InternalSetCanceled() {
        if (InternalTryComplete(null, true, null)) {
            InvokeContinuations();
        }
    }

    void InternalSetException(Exception exception) {
        if (InternalTryComplete(null, false, exception)) {
            InvokeContinuations();
        }
    }
}
