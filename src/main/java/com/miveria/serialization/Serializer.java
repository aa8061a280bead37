/*
 * Builds a byte array in memory from single bytes and little-endian integers, the layout
 * Deserializer reads back. Serializable objects write their own fields through it, and ToByteArray
 * returns everything written so far.
 */
package com.miveria.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Serializer 
{
	private ByteArrayOutputStream _outputStream;
	
	public Serializer() 
	{
		_outputStream = new ByteArrayOutputStream();
	}
	
	/**
	 * write takes an int but stores only its low eight bits.
	 */
	public void WriteByte(byte value) {
		try {
			_outputStream.write(value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Example: 1 is written as 01 00 00 00, and ReadInt turns those bytes back into 1.
	 */
	public void WriteInt(int value) 
	{
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(value);
		
		byte[] b = buffer.array();
		WriteByteArray(b);
	}
	
	public void WriteLong(long value) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(value);

		byte[] b = buffer.array();
		WriteByteArray(b);
	}
	
	public void WriteByteArray(byte[] b) {
		try {
			_outputStream.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void WriteSerializable(Serializable serializable) 
	{
		if (serializable != null) {
			serializable.Serialize(this);
		}
	} 
	
	public byte[] ToByteArray()
	{
		return _outputStream.toByteArray();
	}
}
