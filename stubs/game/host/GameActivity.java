// Stand-in for the game's activity (README: stubs/game): it hosts the library as a game does.
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixvitia.advancednotifications.AdvancedNotifications;
import com.ixvitia.googleplaybilling.GooglePlayBilling;

/** Creates the library's objects, through which the game's C++ code reaches it, and forwards the activity's events. */
public class GameActivity extends Activity
{
    public AdvancedNotifications notifications;
    public GooglePlayBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        notifications = new AdvancedNotifications(this, getIntent(), GameActivity.class);
        billing = new GooglePlayBilling(this);
        // The native side is ready for notification callbacks.
        notifications.NotificationInteractionCallbackSet();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        notifications.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        notifications.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy()
    {
        billing.OnDestroy();
        super.onDestroy();
    }
}
