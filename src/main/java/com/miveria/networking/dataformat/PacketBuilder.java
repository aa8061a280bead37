package com.miveria.networking.dataformat;

import com.miveria.serialization.Serializer;

/**
 * Builds the full byte form of a packet at creation time: packet header, type-specific header,
 * then the optional payload.
 */
public class PacketBuilder
{
    private int _packetType;
    private int _methodType;
    private int _eventType;
    private int _sequenceId;
    private byte[] _payload;
    private byte[] _completeData;

    private PacketBuilder(int packetType, int sequenceId, byte[] payload)
    {
        _packetType = packetType;
        _methodType = MethodType.NONE;
        _eventType = 0;
        _sequenceId = sequenceId;
        _payload = payload;
        _completeData = null;
    }

    // Packet types: 1 = invocation request, 2 = invocation response, 3 = remote event, 4 = remote event acknowledgement
    public static PacketBuilder CreateInvocationRequest(int methodType, int invocationId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(1, invocationId, payload);
        result._methodType = methodType;
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateInvocationResponse(int invocationId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(2, invocationId, payload);
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateRemoteEvent(int eventType, int eventId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(3, eventId, payload);
        result._eventType = eventType;
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateRemoteEventAcknowledgement(int eventId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(4, eventId, payload);
        result.ComposeData();

        return result;
    }

    public byte[] GetCompleteData()
    {
        return _completeData;
    }

    private void ComposeData()
    {
        Serializer serializer = new Serializer();
        PacketHeader header = new PacketHeader();

        header.Signature = PacketHeader.PACKET_SIGNATURE;
        // Length covers the whole packet: 14 header bytes, the sub-header and the payload. A type
        // 1 request with a 20-byte payload gives 14 + 5 + 20 = 39.
        header.Length = PacketHeader.SIZE;
        header.Version = PacketHeader.PACKET_VERSION;
        header.Type = _packetType;

        if (_payload != null)
            header.Length += _payload.length;

        switch (_packetType)
        {
            case 1:
            {
                header.Length += InvocationRequestHeader.SIZE;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new InvocationRequestHeader(_methodType, _sequenceId));

                break;
            }
            case 2:
            {
                header.Length += InvocationResponseHeader.SIZE;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new InvocationResponseHeader(_sequenceId));

                break;
            }
            case 3:
            {
                // 5 and 4 are the sizes of the remote event and acknowledgement headers, written
                // as numbers here instead of SIZE constants.
                header.Length += 5;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new RemoteEventHeader(_eventType, _sequenceId));

                break;
            }
            case 4:
            {
                header.Length += 4;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new RemoteEventAcknowledgementHeader(_sequenceId));

                break;
            }
        }

        if (_payload != null)
            serializer.WriteByteArray(_payload);

        _completeData = serializer.ToByteArray();
    }
}
