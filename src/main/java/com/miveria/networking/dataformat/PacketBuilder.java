/*
 * Builds the complete bytes of one outgoing packet: the common PacketHeader, then a header chosen
 * by packet type, then the payload if there is one. Each static factory sets the fields its type
 * needs and calls ComposeData once, so GetCompleteData returns the finished bytes. The same
 * sequence id slot carries the invocation id for requests and responses, and the event id for
 * events and acknowledgements.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Serializer;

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
        _eventType = RemoteEvent.NONE;
        _sequenceId = sequenceId;
        _payload = payload;
        _completeData = null;
    }

    public static PacketBuilder CreateInvocationRequest(int methodType, int invocationId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(PacketType.INVOCATION_REQUEST, invocationId, payload);
        result._methodType = methodType;
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateInvocationResponse(int invocationId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(PacketType.INVOCATION_RESPONSE, invocationId, payload);
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateRemoteEvent(int eventType, int eventId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(PacketType.REMOTE_EVENT, eventId, payload);
        result._eventType = eventType;
        result.ComposeData();

        return result;
    }

    public static PacketBuilder CreateRemoteEventAcknowledgement(int eventId, byte[] payload)
    {
        PacketBuilder result = new PacketBuilder(PacketType.REMOTE_EVENT_ACKNOWLEDGEMENT, eventId, payload);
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
        // Length counts the whole packet including this header; for example, a request with a
        // 20-byte payload gets 14 + 20 + 5 = 39.
        header.Length = PacketHeader.SIZE;
        header.Version = PacketHeader.PACKET_VERSION;
        header.Type = _packetType;

        // A null payload adds nothing to Length and is not written, so the packet ends after the
        // type header.
        if (_payload != null)
            header.Length += _payload.length;

        // Each case adds its header size to Length before the common header is serialized, so the
        // written Length is already final.
        switch (_packetType)
        {
            case PacketType.INVOCATION_REQUEST:
            {
                header.Length += InvocationRequestHeader.SIZE;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new InvocationRequestHeader(_methodType, _sequenceId));

                break;
            }
            case PacketType.INVOCATION_RESPONSE:
            {
                header.Length += InvocationResponseHeader.SIZE;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new InvocationResponseHeader(_sequenceId));

                break;
            }
            case PacketType.REMOTE_EVENT:
            {
                header.Length += RemoteEventHeader.SIZE;

                serializer.WriteSerializable(header);
                serializer.WriteSerializable(new RemoteEventHeader(_eventType, _sequenceId));

                break;
            }
            case PacketType.REMOTE_EVENT_ACKNOWLEDGEMENT:
            {
                header.Length += RemoteEventAcknowledgementHeader.SIZE;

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
