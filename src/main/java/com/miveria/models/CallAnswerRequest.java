/*
 * Request body holding the callee's answer type, the session id being answered and a payload
 * string, each written by Gson under the name in its annotation.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * The callee accepts (1) or declines (2) a call session.
 */
public class CallAnswerRequest {
    @SerializedName("AnswerType")
    private int _answerType;

    @SerializedName("CallSessionId")
    private UUID _callSessionId;

    @SerializedName("Payload")
    private String _payload;

    public CallAnswerRequest(int answerType, UUID callSessionId, String payload) {
        _answerType = answerType;
        _callSessionId = callSessionId;
        _payload = payload;
    }
}
