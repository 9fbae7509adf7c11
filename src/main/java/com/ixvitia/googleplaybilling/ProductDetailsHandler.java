package com.ixvitia.googleplaybilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

/// Receives the outcome of fetching product details
public interface ProductDetailsHandler
{
    void onFailed(BillingResult failure);
    void onRetrieved(ProductDetails[] products);
}
