// Stand-in for Play Billing: the products found in the catalogue and those not.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;
    private final List<UnfetchedProduct> unfetched;

    QueryProductDetailsResult(List<ProductDetails> productDetails, List<UnfetchedProduct> unfetched) {
        this.productDetails = productDetails;
        this.unfetched = unfetched;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetails;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetched;
    }
}
