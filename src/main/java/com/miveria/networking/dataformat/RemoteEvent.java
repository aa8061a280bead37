/*
 * Codes carried in RemoteEventHeader.EventType, with NONE as the default. The type is serialized
 * as one byte, so values above 127 would read back negative.
 */
package com.miveria.networking.dataformat;

public class RemoteEvent 
{
	public static final int NONE = 0;

	public static final int HELLO = 1;
	public static final int OFFER = 2;
	public static final int CANDIDATE = 3;
	public static final int CALL_REQUEST = 4;
	public static final int CALL_ANSWER = 5;
	public static final int CALL_END = 6;

	public static final int SUBSCRIPTION_FOUND = 7;
	public static final int CALL_REACHED = 8;
    public static final int CUSTOMNOTIFICATION = 9;
    public static final int CHANGE_NUMBER = 10;
    public static final int MESSAGE = 11;
}
