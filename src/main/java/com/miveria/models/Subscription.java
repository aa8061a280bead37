/*
 * Purchase record with no setters, whose fields Gson writes under ProductId, TransactionId and
 * PurchaseDate.
 */
package com.miveria.models;

import com.google.gson.annotations.SerializedName;

public class Subscription {

    @SerializedName("ProductId")
    private String _productId;

    @SerializedName("TransactionId")
    private String _transactionId;

    @SerializedName("PurchaseDate")
    private long _purchaseDate;

    public Subscription(String productId, String transactionId, long purchaseDate) {
        _productId = productId;
        _transactionId = transactionId;
        // Integer division truncates, so 1999 becomes 1 and a millisecond timestamp is kept as
        // whole seconds.
        _purchaseDate = purchaseDate / 1000L;
    }
}
