/*
 * Builds, posts and schedules notifications keyed by an integer id. BuildNotification stores a
 * Notification.Builder for an id after the channel manager confirms the channel has been created.
 * The Set and AddAction methods then change that builder. Notify builds and posts it at once, and
 * ScheduleNotification builds it and sets an alarm whose broadcast carries the built notification
 * to the scheduler receiver. Because the notification is built when the alarm is set, changes made
 * to the builder afterwards don't reach that alarm unless it is scheduled again. Action counts per
 * id are kept beside the builders and reset when the notification is built again or removed.
 */
package com.ixvitia.advancednotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AdvancedNotificationNotificationManager
{
    private final Class<?> mGameActivityClass;
    private final Activity mGameActivity;
    private final String TAG = "PGAN";
    /**
     * An action type of 1 sends a broadcast to the background receiver without opening the app.
     * Any other value opens the game activity.
     */
    private final int ACTION_TYPE_BACKGROUND = 1;
    private NotificationManager mNotificationManager;
    private AdvancedNotificationChannelManager mChannelManager;
    /**
     * Builders of notifications that have been built but not removed, keyed by notification id.
     */
    private Map<Integer, Notification.Builder> mNotifications = new HashMap<>();
    /**
     * Number of actions added to each notification id. An id with no entry has none.
     */
    private Map<Integer, Integer> mNotificationActions = new HashMap<>();
    
    /**
     * Uses the device's local time zone. Month is zero-based as in Calendar, so 0 is January.
     * Calendar is lenient by default, so out-of-range fields roll over: day 32 of month 0 becomes
     * the first day of month 1.
     */
    public NotificationResult ScheduleNotification(int id, int year, int month, int day, int hour, int minute, int second)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Calendar calendar = Calendar.getInstance();
        try
        {
            calendar.set(year, month, day, hour, minute, second);
        } catch (IllegalArgumentException e) {
            return new NotificationResult(false, "Invalid date/time parameters: " + e.getMessage());
        }
        
        Schedule(id, calendar.getTimeInMillis());
        
        return new NotificationResult(true);
    }
    
    public NotificationResult ScheduleNotification(int id, long epochMilliseconds)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        // An epoch time stamp, as in SetNotificationEpochTime: it fires at that point in time.
        Schedule(id, epochMilliseconds);
        
        return new NotificationResult(true);
    }
    
    public AdvancedNotificationNotificationManager(Activity activity, AdvancedNotificationChannelManager channelManager, Class<?> gameActivityClass)
    {
        mGameActivity = activity;
        mChannelManager = channelManager;
        mGameActivityClass = gameActivityClass;
        mNotificationManager = (NotificationManager) mGameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The request code is the notification id. Scheduling the same id again yields the same
     * PendingIntent, which replaces the earlier alarm, and FLAG_UPDATE_CURRENT puts the new extras
     * in it. RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device.
     * setAndAllowWhileIdle lets the alarm fire in idle mode, though the system may deliver it
     * late.
     */
    private void Schedule(int id, long triggerTimeMillis)
    {
        Intent broadcastIntent = new Intent(mGameActivity, AdvancedNotificationSchedulerReceiver.class);
        broadcastIntent.setAction("com.ixvitia.advancednotifications.BROADCAST_TWO");
        // Builds a copy now, so the alarm posts the notification as it was at this call.
        broadcastIntent.putExtra("notification", mNotifications.get(id).build());
        broadcastIntent.putExtra("notificationId", id);
        
        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(mGameActivity, id, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) mGameActivity.getSystemService(Context.ALARM_SERVICE);
        
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMillis, broadcastPendingIntent);
    }
    
    /**
     * The count check lets each notification have at most three actions: the counts go 0, 1, 2, 3,
     * and at 3 the next call is rejected.
     */
    public NotificationResult AddAction(int id, int actionType, String title, String argument, boolean autoCancel)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }

        if (mNotificationActions.containsKey(id) && mNotificationActions.get(id) > 2) 
        {
            String errorMessage = "Notification with id '" + id + "' already has the maximum number of actions.";
            return new NotificationResult(false, errorMessage);
        }
        
        // The count is stored before the pending intent exists, so a failure further down still
        // uses up a slot.
        int actionId = mNotificationActions.getOrDefault(id, 0) + 1;
        mNotificationActions.put(id, actionId);
        // Gives each action its own request code: id 4 with its second action uses 42. That can be
        // the request code of notification 42's body, so foreground actions carry an intent action
        // that keeps their pending intent apart from the body's.
        actionId = (id * 10) + actionId;

        PendingIntent pendingIntent;
        
        // A background action goes to the broadcast receiver, which records the tap and may cancel
        // the notification. Every other type opens the activity with the same extras.
        if (actionType == ACTION_TYPE_BACKGROUND) 
        {
            Intent broadcastIntent = new Intent(mGameActivity, AdvancedNotificationBroadcastReceiver.class);
            broadcastIntent.setAction("com.ixvitia.advancednotifications.BROADCAST_ONE");
            broadcastIntent.putExtra("argument", argument);
            broadcastIntent.putExtra("notificationId", id);
            broadcastIntent.putExtra("isAutoCancel", autoCancel);
            
            pendingIntent = PendingIntent.getBroadcast(mGameActivity, actionId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } 
        else 
        {
            Intent notificationIntent = new Intent(mGameActivity, mGameActivityClass);
            notificationIntent.setAction("com.ixvitia.advancednotifications.ACTION");
            notificationIntent.putExtra("argument", argument);
            notificationIntent.putExtra("notificationId", id);
            notificationIntent.putExtra("isAutoCancel", autoCancel);
            // NEW_TASK is needed to start the activity from the notification. CLEAR_TOP reuses the
            // activity if it is already in the task.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(mGameActivity, actionId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // The action icon is the app's drawable resource named "icon", the same one
        // BuildNotification uses for the small icon.
        mNotifications.get(id).addAction(new Notification.Action.Builder(mGameActivity.getResources().getIdentifier("icon", "drawable", mGameActivity.getPackageName()), title, pendingIntent).build());
        
        return new NotificationResult(true);
    }
    
    /**
     * The channel must already be saved at the system; a channel that was only built fails through
     * HasNotificationChannel. Building an id again replaces its builder, so earlier styles and
     * actions are lost.
     */
    public NotificationResult BuildNotification(int id, String channelId, String title, String text)
    {
        // Check if the notification channel exists
        NotificationResult result = mChannelManager.HasNotificationChannel(channelId);
        if (!result.getResult()) 
        {
            return result;
        }
        
        // Create an intent to open the game activity when the notification is clicked
        Intent notificationIntent = new Intent(mGameActivity, mGameActivityClass);
        // When the body is tapped, the title goes to the activity as the argument.
        notificationIntent.putExtra("argument", title);
        notificationIntent.putExtra("notificationId", id); // Pass notification ID
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification id, and the intent has no action, which keeps this
        // pending intent apart from the action intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(mGameActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Build the notification
        Notification.Builder builder = new Notification.Builder(mGameActivity)
            .setSmallIcon(mGameActivity.getResources().getIdentifier("icon", "drawable", mGameActivity.getPackageName()))
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent);
        
        builder.setChannelId(channelId);
        
        mNotifications.put(id, builder);
        // Resets the action count to match the new builder, which has no actions.
        mNotificationActions.remove(id);
        
        return new NotificationResult(true);
    }
    
    /**
     * Builds a PendingIntent that matches the one from Schedule: same component, action and
     * request code. Extras play no part in the match, so the alarm set earlier for this id is
     * found. It returns success whether or not an alarm existed. A notification already posted
     * stays on screen.
     */
    public NotificationResult CancelScheduledNotification(int id)
    {
        Intent broadcastIntent = new Intent(mGameActivity, AdvancedNotificationSchedulerReceiver.class);
        broadcastIntent.setAction("com.ixvitia.advancednotifications.BROADCAST_TWO");
        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(mGameActivity, id, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager alarmManager = (AlarmManager) mGameActivity.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(broadcastPendingIntent);
        broadcastPendingIntent.cancel();
        
        return new NotificationResult(true);
    }
    
    /**
     * Posting again with the same id replaces the notification already shown under it.
     */
    public NotificationResult Notify(int id)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotificationManager.notify(id, mNotifications.get(id).build());

        return new NotificationResult(true);
    }
    
    /**
     * Dismisses the posted notification and forgets the builder. An alarm that is already
     * scheduled carries its own built copy, so it still fires unless CancelScheduledNotification
     * is called.
     */
    public NotificationResult RemoveNotification(int id)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }

        mNotifications.remove(id);
        mNotificationActions.remove(id);
        
        mNotificationManager.cancel(id);
        
        return new NotificationResult(true);
    }
    
    /**
     * Pixels are ARGB ints in row order. The array needs at least width*height entries, so a 64x32
     * picture needs 2048.
     */
    public NotificationResult SetBigPicture(int id, boolean hideLargeIcon, int[] pixels, int width, int height)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (texture == null) 
        {
            String errorMessage = "Notification with id '" + id + "' failed to create large picture from Texture.";
            return new NotificationResult(false, errorMessage);
        }
        // The stride equals the width, so rows are packed with no padding between them.
        texture.setPixels(pixels, 0, width, 0, 0, width, height);

        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
            .bigPicture(texture);

        if (hideLargeIcon) 
        {
            // The cast picks the Bitmap overload. A null bitmap there hides the large icon in the
            // expanded view.
            bigPictureStyle.bigLargeIcon((Bitmap)null);
        }
        
        // A builder holds one style, so SetBigPicture and SetBigText replace each other, and the
        // last call wins.
        mNotifications.get(id).setStyle(bigPictureStyle);
        
        return new NotificationResult(true);
    }
    
    public NotificationResult SetBigText(int id, String text)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }

        mNotifications.get(id).setStyle(new Notification.BigTextStyle().bigText(text));
        
        return new NotificationResult(true);
    }
    
    /**
     * Takes the same pixel layout as SetBigPicture: ARGB ints in rows of width, and at least
     * width*height entries.
     */
    public NotificationResult SetLargeIcon(int id, int[] pixels, int width, int height)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (texture == null) 
        {
            String errorMessage = "Notification with id '" + id + "' failed to create large icon from Texture.";
            return new NotificationResult(false, errorMessage);
        }
        texture.setPixels(pixels, 0, width, 0, 0, width, height);
        
        mNotifications.get(id).setLargeIcon(texture);
        
        return new NotificationResult(true);
    }
    
    public NotificationResult SetNotificationAutoCancel(int id, boolean autoCancel)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }

        mNotifications.get(id).setAutoCancel(autoCancel);

        return new NotificationResult(true);
    }
    
    /**
     * Sets only the time shown on the notification. When it fires is set through
     * ScheduleNotification. The same Calendar rules apply: zero-based month, local time zone, and
     * lenient roll-over.
     */
    public NotificationResult SetNotificationCalendarTime(int id, int year, int month, int day, int hour, int minute, int second)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Calendar calendar = Calendar.getInstance();
        try
        {
            calendar.set(year, month, day, hour, minute, second);
        } catch (IllegalArgumentException e) {
            return new NotificationResult(false, "Invalid date/time parameters: " + e.getMessage());
        }
        
        mNotifications.get(id).setWhen(calendar.getTimeInMillis());

        return new NotificationResult(true);
    }
    
    public NotificationResult SetNotificationColor(int id, int color)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        // The color is set together with colorized mode, so it fills the notification background
        // where the system allows it, not only the accent.
        mNotifications.get(id).setColor(color);
        mNotifications.get(id).setColorized(true);
        
        return new NotificationResult(true);
    }
    
    public NotificationResult SetNotificationEpochTime(int id, long epochMilliseconds)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotifications.get(id).setWhen(epochMilliseconds);

        return new NotificationResult(true);
    }
    
    /**
     * The public notification is built now, so later changes to publicId don't reach the copy
     * stored in notification id.
     */
    public NotificationResult SetNotificationPublicVersion(int id, int publicId)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        if (!mNotifications.containsKey(publicId)) 
        {
            String errorMessage = "Public Notification with id '" + publicId + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Notification builtNotification = mNotifications.get(publicId).build();
        
        if (builtNotification == null) 
        {
            String errorMessage = "Failed to build public notification with id '" + publicId + "'.";
            return new NotificationResult(false, errorMessage);
        }
        
        mNotifications.get(id).setPublicVersion(builtNotification);
        
        return new NotificationResult(true);
    }
    
    /**
     * Takes ARGB pixels as in SetLargeIcon. The bitmap icon replaces the drawable resource set in
     * BuildNotification.
     */
    public NotificationResult SetNotificationSmallIcon(int id, int[] pixels, int width, int height)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }
        
        Bitmap texture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (texture == null) 
        {
            String errorMessage = "Notification with id '" + id + "' failed to create small icon from Texture.";
            return new NotificationResult(false, errorMessage);
        }
        texture.setPixels(pixels, 0, width, 0, 0, width, height);
        
        mNotifications.get(id).setSmallIcon(Icon.createWithBitmap(texture));
        
        return new NotificationResult(true);
    }
    
    /**
     * The value goes unchecked to the builder. Notification's VISIBILITY_PUBLIC,
     * VISIBILITY_PRIVATE and VISIBILITY_SECRET constants are the meaningful values.
     */
    public NotificationResult SetNotificationVisibility(int id, int visibility)
    {
        if (!mNotifications.containsKey(id)) 
        {
            String errorMessage = "Notification with id '" + id + "' does not exist.";
            return new NotificationResult(false, errorMessage);
        }

        mNotifications.get(id).setVisibility(visibility);

        return new NotificationResult(true);
    }
}
