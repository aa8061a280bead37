package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a chosen number can be had: 1 available, 0 and 2 errors, 3 to 5 a longer subscription
 * is needed.
 */
public class PrivateNumberResponse {
    @SerializedName("Result")
    private int _result;

    public PrivateNumberResponse(int result) {
        _result = result;
    }

    /**
     * 1 is the only available result; 0 also comes from a missing key.
     */
    public int getResult() {
        return _result;
    }
}
