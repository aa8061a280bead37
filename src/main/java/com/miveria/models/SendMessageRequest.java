/*
 * Pairs a number with message text, which Gson writes under the JSON keys "Number" and "Message";
 * the constructor stores both as given, without the number unformatting that the storage setters
 * apply.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class SendMessageRequest {
    @SerializedName("Number")
    private String _number;

    public String getNumber() {
        return _number;
    }

    public void setNumber(String _number) {
        this._number = _number;
    }

    @SerializedName("Message")
    private String _message;

    public String getMessage() {
        return _message;
    }

    public void setMessage(String _message) {
        this._message = _message;
    }

    public SendMessageRequest(String _number, String _message) {
        this._number = _number;
        this._message = _message;
    }
}
