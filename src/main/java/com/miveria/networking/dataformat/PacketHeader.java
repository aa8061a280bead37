/*
 * Fixed 14-byte header that starts every packet: an 8-byte signature, a 4-byte total length, then
 * one byte each for version and packet type (8 + 4 + 1 + 1 = 14). Version and Type keep only their
 * low 8 bits when written.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Deserializer;
import com.miveria.serialization.Serializable;
import com.miveria.serialization.Serializer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketHeader implements Serializable
{
    public static final int SIZE = 14;

    public static final long PACKET_SIGNATURE = 2397412902798971681L;
    public static int PACKET_VERSION = 1;

    public long Signature;
    /**
     * Total packet length including these 14 bytes, as summed by PacketBuilder.
     */
    public int Length;
    public int Version;
    public int Type;

    public PacketHeader() {

    }

    /**
     * Checks only the first 8 bytes, read in little-endian order, against PACKET_SIGNATURE; arrays
     * shorter than 8 bytes fail.
     */
    public static boolean VerifySignature(byte[] data)
    {
        if (data.length >= 8)
        {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            long receivedSignature = buffer.getLong();

            return (receivedSignature == PACKET_SIGNATURE);
        }

        return false;
    }

    @Override
    public void Serialize(Serializer serializer)
    {
        serializer.WriteLong(this.Signature);
        serializer.WriteInt(this.Length);
        serializer.WriteByte((byte)this.Version);
        serializer.WriteByte((byte)this.Type);
    }

    @Override
    public void Deserialize(Deserializer deserializer)
    {
        this.Signature = deserializer.ReadLong();
        this.Length = deserializer.ReadInt();
        this.Version = deserializer.ReadByte();
        this.Type = deserializer.ReadByte();
    }
}
