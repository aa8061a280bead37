package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the client was moved to the chosen number.
 */
public class GetPrivateNumberResponse {
    @SerializedName("Success")
    private boolean _success;

    /**
     * Also false when the Success key is absent, Gson's default for booleans.
     */
    public boolean isSuccess() {
        return _success;
    }
}
