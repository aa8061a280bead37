package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Acknowledges an offer event with the local answer description.
 */
public class CallAnswerEventAcknowledgement {
    @SerializedName("AnswerDescription")
    private String _answerDescription;

    /**
     * The local answer description is sent as text under AnswerDescription.
     */
    public CallAnswerEventAcknowledgement(String answerDescription) {
        _answerDescription = answerDescription;
    }
}
