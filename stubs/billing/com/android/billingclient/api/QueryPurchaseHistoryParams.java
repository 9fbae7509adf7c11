// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams
{
    String productType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final QueryPurchaseHistoryParams mParams = new QueryPurchaseHistoryParams();

        public Builder setProductType(String productType)
        {
            mParams.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build()
        {
            return mParams;
        }
    }
}
