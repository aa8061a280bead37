/*
 * Read-only handle on a pending call that exposes its invocation id and the task that completes
 * with the response values.
 */
package com.miveria.networking;

import com.miveria.concurrency.Task;

public class SocketInvocation
{
    private SocketInvocationTaskCompletionSource _source;

    SocketInvocation(SocketInvocationTaskCompletionSource source)
    {
        _source = source;
    }

    public int InvocationId()
    {
        return _source.InvocationId();
    }

    public Task<Object[]> Task()
    {
        return _source.Task();
    }
}
