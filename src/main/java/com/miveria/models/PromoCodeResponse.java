package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the promo code was accepted.
 */
public class PromoCodeResponse {
    @SerializedName("Success")
    private boolean _success;

    /**
     * False when the Success key is absent.
     */
    public boolean isSuccess() {
        return _success;
    }
}
