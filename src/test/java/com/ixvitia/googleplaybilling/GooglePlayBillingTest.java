package com.ixvitia.googleplaybilling;

import static host.NativeSide.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import host.GameActivity;
import host.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Each job of GooglePlayBilling, run from the game host's activity against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest
{
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;

    /**
     * Kept so tests can change the activity's ApplicationInfo and destroy the activity.
     */
    private ActivityController<GameActivity> controller;
    private GooglePlayBilling billing;

    @Before
    public void setUp()
    {
        NativeSide.reset();
        billing = startGame();
    }

    @After
    public void tearDown()
    {
        // Without this, the static store would carry paid mode, unavailability and purchases into
        // the next test.
        PaidStore.reset();
    }

    /** A new start of the game: a new activity and GooglePlayBilling, with the store as it was. */
    private GooglePlayBilling startGame()
    {
        // Only the activity and its GooglePlayBilling are new; the static store keeps what earlier
        // instances bought, which is how the tests stand for a restart of the game.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get().billing;
    }

    /** The first argument of the last call of a function. */
    private static Object lastArgument(String function)
    {
        List<Object[]> calls = calls(function);
        // Throws if the function was never called, so a test whose expected call is missing fails
        // here.
        return calls.get(calls.size() - 1)[0];
    }

    private static Purchase purchaseOf(String function)
    {
        return (Purchase) lastArgument(function);
    }

    /** A paid purchase, consumed or acknowledged as NativeSide.consume says. */
    private Purchase buy(GooglePlayBilling billing, String productId, String productType)
    {
        // Paid mode stays on for the rest of the test, so every later flow in it also makes a
        // purchase.
        PaidStore.pay();
        billing.LaunchBillingFlow(productId, productType, false, null);
        return purchaseOf("CPPShouldConsume");
    }

    private Purchase[] queryPurchases(String productType)
    {
        billing.QueryPurchases(productType);
        return (Purchase[]) lastArgument("CPPQueryPurchases");
    }

    @Test
    public void connectsReportsItsStatusAndDisconnects()
    {
        assertTrue(billing.IsBillingReady());
        assertEquals(BillingClient.ConnectionState.CONNECTED, billing.GetConnectionState());
        assertTrue(billing.IsFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS));
        assertFalse(billing.IsFeatureSupported("unknownFeature"));

        ApplicationInfo info = controller.get().getApplicationInfo();
        // isShippingBuild is expected to read the debuggable flag each time it is called: with the
        // flag set it gives false, and with the flag cleared it gives true.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(billing.isShippingBuild());
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(billing.isShippingBuild());

        controller.destroy();
        assertFalse(billing.IsBillingReady());
        assertEquals(BillingClient.ConnectionState.CLOSED, billing.GetConnectionState());

        // A failed setup is started again by the next request.
        PaidStore.setAvailable(false);
        // This instance's setup fails while the store is unavailable. The store is made available
        // again before QueryPurchases, and the instance is expected to be ready afterward.
        GooglePlayBilling unavailable = startGame();
        PaidStore.setAvailable(true);
        unavailable.QueryPurchases(INAPP);
        assertEquals(-1, calls("CPPBillingError").get(0)[1]);
        assertTrue(unavailable.IsBillingReady());
    }

    @Test
    public void productDetailsComeFromTheStoreThenFromTheCacheOfTheirType()
    {
        billing.QueryProductDetails(new String[]{ "coins", "gems" }, INAPP);
        ProductDetails[] first = (ProductDetails[]) calls("CPPQueryProductDetails").get(0)[0];
        assertEquals("coins", first[0].getProductId());
        assertEquals("gems", first[1].getProductId());
        assertEquals(INAPP, first[1].getProductType());

        billing.QueryProductDetails(new String[]{ "gems" }, INAPP);
        assertSame(first[1], ((ProductDetails[]) calls("CPPQueryProductDetails").get(1)[0])[0]);

        // A cached id asked for with the other type gives nothing.
        billing.QueryProductDetails(new String[]{ "gems" }, SUBS);
        // The cache is kept per product type, and no query goes to the store for an id already
        // cached as the other type.
        assertEquals(0, ((ProductDetails[]) calls("CPPQueryProductDetails").get(2)[0]).length);
    }

    @Test
    public void unpaidPurchaseFlowReportsTheStoresAnswer()
    {
        billing.LaunchBillingFlow("coins", INAPP, false, null);

        Object[] error = calls("CPPBillingError").get(0);
        assertEquals(2, error[0]);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, error[1]);
        assertTrue(calls("CPPLaunchBillingFlow").isEmpty());

        // An id cached as the other type has no details to buy.
        billing.QueryProductDetails(new String[]{ "gems" }, INAPP);
        billing.LaunchBillingFlow("gems", SUBS, false, null);
        // The flow looks up details by the type given; "gems" exists only as INAPP, so a SUBS flow
        // finds nothing to buy.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, calls("CPPBillingError").get(1)[1]);
    }

    @Test
    public void paidPurchaseIsConsumedOrAcknowledgedAndReportedOnce()
    {
        Purchase consumed = buy(billing, "coins", INAPP);
        assertSame(consumed, purchaseOf("CPPLaunchBillingFlow"));
        // Consuming removed the purchase from the store, so it is no longer owned.
        assertEquals(0, queryPurchases(INAPP).length);

        NativeSide.consume = false;
        Purchase acknowledged = buy(billing, "remove_ads", INAPP);
        assertSame(acknowledged, purchaseOf("CPPLaunchBillingFlow"));
        assertTrue(acknowledged.isAcknowledged());
        // An acknowledged purchase stays owned, marked as acknowledged.
        assertArrayEquals(new Purchase[]{ acknowledged }, queryPurchases(INAPP));

        assertEquals(2, calls("CPPLaunchBillingFlow").size());
        // Two flows give two reports, and neither is reported as an error.
        assertTrue(calls("CPPBillingError").isEmpty());
    }

    @Test
    public void checkForPurchasesHandlesOwnedPurchasesNotYetHandled()
    {
        // The consume is broken, so the store still owns the purchase.
        billing.SetDebugBrakeConsume(true);
        // With the consume broken, the failure is reported and the purchase stays owned.
        Purchase unconsumed = buy(billing, "coins", INAPP);
        // Handled once on this start, it is not reported again.
        billing.CheckForPurchases(INAPP);
        assertEquals(1, calls("CPPConsumePurchaseFailed").size());
        // The same instance does not report a purchase it has already handled.
        assertTrue(calls("CPPCheckForPurchases").isEmpty());

        startGame().CheckForPurchases(INAPP);
        assertSame(unconsumed, purchaseOf("CPPCheckForPurchases"));
        // The fresh instance handles the purchase and consumes it, so the store no longer owns it.
        assertEquals(0, queryPurchases(INAPP).length);
    }

    @Test
    public void queryPurchasesReportsOwnedPurchasesUntouched()
    {
        NativeSide.consume = false;
        buy(billing, "season_pass", SUBS);
        int decisions = calls("CPPShouldConsume").size();

        assertEquals(0, queryPurchases(INAPP).length);
        assertEquals(1, queryPurchases(SUBS).length);
        // QueryPurchases filters by type and reports the purchases without asking again whether to
        // consume them.
        assertEquals(decisions, calls("CPPShouldConsume").size());
    }

    @Test
    public void purchaseHistoryListsEveryPurchaseAndReconsumesTheOwnedOnes()
    {
        Purchase consumed = buy(billing, "coins", INAPP);
        NativeSide.consume = false;
        Purchase owned = buy(billing, "gems", INAPP);

        billing.QueryPurchaseHistory(INAPP, true);
        PurchaseHistoryRecord[] records = (PurchaseHistoryRecord[]) calls("CPPQueryPurchaseHistory").get(0)[0];
        // History is in purchase order, and it includes the consumed purchase that the store no
        // longer owns.
        assertEquals(consumed.getPurchaseToken(), records[0].getPurchaseToken());
        assertEquals(Arrays.asList("gems"), records[1].getProducts());

        List<Object[]> reconsumed = calls("CPPReconsumePurchaseSuccess");
        // Only "gems" is still owned; "coins" is unknown to the store's consume and is not
        // reported as a success.
        assertEquals(1, reconsumed.size());
        assertEquals(owned.getPurchaseToken(), ((SimplePurchaseInfo) reconsumed.get(0)[0]).purchaseToken);
        assertEquals(0, queryPurchases(INAPP).length);
    }

    @Test
    public void reconsumeReportsOnlyTokensTheStoreOwns()
    {
        NativeSide.consume = false;
        SimplePurchaseInfo owned = new SimplePurchaseInfo();
        owned.purchaseToken = buy(billing, "gems", INAPP).getPurchaseToken();
        SimplePurchaseInfo unknown = new SimplePurchaseInfo();
        unknown.purchaseToken = "not-a-purchase";

        billing.ReconsumeProducts(new SimplePurchaseInfo[]{ unknown, owned });
        assertEquals(1, calls("CPPReconsumePurchaseSuccess").size());
        assertSame(owned, calls("CPPReconsumePurchaseSuccess").get(0)[0]);
    }

    @Test
    public void inAppMessageForAnUpdatedSubscriptionIsAcknowledgedAndReported()
    {
        billing.ShowInAppMessages();
        assertTrue(calls("CPPShowInAppMessages").isEmpty());

        NativeSide.consume = false;
        buy(billing, "season_pass", SUBS);
        billing.ShowInAppMessages();
        assertEquals(1, calls("CPPShowInAppMessages").size());
    }

    @Test
    public void brokenConsumeReportsAConsumeFailure()
    {
        billing.SetDebugBrakeConsume(true);
        assertTrue(billing.GetDebugConsumeIsBroken());
        Purchase purchase = buy(billing, "coins", INAPP);

        assertSame(purchase, purchaseOf("CPPConsumePurchaseFailed"));
        // A purchase whose consume fails is never reported as a flow result, and it stays owned.
        assertTrue(calls("CPPLaunchBillingFlow").isEmpty());
        assertEquals(1, queryPurchases(INAPP).length);
    }
}
