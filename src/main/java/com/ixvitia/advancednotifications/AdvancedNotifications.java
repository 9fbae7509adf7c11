package com.ixvitia.advancednotifications;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.BuildCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Advanced Local Notifications interface
 * Creating this object in the user's Activity.onCreate() allows for the interface to be usable.
 * NotificationInteractionCallbackSet() is required in order for notifications to call their callbacks.
 */
public class AdvancedNotifications
{
	// Request identification
	private	final	int		RC_PERMISSION_REQUEST = 9248;

	private			AdvancedNotificationChannelManager	mNotificationChannelManager =	null;
	private			AdvancedNotificationNotificationManager	mNotificationManager =			null;
	private			NotificationManager	mCoreNotificationManager =	null;

	private	static	final	String			PREF_NAME = "PG_NotificationPrefs";
	private static	final	String			PREF_KEY = "notificationData";
	private final	Activity				mGameActivity;

	private			int						LaunchNotificationId = -1;
	private			String					LaunchNotificationArgument = null;

	private			boolean					havePreferences = false;
	/**
	 * These three lists are parallel: the constructor always appends to all three together, so
	 * index ii refers to the same entry in each.
	 */
	List<Integer>							notificationIdList = new ArrayList<>();
	List<String>							argumentList = new ArrayList<>();
	List<Long>								timeMillisList = new ArrayList<>();
	/** The stored entries that the constructor read; only these are deleted once delivered. */
	Set<String>								loadedSet = new HashSet<>();

	/**
	 * @brief ScheduleNotification Schedules a Notification to appear at a given point in time
	 * @param notificationId Identification number
	 * @param year Time year
	 * @param month Time month
	 * @param day Time day of month
	 * @param hour Time hour of day
	 * @param minute Time minute of hour
	 * @param second Time second of minute
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult ScheduleNotification(int notificationId, int year, int month, int day, int hour, int minute, int second)
	{
		return mNotificationManager.ScheduleNotification(notificationId, year, month, day, hour, minute, second);
	}

	/**
	 * @brief ScheduleNotification Schedules a Notification to appear at a given point in time
	 * @param notificationId Identification number
	 * @param epochTimeMillis Epoch time stamp in milliseconds
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult ScheduleNotification(int notificationId, long epochTimeMillis)
	{
		return mNotificationManager.ScheduleNotification(notificationId, epochTimeMillis);
	}

	/**
	 * @brief AdvancedNotifications Constructor
	 * @param gameActivity The game's activity
	 * @param intent Intent the activity was started with
	 * @param cppActivityClass Activity class notifications are routed to
	 */
	public AdvancedNotifications(Activity gameActivity, Intent intent, Class<?> cppActivityClass)
	{
		mGameActivity =				gameActivity;
		// Kept alongside the wrapper managers, which receive the activity and build their own
		// state from it.
		mCoreNotificationManager =	(NotificationManager) gameActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationChannelManager =	new AdvancedNotificationChannelManager(mGameActivity);
		// Notification actions and taps are routed to cppActivityClass; onNewIntent expects the
		// extras "notificationId", "argument" and "isAutoCancel".
		mNotificationManager =			new AdvancedNotificationNotificationManager(mGameActivity, mNotificationChannelManager, cppActivityClass);

		// Both an id other than -1 and a non-null argument are needed before the launch click is
		// delivered; either one alone is ignored.
		if(intent.getExtras() != null)
		{
			LaunchNotificationId =			intent.getExtras().getInt("notificationId", -1);
			LaunchNotificationArgument =	intent.getExtras().getString("argument");
		}

		SharedPreferences						prefs = mGameActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// The set comes from SharedPreferences and is only read here; its iteration order is
		// unspecified, so replayed clicks are not in time order.
		Set<String>								storedSet = prefs.getStringSet(PREF_KEY, new HashSet<>());
		loadedSet.addAll(storedSet);

		for (String entry : storedSet)
		{
			// Stored entries have the form "id,argument,epochMillis". An argument that contains a
			// comma splits into more than three parts, so its entry is skipped. A non-numeric id
			// or time throws NumberFormatException out of the constructor.
			String[]							parts = entry.split(",");
			if (parts.length == 3)
			{
				notificationIdList.add(Integer.parseInt(parts[0]));
				argumentList.add(parts[1]);
				timeMillisList.add(Long.parseLong(parts[2]));
				// This stays false when every stored entry is malformed. In that case
				// NotificationInteractionCallbackSet leaves the stored key in place rather than
				// removing it.
				havePreferences = true;
			}
		}
	}

	/**
	 * @brief AddAction Allows for a Notification to implement a selectable Action
	 * @param notificationId Identification number
	 * @param id Identification number for the action
	 * @param text Name of the action
	 * @param identifier Callback argument name
	 * @param requireAppRelaunch Whether the action relaunches the application
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult AddAction(int notificationId, int id, String text, String identifier, boolean requireAppRelaunch)
	{
		return mNotificationManager.AddAction(notificationId, id, text, identifier, requireAppRelaunch);
	}

	/**
	 * @brief BuildNotification Creates a Notification (Not shown, requires Notify())
	 * @param notificationId Identification number
	 * @param title Notification title text
	 * @param message Notification body text
	 * @param channel Name of a pre-made notification channel
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult BuildNotification(int notificationId, String title, String message, String channel)
	{
		return mNotificationManager.BuildNotification(notificationId, channel, title, message);
	}

	/**
	 * @brief BuildNotificationChannel Creates a Notification Channel
	 * @param channel Identification name
	 * @param desc Channel description
	 * @param importance Channel Importance
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult BuildNotificationChannel(String channel, String desc, int importance)
	{
		return mNotificationChannelManager.BuildNotificationChannel(channel, desc, importance);
	}

	/**
	 * @brief BuildNotificationChannelGroup Creates a Notification Channel Group
	 * @param id Identification name
	 * @param desc Channel Group description
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult BuildNotificationChannelGroup(String id, String desc)
	{
		return mNotificationChannelManager.BuildNotificationChannelGroup(id, desc);
	}

	/**
	 * @brief CancelScheduledNotification Destroys a Notification that has been scheduled
	 * @param notificationId Identification number
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult CancelScheduledNotification(int notificationId)
	{
		return mNotificationManager.CancelScheduledNotification(notificationId);
	}

	/**
	 * @brief DeleteNotificationChannel Destroys an existing notification channel
	 * @param name Name of the notification channel
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult DeleteNotificationChannel(String name)
	{
		return mNotificationChannelManager.DeleteNotificationChannel(name);
	}

	/**
	 * @brief DeleteNotificationChannelGroup Destroys an existing notification channel group
	 * @param name Name of the notification channel group
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult DeleteNotificationChannelGroup(String name)
	{
		return mNotificationChannelManager.DeleteNotificationChannelGroup(name);
	}

	/**
	 * @brief GetCreatedNotificationChannelGroups Gets a list of notification channel groups since the start
	 *	of the application
	 * @return A List of NotificationChannelGroup objects
	 */
	public List<NotificationChannelGroup> GetCreatedNotificationChannelGroups()
	{
		return mNotificationChannelManager.GetCreatedNotificationChannelGroups();
	}

	/**
	 * @brief GetCreatedNotificationChannels Gets a list of notification channels since the start
	 *	of the application
	 * @return A List of NotificationChannel objects
	 */
	public List<NotificationChannel> GetCreatedNotificationChannels()
	{
		return mNotificationChannelManager.GetCreatedNotificationChannels();
	}

	/**
	 * @brief HasNotificationPermission Checks to see if the user allows us to send them
	 *	notifications
	 * @return True if we have permission
	 */
	public boolean HasNotificationPermission()
	{
		return ContextCompat.checkSelfPermission(mGameActivity, NotificationPermission) ==
			PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @brief NotificationInteractionCallbackSet Communicates to the C++ that the receiver is now
	 *	able to handle the callback without crashing the application
	 */
	public void NotificationInteractionCallbackSet()
	{
		// Notifications launched the application, send it into the callback
		if(LaunchNotificationId != -1 && LaunchNotificationArgument != null)
		{
			// The launch intent carries no trigger time, so the moment of delivery is reported
			// instead.
			CPPNotificationClicked(LaunchNotificationId, LaunchNotificationArgument, System.currentTimeMillis());
			LaunchNotificationId =			-1;
			LaunchNotificationArgument =	null;
		}

		SharedPreferences		prefs = mGameActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Entries stored since the constructor read its own; the listener gets them below.
		Set<String>				newerSet = new HashSet<>();

		if (havePreferences)
		{
			for (int ii = 0; ii < notificationIdList.size(); ++ii)
			{
				CPPNotificationClicked(notificationIdList.get(ii),
					argumentList.get(ii), timeMillisList.get(ii));
			}
			notificationIdList.clear();
			argumentList.clear();
			timeMillisList.clear();
			newerSet.addAll(prefs.getStringSet(PREF_KEY, new HashSet<>()));
			newerSet.removeAll(loadedSet);

			// Delete memory
			SharedPreferences.Editor		deleteEditor = prefs.edit();
			deleteEditor.remove(PREF_KEY);
			deleteEditor.apply();

			havePreferences = false;
		}

		// Handle any responses that arrive from now on
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		if (!newerSet.isEmpty())
			prefs.edit().putStringSet(PREF_KEY, newerSet).apply();
	}

	/**
	 * @brief Notify Posts a Notification to the User
	 * @param notificationId Identification number
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult Notify(int notificationId)
	{
		return mNotificationManager.Notify(notificationId);
	}

	/**
	 * @brief OpenNotificationChannelSettings Opens a screen for the user to adjust the
	 *	flags and settings of our NotificationChannel
	 * @param channel Channel in question
	 */
	public void OpenNotificationChannelSettings(String channel)
	{
		mNotificationChannelManager.OpenNotificationChannelSettings(channel);
	}

	/**
	 * @brief RemoveNotification Pulls a given notification from the display panel
	 * @param notificationId Identification number
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult RemoveNotification(int notificationId)
	{
		return mNotificationManager.RemoveNotification(notificationId);
	}

	/**
	 * @brief RequestNotificationPermission Sends a request to the user wanting permission to send
	 *	them local notifications
	 * @note Reports a denied result on Android 12 and below
	 */
	public void RequestNotificationPermission()
	{
		// Below Android 13, POST_NOTIFICATIONS cannot be requested at runtime. The native side
		// gets an immediate false instead of waiting for a dialog.
		if(!BuildCompat.isAtLeastT())
		{
			CPPRequestPermissionResult(false);
			return;
		}

		// The result arrives through onRequestPermissionsResult, which the hosting activity must
		// forward.
		ActivityCompat.requestPermissions(mGameActivity, new String[]{ NotificationPermission }, RC_PERMISSION_REQUEST);
	}

	/**
	 * @brief RevokeNotificationPermission Causes the OS to clear out our ability to send
	 *	onto the user
	 * @note Stub for Android 12 and below
	 */
	public void RevokeNotificationPermission()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// The revocation takes effect only after the app process is killed, not immediately.
			// Before Android 13 nothing happens.
			mGameActivity.revokeSelfPermissionOnKill(NotificationPermission);
		}
	}

	/**
	 * @brief SaveNotificationChannel Saves a notification channel to local storage
	 * @param name Identification string
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SaveNotificationChannel(String name)
	{
		return mNotificationChannelManager.SaveNotificationChannel(name);
	}

	/**
	 * @brief SaveNotificationChannelGroup Saves a notification channel group to local storage
	 * @param name Identification string
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SaveNotificationChannelGroup(String name)
	{
		return mNotificationChannelManager.SaveNotificationChannelGroup(name);
	}

	/**
	 * @brief SetBigPicture Applies a BigPicture to a BigPictureStyle
	 * @param notificationId Identification number
	 * @param clearPicture If we want to reset to having no image
	 * @param pixels Pixels platform independent format
	 * @param width width in pixels
	 * @param height height in pixels
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetBigPicture(int notificationId, boolean clearPicture, int[] pixels, int width, int height)
	{
		return mNotificationManager.SetBigPicture(notificationId, clearPicture, pixels, width, height);
	}

	/**
	 * @brief SetBigText Applies a new extended body text to a Notification
	 * @param notificationId Identification number
	 * @param text Extended string content
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetBigText(int notificationId, String text)
	{
		return mNotificationManager.SetBigText(notificationId, text);
	}

	/**
	 * @brief SetLargeIcon Applies a new large icon to the notification
	 * @param notificationId Identification number
	 * @param pixels Pixels platform independent format
	 * @param width Width in pixels
	 * @param height Height in pixels
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetLargeIcon(int notificationId, int[] pixels, int width, int height)
	{
		return mNotificationManager.SetLargeIcon(notificationId, pixels, width, height);
	}

	/**
	 * @brief SetNotificationAutoCancel Sets whether the Notification is removed once the user taps it
	 * @param notificationId Identification number
	 * @param value Enabled/Disabled
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationAutoCancel(int notificationId, boolean value)
	{
		return mNotificationManager.SetNotificationAutoCancel(notificationId, value);
	}

	/**
	 * @brief SetNotificationCalendarTime Adjusts a scheduled notification to occur at a window in time
	 * @param notificationId Identification number
	 * @param year Time year
	 * @param month Time month
	 * @param day Time day of month
	 * @param hour Time hour of day
	 * @param minute Time minute of hour
	 * @param second Time second of minute
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationCalendarTime(int notificationId, int year, int month, int day, int hour, int minute, int second)
	{
		return mNotificationManager.SetNotificationCalendarTime(notificationId, year, month, day, hour, minute, second);
	}

	/**
	 * @brief SetNotificationChannelDescription Applies a new string description to an existing channel
	 * @param channel Channel identifier
	 * @param desc New description
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationChannelDescription(String channel, String desc)
	{
		return mNotificationChannelManager.SetNotificationChannelDescription(channel, desc);
	}

	/**
	 * @brief SetNotificationChannelGroup Assigns a channel to a channel group
	 * @param channel Channel identification name
	 * @param group Channel group identification name
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationChannelGroup(String channel, String group)
	{
		return mNotificationChannelManager.SetNotificationChannelGroup(channel, group);
	}

	/**
	 * @brief SetNotificationChannelGroupDescription Applies a new string description to an existing channel group
	 * @param group Channel group identifier
	 * @param desc New description
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationChannelGroupDescription(String group, String desc)
	{
		return mNotificationChannelManager.SetNotificationChannelGroupDescription(group, desc);
	}

	/**
	 * @brief SetNotificationColor Sets a new notification color
	 * @param notificationId Identification number
	 * @param color Modifies how the notification looks when created
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationColor(int notificationId, int color)
	{
		return mNotificationManager.SetNotificationColor(notificationId, color);
	}

	/**
	 * @brief SetNotificationEpochTime Adjusts a scheduled notification to occur at a point time
	 * @param notificationId Identification number
	 * @param epochTimeMillis Epoch time in milliseconds
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationEpochTime(int notificationId, long epochTimeMillis)
	{
		return mNotificationManager.SetNotificationEpochTime(notificationId, epochTimeMillis);
	}

	/**
	 * @brief SetNotificationPublicVersion Adjusts the lockscreen display
	 * @param notificationId Identification number
	 * @param publicNoteId A secondary Notification identifier
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationPublicVersion(int notificationId, int publicNoteId)
	{
		return mNotificationManager.SetNotificationPublicVersion(notificationId, publicNoteId);
	}

	/**
	 * @brief SetNotificationSmallIcon Applies a new small icon, displayed adjacent to the text
	 * @param notificationId Identification number
	 * @param pixels Pixels argb32
	 * @param width Width in pixels
	 * @param height height in pixels
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationSmallIcon(int notificationId, int[] pixels, int width, int height)
	{
		return mNotificationManager.SetNotificationSmallIcon(notificationId, pixels, width, height);
	}

	/**
	 * @brief SetNotificationVisibility Sets a new notification visibility preference (lockscreen)
	 * @param notificationId Identification number
	 * @param visibilityId Visibility identifier
	 * @return NotificationResult object describing the success of the operation
	 */
	public NotificationResult SetNotificationVisibility(int notificationId, int visibilityId)
	{
		return mNotificationManager.SetNotificationVisibility(notificationId, visibilityId);
	}

	/**
	 * @brief ShouldShowPermissionRationale Determines whether we should show a dialog or not
	 *	for asking the user for permissions
	 * @return True if a rationale statement should be shown to the user
	 */
	public boolean ShouldShowPermissionRationale()
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(mGameActivity, NotificationPermission);
	}

	/**
	 * @brief Functions that are expected to be called by the core game activity
	 */
	public void onNewIntent(Intent intent)
	{
		if(intent.getExtras() != null)
		{
			int				notificationId;
			String			argument;
			boolean			autoCancel;

			notificationId =	intent.getExtras().getInt("notificationId", -1);
			argument =			intent.getExtras().getString("argument");

			// A notification was interacted with, send it into the callback
			if(notificationId != -1 && argument != null)
			{
				CPPNotificationClicked(notificationId, argument, System.currentTimeMillis());
				// The notification is dismissed here only when the intent flagged it as
				// auto-cancel.
				autoCancel =		intent.getExtras().getBoolean("isAutoCancel", false);
				if(autoCancel)
				{
					mCoreNotificationManager.cancel(notificationId);
				}
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes other than RC_PERMISSION_REQUEST belong to the host activity and are
		// ignored here.
		switch (requestCode)
		{
			case RC_PERMISSION_REQUEST:
			{
				// An interrupted request delivers empty arrays, which is reported as denied. Only
				// the first result is read, because exactly one permission is requested.
				if(permissions.length > 0 && grantResults.length > 0)
				{
					CPPRequestPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
				else
				{
					CPPRequestPermissionResult(false);
				}
			} break;
		}
	}

	/**
	 * @brief Native C++ interface functions
	 */
	public static native void CPPNotificationClicked(int notificationId, String argument, long timeTriggeredMillis);
	public static native void CPPRequestPermissionResult(boolean value);

	/**
	 * Field initializers run before the constructor body, so this is set before any method uses
	 * it.
	 */
	private final	String	NotificationPermission = Manifest.permission.POST_NOTIFICATIONS;

	private final	String	TAG = "PGAN";

	/**
	 * Kept in a field because SharedPreferences holds change listeners weakly. A listener that
	 * only a local variable references could be garbage collected and stop receiving changes.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
		{
			if (key.equals(PREF_KEY))
			{
				// Removing PREF_KEY below fires this listener again with the same key. This check
				// ends that second call, because the key no longer exists.
				if (prefs.contains(PREF_KEY))
				{
					Set<String>	storedSet = prefs.getStringSet(PREF_KEY, new HashSet<>());
					for (String entry : storedSet)
					{
						String[] parts = entry.split(",");
						if (parts.length == 3)
						{
							// Persisted clicks keep the time that was stored with them, whereas
							// live clicks are stamped with the current time.
							AdvancedNotifications.CPPNotificationClicked(Integer.parseInt(parts[0]), parts[1], Long.parseLong(parts[2]));
						}
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.remove(PREF_KEY);  // Clear after processing
					editor.apply();
				}
			}
		}
	};
}
