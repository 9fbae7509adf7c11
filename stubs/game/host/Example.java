// The example (README): the calls a game makes, run on the game host's stand-in under Robolectric.
package host;

import android.app.NotificationManager;

import com.android.billingclient.api.BillingClient;
import com.ixvitia.advancednotifications.AdvancedNotifications;
import com.ixvitia.advancednotifications.NotificationResult;
import com.ixvitia.googleplaybilling.GooglePlayBilling;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Prints each call's NotificationResult and each native callback as it comes. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        AdvancedNotifications notifications = game.notifications;
        print("BuildNotificationChannel", notifications.BuildNotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT));
        print("SaveNotificationChannel", notifications.SaveNotificationChannel("general"));
        print("BuildNotification", notifications.BuildNotification(1, "Daily reward", "Your reward is waiting.", "general"));
        print("AddAction (background)", notifications.AddAction(1, 1, "Collect", "collect", true));
        print("AddAction (foreground)", notifications.AddAction(1, 2, "Open", "open", false));
        print("Notify", notifications.Notify(1));
        print("BuildNotification", notifications.BuildNotification(2, "Energy", "Your energy is full.", "general"));
        print("ScheduleNotification (in an hour)", notifications.ScheduleNotification(2, System.currentTimeMillis() + 3600000));

        GooglePlayBilling billing = game.billing;
        System.out.println("QueryProductDetails");
        billing.QueryProductDetails(new String[]{ "coins", "gems" }, BillingClient.ProductType.INAPP);
        System.out.println("LaunchBillingFlow");
        billing.LaunchBillingFlow("coins", BillingClient.ProductType.INAPP, false, null);
    }

    private static void print(String call, NotificationResult result)
    {
        System.out.println(call + ": " + (result.getResult() ? "ok" : "failed: " + result.getFailureReason()));
    }
}
