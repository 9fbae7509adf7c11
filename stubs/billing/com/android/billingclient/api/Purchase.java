// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

/** One purchase that the store owns until it is consumed. */
public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String productType;
    private final String mPurchaseToken;
    private boolean mAcknowledged = false;

    Purchase(String purchaseToken, String productType)
    {
        mPurchaseToken = purchaseToken;
        this.productType = productType;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    /** The store makes no pending purchases: each is paid when it is made. */
    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return mAcknowledged;
    }

    void acknowledge()
    {
        mAcknowledged = true;
    }
}
