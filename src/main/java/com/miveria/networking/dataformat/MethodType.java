/*
 * Int codes naming the remote method of an invocation request. PacketBuilder defaults to NONE, and
 * InvocationRequestHeader sends the code as one byte, so codes must fit in 8 bits.
 */
package com.miveria.networking.dataformat;

public class MethodType
{
    public static final int NONE = 0;
    public static final int HELLO = 1;
    public static final int OFFER = 2;
    public static final int ANSWER = 3;
    public static final int CANDIDATE = 4;
    public static final int CALL_REQUEST = 5;
    public static final int CALL_ACCEPT = 6;
    public static final int CALL_DENY = 7;
    public static final int CALL_END = 8;
    public static final int CALL_FAIL = 9;
    public static final int ERROR = 10;
}
