/*
 * Request body with a single field, which Gson sends as PromoCode.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

/**
 * Sends a promo code.
 */
public class PromoCodeRequest {
    @SerializedName("PromoCode")
    private String _promoCode;

    public PromoCodeRequest(String promoCode) {
        _promoCode = promoCode;
    }
}
