package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * A text message from another number, received as a push.
 */
public class MessageEvent {
    @SerializedName("Number")
    private String _number;

    @SerializedName("Message")
    private String _message;

    /**
     * The sender's number as sent; it is not normalised here.
     */
    public String getNumber() {
        return _number;
    }

    public String getMessage() {
        return _message;
    }
}
