/*
 * Four-byte header that follows the packet header in an invocation response. It carries only the
 * invocation id of the request it answers, written and read as one int.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Deserializer;
import com.miveria.serialization.Serializable;
import com.miveria.serialization.Serializer;

public class InvocationResponseHeader implements Serializable
{
    public static final int SIZE = 4;

    public int InvocationId;

    public InvocationResponseHeader()
    {
        this.InvocationId = 0;
    }

    public InvocationResponseHeader(int invocationId)
    {
        this.InvocationId = invocationId;
    }

    @Override
    public void Serialize(Serializer serializer)
    {
        serializer.WriteInt(this.InvocationId);
    }

    @Override
    public void Deserialize(Deserializer deserializer)
    {
        this.InvocationId = deserializer.ReadInt();
    }

}
