/*
 * Request body that pairs the local offer description with its session id; Gson writes both under
 * their annotated names, and there are no getters.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Sends the local offer description of a call session.
 */
public class OfferRequest {
    @SerializedName("OfferDescription")
    private String _offerDescription;

    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    public OfferRequest(String offerDescription, UUID callSessionId) {
        _offerDescription = offerDescription;
        _callSessionId = callSessionId;
    }
}
