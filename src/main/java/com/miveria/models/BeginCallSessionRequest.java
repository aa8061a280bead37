package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server for a new call session with the given number.
 */
public class BeginCallSessionRequest {
    /**
     * Serialized under the JSON key CalleeNumber; renaming the field does not change the wire
     * format.
     */
    @SerializedName("CalleeNumber")
    private String _calleeNumber;

    public BeginCallSessionRequest(String calleeNumber) {
        _calleeNumber = calleeNumber;
    }
}
