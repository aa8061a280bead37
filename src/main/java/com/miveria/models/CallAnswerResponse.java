package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a call answer; 1 means accepted.
 */
public class CallAnswerResponse {
    @SerializedName("Result")
    private int _result;

    /**
     * Any value other than 1, including 0 from an absent Result, means not accepted.
     */
    public int getResult() {
        return _result;
    }
}
