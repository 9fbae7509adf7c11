// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            mParams.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setIsOfferPersonalized(boolean isOfferPersonalized)
        {
            // The store shows no price, so there is nothing to disclose.
            return this;
        }

        public BillingFlowParams build()
        {
            return mParams;
        }
    }

    public static class ProductDetailsParams
    {
        ProductDetails productDetails;

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private final ProductDetailsParams mParams = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails)
            {
                mParams.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken)
            {
                // The store has no offers: each product has one price.
                return this;
            }

            public ProductDetailsParams build()
            {
                return mParams;
            }
        }
    }
}
