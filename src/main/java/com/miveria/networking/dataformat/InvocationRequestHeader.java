/*
 * Five-byte header that follows the packet header in an invocation request. It holds a 4-byte
 * invocation id and then a 1-byte method type, in that order on the wire, even though the
 * constructor takes the method first.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Deserializer;
import com.miveria.serialization.Serializable;
import com.miveria.serialization.Serializer;

public class InvocationRequestHeader implements Serializable
{
    public static final int SIZE = 5;

    public int MethodType;
    public int InvocationId;

    public InvocationRequestHeader()
    {
        this.MethodType = 0;
        this.InvocationId = 0;
    }

    public InvocationRequestHeader(int methodType, int invocationId)
    {
        this.MethodType = methodType;
        this.InvocationId = invocationId;
    }

    @Override
    public void Serialize(Serializer serializer)
    {
        // The cast keeps only the low 8 bits of MethodType.
        serializer.WriteInt(this.InvocationId);
        serializer.WriteByte((byte)this.MethodType);
    }

    @Override
    public void Deserialize(Deserializer deserializer)
    {
        this.InvocationId = deserializer.ReadInt();
        this.MethodType = deserializer.ReadByte();
    }
}
