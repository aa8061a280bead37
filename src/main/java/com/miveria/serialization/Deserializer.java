/*
 * Reads values back from an InputStream in the layout Serializer writes: single bytes and
 * little-endian 4- and 8-byte integers. The static ReadSerializable overloads create an object and
 * let its Deserialize pull its fields through a new Deserializer. IOExceptions are printed, not
 * thrown, so short or failing input gives zeros or short arrays.
 */
package com.miveria.serialization;

import com.miveria.common.ByteArrayHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Deserializer 
{
	private InputStream _inputStream;
	
	public Deserializer(InputStream inputStream) {
		_inputStream = inputStream;
	}
	
	/**
	 * Returns 0 at end of stream or on an IOException, the same value as a real zero byte.
	 */
	public byte ReadByte() {
		byte r = 0;
		try {
			int b = _inputStream.read();
			if (b >= 0) {
				r = (byte)b;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Bytes 01 00 00 00 read as 1; if fewer than four bytes are left, the result is 0.
	 */
	public int ReadInt() 
	{
		int r = 0;
		byte[] b = ReadByteArray(4);
		
		if (b.length == 4) {
			ByteBuffer buffer = ByteBuffer.wrap(b);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			r = buffer.getInt();
		}
		
		return r;
	}
	
	public long ReadLong()
	{
		long r = 0;
		byte[] b = ReadByteArray(8);

		if (b.length == 8) {
			ByteBuffer buffer = ByteBuffer.wrap(b);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			r = buffer.getLong();
		}

		return r;
	}
	
	/**
	 * Returns at most count bytes, fewer if the stream ends early. The result is empty when count
	 * is zero or negative or nothing could be read.
	 */
	public byte[] ReadByteArray(int count)
	{
		byte[] r = null;
		int readCount = 0;
		if (count > 0) {
			byte[] b = new byte[count];
			try {
				// A stream may deliver fewer bytes per read than asked for, so read until the
				// count is reached or the stream ends
				int chunkCount;
				while (readCount < count && (chunkCount = _inputStream.read(b, readCount, count - readCount)) > 0) {
					readCount += chunkCount;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (readCount > 0) {
				byte[] trimmedContent = new byte[readCount];
				ByteArrayHelper.CopyArray(trimmedContent, 0, b, 0, readCount);
				r = trimmedContent;
			}
		}
		
		if (r == null) {
			// Always return an empty array along with possible errors:
			r = new byte[0];
		}
		
		return r;
	}
	
	public void ReadSerializable(Serializable serializable) {
		if (serializable != null) {
			serializable.Deserialize(this);
		}
	}
	
	/**
	 * getConstructor finds only public constructors, so the type needs a public no-argument one.
	 * Any failure is printed and gives null, and ReadSerializable then returns null too.
	 */
	private static <T extends Serializable> T CreateObject(Class<T> serializableType) {
		try {
			return serializableType.getConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static <T extends Serializable> T ReadSerializable(Class<T> serializableType, byte[] bytes)
	{
		return ReadSerializable(serializableType, new ByteArrayInputStream(bytes));
	}

	
	public static <T extends Serializable> T ReadSerializable(Class<T> serializableType, InputStream inputStream)
	{
		T returnObject = CreateObject(serializableType);
		if (returnObject != null) {
			returnObject.Deserialize(new Deserializer(inputStream));
		}
		return returnObject;
	}
}
