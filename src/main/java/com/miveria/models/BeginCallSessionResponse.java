package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Reply to a begin call session request: 1 success with a session id, 2 unknown number,
 * 3 subscription needed.
 */
public class BeginCallSessionResponse {
    @SerializedName("Result")
    private int _result;

    /**
     * Read from the JSON string form of the id; it is meaningful only when Result is 1.
     */
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    public UUID getCallSessionId() {
        return _callSessionId;
    }

    public int getResult() {
        return _result;
    }
}
