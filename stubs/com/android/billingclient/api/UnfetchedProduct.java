// Stand-in for Play Billing: a product asked for that is not sold as that type.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;
    private final String productType;

    UnfetchedProduct(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "UnfetchedProduct{productId=" + productId + ", productType=" + productType + "}";
    }
}
