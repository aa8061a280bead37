/*
 * Wraps one boolean flag, which Gson binds to the JSON key "Success" and getSuccess and setSuccess
 * read and change.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class PushConfirmationResponse {
    @SerializedName("Success")
    private boolean _success;

    public boolean getSuccess() {
        return _success;
    }

    public void setSuccess(boolean _success) {
        this._success = _success;
    }

    public PushConfirmationResponse(boolean _success) {
        this._success = _success;
    }
}
