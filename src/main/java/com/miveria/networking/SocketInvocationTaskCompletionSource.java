/*
 * Completion source for one call's Object[] result, tagged with the invocation id given at
 * construction, which never changes afterwards.
 */
package com.miveria.networking;

import com.miveria.concurrency.TaskCompletionSource;

public class SocketInvocationTaskCompletionSource extends TaskCompletionSource<Object[]>
{
    private int _invocationId;

    SocketInvocationTaskCompletionSource(int invocationId)
    {
        super();

        _invocationId = invocationId;
    }

    public int InvocationId()
    {
        return _invocationId;
    }
}
