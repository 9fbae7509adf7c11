/*
 * Bridges the Play Billing client to native code. Each request method first checks the shared
 * connection status, then calls the client asynchronously and answers through one of the static
 * native CPP methods. Failures go to CPPBillingError, tagged with a per-request number. Purchases
 * from the purchase-updated listener and from CheckForPurchases flow through handlePurchase, which
 * asks native code whether to consume or acknowledge and records each token so it is handled once.
 * Product details pass through FetchProductDetails into a per-instance cache that later requests
 * read before querying. The constructor starts the connection, and a DISCONNECTED status makes a
 * request reconnect and report an error instead of running.
 */
package com.ixvitia.googleplaybilling;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One instance owns one billing client, plus the token list, product cache, status and retry
 * counter that its callbacks and public methods share.
 */
public class GooglePlayBilling
{
    /////////////////////////////////////////////////////////////////////
    //// MEMBER VARIABLES ////////////////////////////////////////////////
    private final Activity mGameActivity;
    /**
     * Built once in the constructor with the purchases-updated listener, so the outcome of a
     * launched purchase flow arrives there rather than in LaunchBillingFlow.
     */
    private final BillingClient mBillingClient;
    /**
     * Keyed by product id. CacheProductDetails stores the first details seen for an id, and
     * nothing removes or replaces them, so an id cached under one product type is not refetched
     * for another.
     */
    private final HashMap<String, ProductDetails> mProductDetailsCache = new HashMap<>();
    /**
     * Tokens already consumed or sent to consume, acknowledged or reported. handlePurchase skips
     * any token listed here, so a purchase reaches native code at most once per instance.
     */
    private final List<String> mPurchaseTokens = new ArrayList<>();
    /**
     * Number of delayed reconnects onBillingServiceDisconnected schedules before it gives up and
     * marks the status DISCONNECTED.
     */
    private final int MAX_RETRIES = 15;
    /**
     * Counts scheduled reconnects. It is reset only when the limit is reached, not when a
     * connection succeeds, so the budget is shared across separate disconnects over the object's
     * life.
     */
    private int mRetryCount = 0;
    /**
     * Only DISCONNECTED stops a public request; while CONNECTING or CONNECTED the request goes
     * straight to the client.
     */
    private ConnectionStatus mStatus = ConnectionStatus.DISCONNECTED;
    /**
     * Set through SetDebugBrakeConsume; when true, handlePurchase skips the real consume for
     * purchases native code wants consumed.
     */
    private boolean bDebugBreakConsume = false;

    /////////////////////////////////////////////////////////////////////
    //// PUBLIC FUNCTIONS ////////////////////////////////////////////////
    public GooglePlayBilling(Activity game)
    {
        mGameActivity = game;
        // Purchase Handler
        PurchaseHandler purchaseHandler = new PurchaseHandler()
        {
            // Purchase-flow failures are reported with request type 2, the same number
            // LaunchBillingFlow uses for its own errors.
            @Override
            public void onPurchaseFailed(BillingResult failure)
            {
                CPPBillingError(2, failure.getResponseCode(), failure.getDebugMessage());
            }

            @Override
            public void onPurchaseHandled(Purchase result)
            {
                CPPLaunchBillingFlow(result);
            }
        };
        // Purchases Updated Listener
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
            {
                // An OK result with a list sends each purchase through handlePurchase, which may
                // consume or acknowledge it before CPPLaunchBillingFlow is called. A non-OK result
                // with purchases reports the same failure once per purchase. Any other case,
                // including OK with a null list, reports a single failure carrying the original
                // code.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    // Pending purchases are enabled on the client, so updates can carry PENDING
                    // purchases, which acknowledgePurchase turns into a failure report.
                    for (Purchase purchase : purchases)
                        handlePurchase(purchase, purchaseHandler);
                }
                else if (purchases != null && purchases.size() > 0)
                    for (Purchase p : purchases)
                        purchaseHandler.onPurchaseFailed(billingResult);
                else
                    purchaseHandler.onPurchaseFailed(billingResult);
            }
        };
        // Init Billing Client
        mBillingClient = BillingClient.newBuilder(game)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();
        // Connection starts at once, so mStatus is CONNECTING when the constructor returns, and
        // public calls made now reach the client before setup finishes.
        ConnectBillingClient();
    }
    public boolean isShippingBuild()
    {
        // True when the FLAG_DEBUGGABLE bit is clear in the application flags; a debuggable build
        // has the bit set and gives false.
        return (mGameActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
    /**
     * Unlike QueryPurchases, each owned purchase goes through handlePurchase. Only tokens not yet
     * seen by this instance are consumed or acknowledged and then reported one by one to
     * CPPCheckForPurchases. Errors use request type 3.
     */
    public void CheckForPurchases(String productType)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            // The reconnect is only started; the request itself is dropped, and the caller learns
            // of it through the error with response code -1.
            ConnectBillingClient();
            CPPBillingError(3, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        // Purchase Handler
        PurchaseHandler purchaseHandler = new PurchaseHandler()
        {
            @Override
            public void onPurchaseFailed(BillingResult failure)
            {
                CPPBillingError(3, failure.getResponseCode(), failure.getDebugMessage());
            }

            @Override
            public void onPurchaseHandled(Purchase result)
            {
                CPPCheckForPurchases(result);
            }
        };
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build();
        mBillingClient.queryPurchasesAsync(
            queryParams,
            new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                {
                    // A purchase whose token is already in mPurchaseTokens produces no callback,
                    // so a repeat check reports nothing for it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                    {
                        for (Purchase purchase : purchases)
                            handlePurchase(purchase, purchaseHandler);
                    }
                    else if (purchases != null && purchases.size() > 0)
                    {
                        for (Purchase p : purchases)
                        {
                            // On a failed query, pending purchases get a synthetic
                            // BILLING_UNAVAILABLE result so native code can tell them apart; the
                            // rest get the query's own result.
                            if(p.getPurchaseState() == Purchase.PurchaseState.PENDING)
                                purchaseHandler.onPurchaseFailed(BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                                    .setDebugMessage("Purchase is still being processed.")
                                    .build());
                            else
                                purchaseHandler.onPurchaseFailed(billingResult);
                        }
                    }
                    else
                        purchaseHandler.onPurchaseFailed(billingResult);
                }
            }
        );

    }
    public int GetConnectionState()
    {
        // Returns the client's own state code, which can differ from mStatus. For example, in the
        // second after a disconnect, before the delayed reconnect runs, mStatus still reads
        // CONNECTED.
        return mBillingClient.getConnectionState();
    }
    public boolean GetDebugConsumeIsBroken()
    {
        return this.bDebugBreakConsume;
    }
    public boolean IsBillingReady()
    {
        // Reads the client directly and ignores mStatus.
        return mBillingClient.isReady();
    }
    public boolean IsFeatureSupported(String featureName)
    {
        // Any response other than OK counts as unsupported.
        return mBillingClient.isFeatureSupported(featureName).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
    /**
     * Looks up details through the cache, then starts the purchase UI for the first product found.
     * Only errors are reported here, all with request type 2; the purchase itself arrives later in
     * the constructor's purchases-updated listener.
     */
    public void LaunchBillingFlow(String productID, String productType, boolean isPersonalisedOffer, String offerToken)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(2, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        FetchProductDetails(new String[]{productID}, productType, new ProductDetailsHandler()
        {
            @Override
            public void onFailed(BillingResult failure)
            {
                CPPBillingError(2, failure.getResponseCode(), failure.getDebugMessage());
            }

            @Override
            public void onRetrieved(ProductDetails[] products)
            {
                // Details cached under another type leave the array empty.
                if (products.length == 0)
                {
                    // Calls this handler's own onFailed, so the empty case is reported like any
                    // other type 2 error.
                    onFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("No products found.")
                        .build());
                    return;
                }
                // Only one product id was requested, so only the first element is used.
                ProductDetails product = products[0];
                BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product);
                // A null or empty token builds the params without an offer token.
                if (offerToken != null && !offerToken.isEmpty())
                    paramsBuilder.setOfferToken(offerToken);
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(new ArrayList<>(Collections.singletonList(paramsBuilder.build())))
                    .setIsOfferPersonalized(isPersonalisedOffer)
                    .build();
                // OK here means only that the UI was launched, not that anything was bought.
                BillingResult launchResult = mBillingClient.launchBillingFlow(mGameActivity, billingFlowParams);
                if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    CPPBillingError(2, launchResult.getResponseCode(), launchResult.getDebugMessage());
            }
        });
    }
    public void OnDestroy()
    {
        // This method does not change mStatus or the retry counter.
        mBillingClient.endConnection();
    }
    /**
     * Reports cached or queried details through CPPQueryProductDetails, and failures with request
     * type 1. When every id is already cached, the answer comes back before this returns. Ids
     * cached under another type are dropped, so the array can be shorter than products or empty.
     */
    public void QueryProductDetails(String[] products, String productType)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(1, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        FetchProductDetails(products, productType, new ProductDetailsHandler()
        {
            @Override
            public void onFailed(BillingResult failure)
            {
                CPPBillingError(1, failure.getResponseCode(), failure.getDebugMessage());
            }

            @Override
            public void onRetrieved(ProductDetails[] products)
            {
                CPPQueryProductDetails(products);
            }
        });
    }
    /**
     * Reports every history record for the type through CPPQueryPurchaseHistory, with errors as
     * type 4. With bNeedReconsumeAll it first sends a consume for each record's token.
     */
    public void QueryPurchaseHistory(String productType, boolean bNeedReconsumeAll)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(4, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        QueryPurchaseHistoryParams queryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(productType)
            .build();
        mBillingClient.queryPurchaseHistoryAsync(
            queryParams,
            new PurchaseHistoryResponseListener()
            {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && records != null)
                    {
                        // Every record is consumed, whatever its product or whether it was
                        // consumed before. Consume failures are silent; only successes reach
                        // CPPReconsumePurchaseSuccess and record the token, so handlePurchase will
                        // skip it.
                        if (bNeedReconsumeAll)
                        {
                            for (PurchaseHistoryRecord purchaseRecord : records)
                            {
                                // Token and product list are copied into a SimplePurchaseInfo
                                // before the async call so the success callback can hand them to
                                // native code.
                                SimplePurchaseInfo purchaseInfo = new SimplePurchaseInfo();
                                purchaseInfo.purchaseToken = purchaseRecord.getPurchaseToken();
                                purchaseInfo.products = purchaseRecord.getProducts();
                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseRecord.getPurchaseToken())
                                    .build();
                                mBillingClient.consumeAsync(
                                    consumeParams,
                                    new ConsumeResponseListener()
                                    {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, @NonNull String purchaseToken)
                                        {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                            {
                                                mPurchaseTokens.add(purchaseRecord.getPurchaseToken());
                                                CPPReconsumePurchaseSuccess(purchaseInfo);
                                            }
                                        }
                                    }
                                );
                            }
                        }
                        // Sent without waiting for the consumes, whose results come later through
                        // their own listeners; an empty history gives an empty array.
                        CPPQueryPurchaseHistory(records.toArray(new PurchaseHistoryRecord[records.size()]));
                    }
                    else
                        CPPBillingError(4, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        );
    }
    /**
     * Hands the raw purchase list to native code with no consume, acknowledge or token check, so
     * purchases already handled are reported again. Errors use type 6.
     */
    public void QueryPurchases(String productType)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(6, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build();
        mBillingClient.queryPurchasesAsync(
            queryParams,
            new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                {
                    // An OK result with a null list goes to the error branch with code OK.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                        CPPQueryPurchases(list.toArray(new Purchase[list.size()]));
                    else
                        CPPBillingError(6, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
        );
    }
    /**
     * Consumes each given token. The array must not be null, an empty array sends nothing, and
     * failed consumes are dropped without an error. Disconnection is reported with request type 1,
     * the number QueryProductDetails also uses.
     */
    public void ReconsumeProducts(SimplePurchaseInfo[] purchases)
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(1, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        for (SimplePurchaseInfo purchase : purchases)
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build();
            mBillingClient.consumeAsync(
                consumeParams,
                new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, @NonNull String purchaseToken)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // Recording the token keeps a later CheckForPurchases or purchase
                            // update from handling it again in this instance.
                            mPurchaseTokens.add(purchase.purchaseToken);
                            CPPReconsumePurchaseSuccess(purchase);
                        }
                    }
                }
            );
        }
    }
    /**
     * Affects purchases that reach handlePurchase after the call; consumes already sent are not
     * affected.
     */
    public void SetDebugBrakeConsume(boolean bBreakConsume)
    {
        this.bDebugBreakConsume = bBreakConsume;
    }
    /**
     * Shows only transactional messages. NO_ACTION_NEEDED ends silently,
     * SUBSCRIPTION_STATUS_UPDATED leads to an acknowledge of the returned token, and any other
     * response code is dropped with no callback. Errors use type 5.
     */
    public void ShowInAppMessages()
    {
        if(mStatus == ConnectionStatus.DISCONNECTED)
        {
            ConnectBillingClient();
            CPPBillingError(5, -1, "Billing Service Disconnected, attempting to reconnect.");
            return;
        }
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build();
        mBillingClient.showInAppMessages(
            mGameActivity,
            inAppMessageParams,
            new InAppMessageResponseListener() {
                @Override
                public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                    if (inAppMessageResult.getResponseCode() == BillingClient.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                        // The flow has finished and there is no action needed from developers.
                    } else if (inAppMessageResult.getResponseCode() == BillingClient.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                        // The token comes from the message result, not from a Purchase, so the
                        // state checks in acknowledgePurchase do not apply here.
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(inAppMessageResult.getPurchaseToken())
                                .build();
                        mBillingClient.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener()
                            {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                                {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                    {
                                        // The contains check keeps the list free of a duplicate
                                        // when the token was recorded earlier.
                                        if (!mPurchaseTokens.contains(inAppMessageResult.getPurchaseToken()))
                                            mPurchaseTokens.add(inAppMessageResult.getPurchaseToken());
                                        CPPShowInAppMessages();
                                    }
                                    else
                                        CPPBillingError(5, billingResult.getResponseCode(), billingResult.getDebugMessage());
                                }
                            }
                        );
                    }
                }
            }
        );
    }
    /////////////////////////////////////////////////////////////////////
    //// PRIVATE HELPER FUNCTIONS ////////////////////////////////////////
    private ProductDetails[] CacheProductDetails(String[] productIDs, String productType, List<ProductDetails> productDetails)
    {
        // Merges the query results into the cache, then answers in the order of productIDs with
        // each id whose cached details match productType. Example: ids [a, b] for type inapp,
        // where a is cached as inapp and b arrives as subs, gives [a]. A repeated id appears
        // twice, and an unknown id is left out.
        for (ProductDetails product : productDetails)
        {
            String productID = product.getProductId();
            if (!mProductDetailsCache.containsKey(productID))
                mProductDetailsCache.put(productID, product);
        }
        List<ProductDetails> newProductsDetails = new ArrayList<>();
        for (String productID : productIDs)
            if (mProductDetailsCache.containsKey(productID) && mProductDetailsCache.get(productID).getProductType().equals(productType))
                newProductsDetails.add(mProductDetailsCache.get(productID));
        return newProductsDetails.toArray(new ProductDetails[newProductsDetails.size()]);
    }
    /**
     * Marks CONNECTING before the asynchronous start, so public requests stop calling this until
     * the status reads DISCONNECTED again. Setup results and later disconnects come back through
     * the listener below.
     */
    private void ConnectBillingClient()
    {
        mStatus = ConnectionStatus.CONNECTING;
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                // A non-OK setup schedules no retry; DISCONNECTED lets the next public request
                // connect again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    mStatus = ConnectionStatus.CONNECTED;
                else
                    mStatus = ConnectionStatus.DISCONNECTED;
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                // Each disconnect schedules one retry a second later and uses one of the
                // MAX_RETRIES, and mStatus keeps its value until the retry sets CONNECTING. Once
                // the count reaches 15, the next disconnect sets DISCONNECTED and zeroes the
                // count, so the next public request starts over.
                if(mRetryCount < MAX_RETRIES)
                {
                    // The no-argument Handler binds to the looper of the thread running this
                    // callback.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            ConnectBillingClient();
                        }
                    }, 1000);
                    mRetryCount++;
                }
                else
                {
                    mStatus = ConnectionStatus.DISCONNECTED;
                    mRetryCount = 0;
                }
            }
        });
    }
    /**
     * Queries only ids missing from the cache, all with the same productType, and passes the
     * combined cached and new details to handler. If nothing needs querying, handler.onRetrieved
     * runs on the caller's thread before this returns and may get an empty array. Only the query
     * path turns an empty result into onFailed.
     */
    private void FetchProductDetails(String[] productIDs, String productType, ProductDetailsHandler handler)
    {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productID : productIDs)
            if (!mProductDetailsCache.containsKey(productID))
                products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productID)
                        .setProductType(productType)
                        .build()
                );

        if (products.isEmpty())
            handler.onRetrieved(CacheProductDetails(productIDs, productType, new ArrayList<>()));
        else
        {
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
            mBillingClient.queryProductDetailsAsync(
                productDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> products)
                    {
                        // Inside this listener, products is the response list, shadowing the
                        // request list built above. A query that returns only ids of another type
                        // still yields an empty array and so ITEM_UNAVAILABLE.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && products != null)
                        {
                            ProductDetails[] newProducts = CacheProductDetails(productIDs, productType, products);
                            if(newProducts.length > 0)
                                handler.onRetrieved(newProducts);
                            else
                                handler.onFailed(
                                    BillingResult.newBuilder()
                                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                                        .setDebugMessage("No products found.")
                                        .build()
                                );
                        }
                        else
                            handler.onFailed(billingResult);
                    }
                }
            );
        }
    }
    /**
     * Acknowledges only purchased, unacknowledged items and records the token on success, so a
     * failed acknowledge leaves it unrecorded and a later query tries again. Pending purchases
     * fail with BILLING_UNAVAILABLE, already acknowledged ones are recorded with no handler
     * callback, and any other state fails with ERROR.
     */
    private void acknowledgePurchase(Purchase purchase, PurchaseHandler handler)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            mBillingClient.acknowledgePurchase(
                acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            mPurchaseTokens.add(purchase.getPurchaseToken());
                            handler.onPurchaseHandled(purchase);
                        }
                        else
                            handler.onPurchaseFailed(billingResult);
                    }
                }
            );
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            handler.onPurchaseFailed(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("Purchase is still being processed.")
                .build());
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged())
            mPurchaseTokens.add(purchase.getPurchaseToken());
        else
            handler.onPurchaseFailed(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Purchase is in an unkown state.")
                .build());
    }
    /**
     * Entry point for every purchase from updates and CheckForPurchases. Seen tokens return
     * silently, and CPPShouldConsume chooses between a consume and acknowledgePurchase.
     */
    private void handlePurchase(Purchase purchase, PurchaseHandler handler)
    {
        if (!mPurchaseTokens.contains(purchase.getPurchaseToken()))
        {
            if (CPPShouldConsume(purchase))
            {
                // Debug path: the token is recorded and a failure reported without contacting the
                // client, so the purchase is never consumed.
                if (bDebugBreakConsume)
                {
                    mPurchaseTokens.add(purchase.getPurchaseToken());
                    CPPConsumePurchaseFailed(purchase);
                    return;
                }
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                // Recorded before the consume is sent, so a query while it is in flight skips it.
                mPurchaseTokens.add(purchase.getPurchaseToken());
                mBillingClient.consumeAsync(
                    consumeParams,
                    new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                        {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // Only a successful consume reaches the handler, which for
                                // purchase updates calls CPPLaunchBillingFlow and for
                                // CheckForPurchases calls CPPCheckForPurchases.
                                handler.onPurchaseHandled(purchase);
                            }
                            else
                            {
                                // Anything will be technically failure
                                // The token was recorded even though the consume failed, so this
                                // instance will not retry it.
                                CPPConsumePurchaseFailed(purchase);
                            }
                        }
                    }
                );
            }
            else
                acknowledgePurchase(purchase, handler);
        }
    }
    /////////////////////////////////////////////////////////////////////
    //// JNI HELPER FUNCTIONS ////////////////////////////////////////////

    /// Launch Billing Flow Success
    public native static void CPPLaunchBillingFlow(Purchase purchase);
    /// Consume Purchase Failed
    public native static void CPPConsumePurchaseFailed(Purchase purchase);
    /// Consume Past Purchase Success
    public native static void CPPReconsumePurchaseSuccess(SimplePurchaseInfo purchaseInfo);
    // Show in-app messages
    public native static void CPPShowInAppMessages();
    /// Helper functions to signal completion to calling thread
    public native static void CPPQueryProductDetails(ProductDetails[] productDetails);
    /**
     * Receives the full history array for QueryPurchaseHistory, independent of any reconsume
     * results.
     */
    public native static void CPPQueryPurchaseHistory(PurchaseHistoryRecord[] records);
    /**
     * Receives the unfiltered owned purchases from QueryPurchases.
     */
    public native static void CPPQueryPurchases(Purchase[] purchases);
    /**
     * requestType identifies the caller: 1 for QueryProductDetails and ReconsumeProducts, 2 for
     * LaunchBillingFlow and purchase updates, 3 for CheckForPurchases, 4 for QueryPurchaseHistory,
     * 5 for ShowInAppMessages, 6 for QueryPurchases. responseCode is -1 when a request was refused
     * because the status was DISCONNECTED.
     */
    public native static void CPPBillingError(int requestType, int responseCode, String message);
    /**
     * Asked once for each purchase whose token is not yet recorded; true leads to a consume, false
     * to acknowledgePurchase.
     */
    public native static boolean CPPShouldConsume(Purchase purchase);
    /**
     * Called for each purchase that CheckForPurchases consumed or acknowledged successfully.
     */
    public native static void CPPCheckForPurchases(Purchase purchase);
}
