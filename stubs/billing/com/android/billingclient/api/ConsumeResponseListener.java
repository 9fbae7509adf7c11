// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
