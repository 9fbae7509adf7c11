package com.ixvitia.googleplaybilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/// Receives the outcome of handling one purchase
public interface PurchaseHandler
{
    void onPurchaseFailed(BillingResult failure);
    void onPurchaseHandled(Purchase result);
}
