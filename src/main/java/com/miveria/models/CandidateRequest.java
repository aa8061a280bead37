package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Sends one local ICE candidate (as JSON text) to the other side of a call session.
 */
public class CandidateRequest {
    @SerializedName("CandidateDescription")
    private String _candidateDescription;

    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("RemoteNumber")
    private String _remoteNumber;

    /**
     * remoteNumber names the other side; the candidate is sent as unparsed JSON text under
     * CandidateDescription.
     */
    public CandidateRequest(String candidateDescription, UUID callSessionId, String remoteNumber) {
        _candidateDescription = candidateDescription;
        _callSessionId = callSessionId;
        _remoteNumber = remoteNumber;
    }
}
