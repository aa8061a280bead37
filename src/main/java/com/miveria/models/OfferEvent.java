/*
 * Read-only event that Gson fills from the payload's named fields; Gson leaves a field null when
 * the payload lacks its name.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A remote offer description, received as remote event 2.
 */
public class OfferEvent {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("OfferDescription")
    private String _offerDescription;

    public UUID getCallSessionId() {
        return _callSessionId;
    }

    public String getOfferDescription() {
        return _offerDescription;
    }
}
