// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams
{
    List<Product> productList;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList)
        {
            mParams.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build()
        {
            // An empty or mixed-type product list passes here, where Play Billing throws.
            return mParams;
        }
    }

    public static class Product
    {
        String productId;
        String productType;

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId)
            {
                mProduct.productId = productId;
                return this;
            }

            public Builder setProductType(String productType)
            {
                mProduct.productType = productType;
                return this;
            }

            public Product build()
            {
                // A missing id or type passes here, where Play Billing throws
                // IllegalArgumentException.
                return mProduct;
            }
        }
    }
}
