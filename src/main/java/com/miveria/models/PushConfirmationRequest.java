/*
 * Carries a UUID and an arbitrary payload object, which Gson writes under the JSON keys "Id" and
 * "Payload"; the payload's JSON shape is whatever Gson produces for the object passed in.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class PushConfirmationRequest {
    @SerializedName("Id")
    private UUID _id;

    public UUID getId() {
        return _id;
    }

    public void setId(UUID _id) {
        this._id = _id;
    }

    @SerializedName("Payload")
    private Object _payload;

    public Object getPayload() {
        return _payload;
    }

    public void setPayload(Object _payload) {
        this._payload = _payload;
    }

    public PushConfirmationRequest(UUID _id, Object _payload) {
        this._id = _id;
        this._payload = _payload;
    }
}
