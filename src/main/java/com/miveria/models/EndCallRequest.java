/*
 * Request body holding only the session id, which Gson writes as CallSessionId.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Ends a call session.
 */
public class EndCallRequest {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    public EndCallRequest(UUID callSessionId) {
        _callSessionId = callSessionId;
    }
}
