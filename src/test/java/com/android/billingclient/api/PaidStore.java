package com.android.billingclient.api;

/** Among the tests alone: switches the billing stand-in's store to paid, and empties it again. */
public final class PaidStore
{
    public static void pay()
    {
        BillingClient.paid = true;
    }

    public static void reset()
    {
        BillingClient.paid = false;
        BillingClient.owned.clear();
        BillingClient.history.clear();
    }
}
