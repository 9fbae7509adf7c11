// Stand-in for the game's C++ library (README: stubs/game): the bodies of AdvancedNotifications' CPP* functions.
package host;

import com.ixvitia.advancednotifications.AdvancedNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvancedNotifications.class)
public class NativeNotifications
{
    @Implementation
    protected static void CPPNotificationClicked(int notificationId, String argument, long timeTriggeredMillis)
    {
        NativeSide.record("CPPNotificationClicked", notificationId, argument, timeTriggeredMillis);
    }

    @Implementation
    protected static void CPPRequestPermissionResult(boolean value)
    {
        NativeSide.record("CPPRequestPermissionResult", value);
    }
}
