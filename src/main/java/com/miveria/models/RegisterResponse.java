/*
 * Holds two strings that Gson fills from or writes to the JSON keys "SecureCallNumber" and
 * "AccessToken"; each has a plain getter and setter and no validation.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {
    @SerializedName("SecureCallNumber")
    private String _secureCallNumber;
    public String getSecureCallNumber() {
        return _secureCallNumber;
    }
    public void setSecureCallNumber(String _secureCallNumber) {
        this._secureCallNumber = _secureCallNumber;
    }

    @SerializedName("AccessToken")
    private String _accessToken;
    public String getAccessToken() {
        return _accessToken;
    }
    public void setAccessToken(String _accessToken) {
        this._accessToken = _accessToken;
    }
}
