// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

public interface InAppMessageResponseListener
{
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
