// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** The record of one purchase ever made, consumed or not. */
public class PurchaseHistoryRecord
{
    final String productType;
    private final String mPurchaseToken;
    private final List<String> mProducts;

    PurchaseHistoryRecord(String purchaseToken, String productId, String productType)
    {
        mPurchaseToken = purchaseToken;
        mProducts = Collections.singletonList(productId);
        this.productType = productType;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public List<String> getProducts()
    {
        return mProducts;
    }
}
