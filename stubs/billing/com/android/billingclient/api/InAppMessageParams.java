// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class InAppMessageParams
{
    public static final class InAppMessageCategoryId
    {
        public static final int TRANSACTIONAL = 2;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final InAppMessageParams mParams = new InAppMessageParams();

        public Builder addInAppMessageCategoryToShow(int category)
        {
            // The store has transactional messages alone.
            return this;
        }

        public InAppMessageParams build()
        {
            return mParams;
        }
    }
}
