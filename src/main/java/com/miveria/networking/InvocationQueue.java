/*
 * Pairs each outgoing call with a completion source keyed by an increasing integer id, so a later
 * reply can settle the matching pending task. Add registers the source and wraps it in a
 * SocketInvocation. Complete, Cancel and Fail each remove the entry before acting, so only the
 * first of them for an id has any effect, and unknown or repeated ids are ignored.
 */
package com.miveria.networking;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InvocationQueue {
    private final Object _syncRoot = new Object();
    private ConcurrentHashMap<Integer, SocketInvocationTaskCompletionSource> _invocations;
    private AtomicInteger _nextInvocationId;
    private SocketContext _socketContext;

    public InvocationQueue(SocketContext socketContext) {
        _socketContext = socketContext;
        _nextInvocationId = new AtomicInteger();
        _invocations = new ConcurrentHashMap<>();
    }

    public SocketInvocation Add() {
        // getAndIncrement hands out 0, 1, 2… without repeats across threads; past
        // Integer.MAX_VALUE it wraps to negative values.
        int invocationId = _nextInvocationId.getAndIncrement();
        SocketInvocationTaskCompletionSource tcs = new SocketInvocationTaskCompletionSource(invocationId);
        _invocations.put(invocationId, tcs);
        return new SocketInvocation(tcs);
    }

    public void CompleteInvocation(int invocationId, Object[] returnValue) {
        SocketInvocationTaskCompletionSource tcs = _invocations.remove(invocationId);
        if (tcs != null) {
            tcs.SetResult(returnValue);
        }
    }

    public void CancelInvocation(int invocationId) {
        SocketInvocationTaskCompletionSource tcs = _invocations.remove(invocationId);
        if (tcs != null) {
            tcs.SetCanceled();
        }
    }

    public void FailInvocation(int invocationId, Exception exception) {
        SocketInvocationTaskCompletionSource tcs = _invocations.remove(invocationId);
        if (tcs != null) {
            tcs.SetException(exception);
        }
    }
}
