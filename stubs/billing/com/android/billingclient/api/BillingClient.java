// Stand-in for the Play Billing library (README: stubs/billing), which no registry here serves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A store that answers unpaid: the buyer does not pay, so no purchase is made, unless code among
 * the tests sets it to paid. What the store owns belongs to the device and outlives a client.
 * Listeners are called on the caller's thread before the call returns.
 */
public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState
    {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class InAppMessageResponseCode
    {
        public static final int NO_ACTION_NEEDED = 0;
        public static final int SUBSCRIPTION_STATUS_UPDATED = 1;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The features whose calls this store serves. */
    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String IN_APP_MESSAGING = "bbb";
        public static final String PRODUCT_DETAILS = "fff";
    }

    /** Set by code among the tests alone. */
    static boolean paid = false;
    /** Cleared by code among the tests alone: setup then fails, as on a device without the store. */
    static boolean available = true;
    static final List<Purchase> owned = new ArrayList<>();
    static final List<PurchaseHistoryRecord> history = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private int mConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        mListener = listener;
    }

    /**
     * The context is ignored here, while the library's builder keeps it to reach the store
     * service.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            // The store makes no pending purchases.
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        if (!available)
        {
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable on this device."));
            return;
        }
        mConnectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(ok());
    }

    public void endConnection()
    {
        mConnectionState = ConnectionState.CLOSED;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    public boolean isReady()
    {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        // This answers without checking the connection, whereas the library reports
        // SERVICE_DISCONNECTED when the client is not ready.
        if (Arrays.asList(FeatureType.SUBSCRIPTIONS, FeatureType.IN_APP_MESSAGING, FeatureType.PRODUCT_DETAILS).contains(feature))
            return ok();
        return BillingResult.of(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature '" + feature + "' is not supported.");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> details = new ArrayList<>();
        // Details are made for any id and type asked for, whereas the library returns only
        // products set up for the app in the store and leaves the rest out.
        for (QueryProductDetailsParams.Product product : params.productList)
            details.add(new ProductDetails(product.productId, product.productType));
        listener.onProductDetailsResponse(ok(), details);
    }

    /** Answers that the flow started; its outcome goes to the listener given to the builder. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (!paid)
            mListener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED, "The buyer did not pay."), null);
        else
        {
            Purchase purchase = new Purchase(UUID.randomUUID().toString(), product.getProductType());
            owned.add(purchase);
            history.add(new PurchaseHistoryRecord(purchase.getPurchaseToken(), product.getProductId(), product.getProductType()));
            mListener.onPurchasesUpdated(ok(), new ArrayList<>(Arrays.asList(purchase)));
        }
        return ok();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned)
            if (purchase.productType.equals(params.productType))
                purchases.add(purchase);
        listener.onQueryPurchasesResponse(ok(), purchases);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener)
    {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (PurchaseHistoryRecord record : history)
            if (record.productType.equals(params.productType))
                records.add(record);
        listener.onPurchaseHistoryResponse(ok(), records);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null)
            owned.remove(purchase);
        listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null)
            purchase.acknowledge();
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    /** A subscription that the store owns has a status update to show; nothing else needs action. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener)
    {
        for (Purchase purchase : owned)
            if (purchase.productType.equals(ProductType.SUBS))
            {
                listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED, purchase.getPurchaseToken()));
                return ok();
            }
        listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return ok();
    }

    private static BillingResult ok()
    {
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    private static Purchase findOwned(String purchaseToken)
    {
        for (Purchase purchase : owned)
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase)
    {
        return purchase != null ? ok() : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "The store does not own this purchase.");
    }
}
