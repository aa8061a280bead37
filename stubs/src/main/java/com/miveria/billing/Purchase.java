// Stand-in for Purchase of the Play in-app billing helper (a billing service): a paid purchase of
// one product.
package com.miveria.billing;

public class Purchase {
    private final String _sku;
    private final String _orderId;
    private final long _purchaseTime;

    Purchase(String sku, String orderId, long purchaseTime) {
        _sku = sku;
        _orderId = orderId;
        _purchaseTime = purchaseTime;
    }

    public String getSku() {
        return _sku;
    }

    public String getOrderId() {
        return _orderId;
    }

    public long getPurchaseTime() {
        return _purchaseTime;
    }
}
