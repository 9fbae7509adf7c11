// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public class InAppMessageResult
{
    private final int mResponseCode;
    private final String mPurchaseToken;

    InAppMessageResult(int responseCode, String purchaseToken)
    {
        mResponseCode = responseCode;
        mPurchaseToken = purchaseToken;
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }
}
