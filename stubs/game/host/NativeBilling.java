// Stand-in for the game's C++ library (README: stubs/game): the bodies of GooglePlayBilling's CPP* functions.
package host;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.ixvitia.googleplaybilling.GooglePlayBilling;
import com.ixvitia.googleplaybilling.SimplePurchaseInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayBilling.class)
public class NativeBilling
{
    @Implementation
    protected static void CPPLaunchBillingFlow(Purchase purchase)
    {
        NativeSide.record("CPPLaunchBillingFlow", purchase);
    }

    @Implementation
    protected static void CPPConsumePurchaseFailed(Purchase purchase)
    {
        NativeSide.record("CPPConsumePurchaseFailed", purchase);
    }

    @Implementation
    protected static void CPPReconsumePurchaseSuccess(SimplePurchaseInfo purchaseInfo)
    {
        NativeSide.record("CPPReconsumePurchaseSuccess", purchaseInfo);
    }

    @Implementation
    protected static void CPPShowInAppMessages()
    {
        NativeSide.record("CPPShowInAppMessages");
    }

    @Implementation
    protected static void CPPQueryProductDetails(ProductDetails[] productDetails)
    {
        NativeSide.record("CPPQueryProductDetails", (Object) productDetails);
    }

    @Implementation
    protected static void CPPQueryPurchaseHistory(PurchaseHistoryRecord[] records)
    {
        NativeSide.record("CPPQueryPurchaseHistory", (Object) records);
    }

    @Implementation
    protected static void CPPQueryPurchases(Purchase[] purchases)
    {
        NativeSide.record("CPPQueryPurchases", (Object) purchases);
    }

    @Implementation
    protected static void CPPBillingError(int requestType, int responseCode, String message)
    {
        NativeSide.record("CPPBillingError", requestType, responseCode, message);
    }

    @Implementation
    protected static boolean CPPShouldConsume(Purchase purchase)
    {
        NativeSide.record("CPPShouldConsume", purchase);
        return NativeSide.consume;
    }

    @Implementation
    protected static void CPPCheckForPurchases(Purchase purchase)
    {
        NativeSide.record("CPPCheckForPurchases", purchase);
    }
}
