// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class ConsumeParams
{
    String purchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken)
        {
            mParams.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build()
        {
            return mParams;
        }
    }
}
