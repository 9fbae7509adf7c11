// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class ProductDetails
{
    private final String mProductId;
    private final String mProductType;

    ProductDetails(String productId, String productType)
    {
        mProductId = productId;
        mProductType = productType;
    }

    public String getProductId()
    {
        return mProductId;
    }

    public String getProductType()
    {
        return mProductType;
    }
}
