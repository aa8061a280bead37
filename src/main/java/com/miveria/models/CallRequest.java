package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Rings the callee of a session begun before.
 */
public class CallRequest {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    /**
     * The id of the session begun before, as returned in BeginCallSessionResponse.
     */
    public CallRequest(UUID callSessionId) {
        _callSessionId = callSessionId;
    }
}
