// Stand-in for the game's C++ library (README: stubs/game): what its CPP* functions were called with.
package host;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.ixvitia.googleplaybilling.SimplePurchaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The CPP* bodies (NativeNotifications, NativeBilling) print and record each call here. */
public final class NativeSide
{
    /** Each call: the function's name, then its arguments. */
    private static final List<Object[]> sCalls = new ArrayList<>();
    /** The game's answer to CPPShouldConsume: consume, or else acknowledge. */
    public static boolean consume = true;

    /** The arguments of each call of one function, oldest first. */
    public static List<Object[]> calls(String function)
    {
        return sCalls.stream().filter(call -> call[0].equals(function))
            .map(call -> Arrays.copyOfRange(call, 1, call.length)).collect(Collectors.toList());
    }

    public static void reset()
    {
        sCalls.clear();
        consume = true;
    }

    static void record(String function, Object... arguments)
    {
        System.out.println(function + "(" + Arrays.stream(arguments).map(NativeSide::describe).collect(Collectors.joining(", ")) + ")");
        Object[] call = new Object[arguments.length + 1];
        call[0] = function;
        System.arraycopy(arguments, 0, call, 1, arguments.length);
        sCalls.add(call);
    }

    private static String describe(Object value)
    {
        if (value instanceof Object[])
            return Arrays.stream((Object[]) value).map(NativeSide::describe).collect(Collectors.joining(", ", "[", "]"));
        if (value instanceof Purchase)
            return "purchase " + ((Purchase) value).getPurchaseToken() + " state " + ((Purchase) value).getPurchaseState();
        if (value instanceof ProductDetails)
            return ((ProductDetails) value).getProductId() + " (" + ((ProductDetails) value).getProductType() + ")";
        if (value instanceof PurchaseHistoryRecord)
            return "record " + ((PurchaseHistoryRecord) value).getPurchaseToken() + " " + ((PurchaseHistoryRecord) value).getProducts();
        if (value instanceof SimplePurchaseInfo)
            return "purchase " + ((SimplePurchaseInfo) value).purchaseToken + " " + ((SimplePurchaseInfo) value).products;
        return String.valueOf(value);
    }
}
