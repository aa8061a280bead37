package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Incoming call, sent to the callee as remote event 4 or as a push.
 */
public class CallEvent {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("CallerNumber")
    private String _callerNumber;

    /**
     * Null when CallSessionId is absent from the JSON, since Gson does not fill missing fields.
     */
    public UUID getCallSessionId() {
        return _callSessionId;
    }

    public String getCallerNumber() {
        return _callerNumber;
    }
}
