/*
 * Sub-header at the front of a remote event payload: a 4-byte event id followed by a one-byte
 * event type, which gives the five bytes in SIZE.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Deserializer;
import com.miveria.serialization.Serializable;
import com.miveria.serialization.Serializer;

public class RemoteEventHeader implements Serializable 
{
	public static final int SIZE = 5;
	
	public int EventId;
	public int EventType;
	
	public RemoteEventHeader() {
		EventType = RemoteEvent.NONE;
		EventId = 0;
	}
	
	public RemoteEventHeader(int eventType, int eventId) {
		EventType = eventType; 
		EventId = eventId;
	}

	@Override
	public void Serialize(Serializer serializer) {
		serializer.WriteInt(EventId);
		// Only the low byte of the type is written, and ReadByte returns a signed byte, so types
		// above 127 come back negative. Deserialize must read the fields in this same order.
		serializer.WriteByte((byte)EventType);
	}

	@Override
	public void Deserialize(Deserializer deserializer) {
		EventId = deserializer.ReadInt();
		EventType = deserializer.ReadByte();
	}
}
