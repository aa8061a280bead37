package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * The callee's answer forwarded to the caller as remote event 5.
 */
public class CallAnswerEvent {
    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    /**
     * Gson leaves this at 0 when the AnswerType key is absent.
     */
    @SerializedName("AnswerType")
    private int _answerType;

    public UUID getCallSessionId() {
        return _callSessionId;
    }

    public int getAnswerType() {
        return _answerType;
    }
}
