package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * The other side ended the call session, received as remote event 6 or as a push.
 */
public class EndCallEvent {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("Reason")
    private int _reason;

    public UUID getCallSessionId() {
        return _callSessionId;
    }

    /**
     * Reason code as sent by the service; 0 when the key is absent.
     */
    public int getReason() {
        return _reason;
    }
}
