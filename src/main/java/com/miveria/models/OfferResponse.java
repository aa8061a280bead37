package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an offer, carrying the remote answer description.
 */
public class OfferResponse {
    @SerializedName("AnswerDescription")
    private String _answerDescription;

    /**
     * Null when the reply holds no AnswerDescription.
     */
    public String getAnswerDescription() {
        return _answerDescription;
    }
}
