package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Asks about (or for) a chosen secure call number.
 */
public class PrivateNumberRequest {
    @SerializedName("Number")
    private String _number;

    /**
     * The number is sent as given; formatting is not removed here.
     */
    public PrivateNumberRequest(String number) {
        _number = number;
    }
}
