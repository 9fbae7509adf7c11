// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class QueryPurchasesParams
{
    String productType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final QueryPurchasesParams mParams = new QueryPurchasesParams();

        public Builder setProductType(String productType)
        {
            mParams.productType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            return mParams;
        }
    }
}
