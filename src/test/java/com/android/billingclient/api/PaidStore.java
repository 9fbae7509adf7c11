package com.android.billingclient.api;

/** Among the tests alone: switches the billing stand-in's store to paid or unavailable, and resets it. */
public final class PaidStore
{
    public static void pay()
    {
        BillingClient.paid = true;
    }

    public static void setAvailable(boolean available)
    {
        BillingClient.available = available;
    }

    public static void reset()
    {
        BillingClient.paid = false;
        BillingClient.available = true;
        BillingClient.owned.clear();
        BillingClient.history.clear();
    }
}
