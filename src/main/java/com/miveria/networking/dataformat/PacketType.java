/*
 * Integer codes for packet types; PacketParser dispatches only INVOCATION_RESPONSE and
 * REMOTE_EVENT.
 */
package com.miveria.networking.dataformat;

public class PacketType {

	public final static int UNDEFINED = 					0;
	public final static int INVOCATION_REQUEST = 			1;
	public final static int INVOCATION_RESPONSE = 			2;
	public final static int REMOTE_EVENT = 					3;
	public final static int REMOTE_EVENT_ACKNOWLEDGEMENT = 	4;
	
}
