/*
 * Objects that write and read their own fields; both methods must use the same field order.
 */
package com.miveria.serialization;

public interface Serializable 
{
	void Serialize(Serializer serializer);
	void Deserialize(Deserializer deserializer);
}
