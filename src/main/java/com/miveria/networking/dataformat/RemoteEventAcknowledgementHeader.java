/*
 * A Serializable holding a single event id, written and read as one 4-byte int, which is why SIZE
 * is 4. The default constructor sets the id to 0 before Deserialize fills it in.
 */
package com.miveria.networking.dataformat;

import com.miveria.serialization.Deserializer;
import com.miveria.serialization.Serializable;
import com.miveria.serialization.Serializer;

public class RemoteEventAcknowledgementHeader implements Serializable 
{
	public static final int SIZE = 4;
	
	public int EventId;
	
	public RemoteEventAcknowledgementHeader() {
		EventId = 0;
	}
	
	public RemoteEventAcknowledgementHeader(int eventId) {
		EventId = eventId; 
	}

	@Override
	public void Serialize(Serializer serializer) {
		serializer.WriteInt(EventId);
	}

	@Override
	public void Deserialize(Deserializer deserializer) {
		EventId = deserializer.ReadInt();
	}
}
