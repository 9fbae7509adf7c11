/*
 * Handles taps on background notification actions. It reads the notification id, argument and
 * auto-cancel flag from the broadcast and appends a record of the tap to the app's private shared
 * preferences. It then dismisses the notification if the flag asks for it. Records build up as a
 * string set under one key, so each tap stays stored until something removes it.
 */
package com.ixvitia.advancednotifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AdvancedNotificationBroadcastReceiver extends BroadcastReceiver
{
    private static final String PREF_NAME = "PG_NotificationPrefs";
    private static final String PREF_KEY = "notificationData";
    private static final String TAG  = "PGAN";

    /**
     * Each record is "id,argument,timestamp": id 7, argument "gold" and time 12345 give
     * "7,gold,12345". A null argument is written as the text "null" by string concatenation.
     */
    private void saveNotificationData(Context context, int notificationId, String argument, long timestamp) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A copy: the set that getStringSet returns must not be changed.
        Set<String> notificationDataSet = new HashSet<>(sharedPreferences.getStringSet(PREF_KEY, new HashSet<>()));

        String notificationData = notificationId + "," + argument + "," + timestamp;
        notificationDataSet.add(notificationData);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_KEY);
        editor.apply();

        editor.putStringSet(PREF_KEY, notificationDataSet);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Check if the broadcast contains any extras
        if (intent.getExtras() == null)
        {
            return;
        }

        // Extract notification ID, argument and auto cancel flag from broadcast extras
        int notificationId = intent.getExtras().getInt("notificationId");
        String argument = intent.getExtras().getString("argument");
        long timestamp = System.currentTimeMillis();
        // If the extra is missing, the flag is false and the notification stays on screen.
        boolean shouldCancelNotification = intent.getExtras().getBoolean("isAutoCancel", false);
        Log.d(TAG, "Broadcast Receiver: Triggered");

        saveNotificationData(context, notificationId, argument, timestamp);

        //check if the notification should be dismissed (auto cancel)
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && shouldCancelNotification) {
            manager.cancel(notificationId);
        } else {
            Log.d(TAG, "Broadcast Receiver: Not cancelling...");
        }
    }
}
