package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A remote ICE candidate (as JSON text), received as remote event 3.
 */
public class CandidateEvent {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("CandidateDescription")
    private String _candidateDescription;

    public UUID getCallSessionId() {
        return _callSessionId;
    }

    /**
     * The candidate as JSON text, still to be parsed; it is not decoded here.
     */
    public String getCandidateDescription() {
        return _candidateDescription;
    }
}
