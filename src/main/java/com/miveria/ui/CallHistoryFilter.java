package com.miveria.ui;

/**
 * Hard coded filters for the call history UI activity, managing the data set presented.
 */
public class CallHistoryFilter {

    public static final int NONE = 0x00;

    public static final int MISSED = 0x01;
    public static final int OUTGOING = 0x02;
    /**
     * This is the bitwise OR of MISSED and OUTGOING, so the value overlaps both flags rather than
     * being a separate bit.
     */
    public static final int INCOMING = OUTGOING | MISSED;
}
