/*
 * Receives the alarm broadcast set up by Schedule and posts the ready-built notification in its
 * extras under the id stored with it. Missing extras, a missing notification manager or a missing
 * notification each end the call without posting.
 */
package com.ixvitia.advancednotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdvancedNotificationSchedulerReceiver extends BroadcastReceiver
{
    private static final String TAG  = "PGAN";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "Broadcast Scheduler Receiver: Triggered");
        
        // Check if the broadcast contains any extras
        if (intent.getExtras() == null)
        {
            return;
        }

        // Extract notification ID and the built notification from broadcast extras
        int notificationId = intent.getExtras().getInt("notificationId");
        // Returns null if the extra is absent, and the check below handles that case.
        Notification newNotification = intent.getExtras().getParcelable("notification");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (manager == null || newNotification == null) 
        {
            Log.d(TAG, "Notification Manager Not Found or notification is null!");
            return;
        }

        // If a notification with this id is already shown, this one replaces it.
        manager.notify(notificationId, newNotification);
    }
}
