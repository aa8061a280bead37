package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * The callee's answer to a call event: 1 reached, 2 busy, 3 rejected.
 */
public class CallEventAcknowledgement {
    @SerializedName("Result")
    private int _result;

    /**
     * result is one of 1 reached, 2 busy or 3 rejected.
     */
    public CallEventAcknowledgement(int result) {
        _result = result;
    }
}
