package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Login reply; the result codes are those of networking.dataformat.LoginResult.
 */
public class LoginResponse {
    @SerializedName("Result")
    private int _result;

    /**
     * Compare against networking.dataformat.LoginResult; 0 also results from a missing key.
     */
    public int getResult() {
        return _result;
    }
}
