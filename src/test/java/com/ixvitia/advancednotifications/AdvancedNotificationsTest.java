/*
 * Drives the notification helper through a Robolectric-built game activity, calling it as the game
 * would and checking the outcome through the shadow notification manager, alarm manager and
 * activity, the helper's shared preferences, and the calls NativeSide records. setUp resets
 * NativeSide, then each test calls start, or startWithChannel, which also builds and saves a
 * "general" channel, so that game and notifications point at a fresh activity. Refusals are
 * checked against the exact failure text of NotificationResult, so rewording a message in the
 * helper breaks these expectations.
 */
package com.ixvitia.advancednotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.provider.Settings;

import host.GameActivity;
import host.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** Each job of AdvancedNotifications, run from the game host's activity as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedNotificationsTest
{
    /**
     * Key under which taps wait in the helper's preferences; the launch test seeds it, and the tap
     * tests expect it absent once taps have been delivered.
     */
    private static final String PREF_KEY = "notificationData";

    /**
     * Kept so a test can hand a started intent back to the same activity through newIntent, as the
     * foreground-tap test does.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private AdvancedNotifications notifications;

    @Before
    public void setUp()
    {
        // Runs before any activity exists, so calls recorded in an earlier test cannot inflate the
        // counts that clicks() returns.
        NativeSide.reset();
    }

    private void start(Intent intent)
    {
        // setup() takes the activity through create, start and resume, so whatever the activity
        // does with the launch intent's extras has already happened when start returns; the
        // launch-tap test depends on that.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
        notifications = game.notifications;
    }

    private void startWithChannel()
    {
        start(new Intent());
        // Both steps must succeed before a notification can use "general": building alone leaves
        // the channel staged, and BuildNotification refuses a staged channel.
        assertTrue(notifications.BuildNotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT).getResult());
        assertTrue(notifications.SaveNotificationChannel("general").getResult());
    }

    private static SharedPreferences prefs()
    {
        // The tests read and seed this file directly on the application context, so the name must
        // match the one the helper uses, or the launch test's seeded taps are never seen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PG_NotificationPrefs", Context.MODE_PRIVATE);
    }

    private NotificationManager notificationManager()
    {
        return game.getSystemService(NotificationManager.class);
    }

    private Notification posted(int id)
    {
        // Gives null when nothing with that id is posted; the remove, schedule and action tests
        // rely on that to show a notification is gone or not yet shown.
        return shadowOf(notificationManager()).getNotification(id);
    }

    private static String title(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The id and argument of each CPPNotificationClicked call. */
    private static List<List<Object>> clicks()
    {
        // Each recorded call is an Object[] holding id, then argument, then any further values;
        // only the first two are kept, so a launch tap with id 5 and argument "daily" becomes [5,
        // "daily"].
        return NativeSide.calls("CPPNotificationClicked").stream().map(call -> Arrays.asList(call[0], call[1])).toList();
    }

    private static void assertRefused(String reason, NotificationResult result)
    {
        assertFalse(result.getResult());
        assertEquals(reason, result.getFailureReason());
    }

    private static long secondOf(int year, int month, int day, int hour, int minute, int second)
    {
        // Calendar months count from zero, so month 0 is January. set leaves the milliseconds of
        // the current instant in place, which is why the result is cut to whole seconds and
        // callers compare seconds as well.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis() / 1000;
    }

    @Test
    public void launchTapAndStoredTapsReachTheNativeSideOnce()
    {
        // A stored argument with a comma is not a valid entry and is skipped.
        prefs().edit().putStringSet(PREF_KEY, new HashSet<>(Arrays.asList("3,reward,1500", "4,a,b,1600"))).commit();
        // Of the two seeded entries, "3,reward,1500" splits into id 3, argument "reward" and time
        // 1500, while "4,a,b,1600" has four fields and is dropped. The tap that launched the
        // activity is expected first, ahead of the stored one.
        start(new Intent().putExtra("notificationId", 5).putExtra("argument", "daily"));

        assertEquals(Arrays.asList(Arrays.asList(5, "daily"), Arrays.asList(3, "reward")), clicks());
        // The stored time arrives as a long, so the third value of the second call must equal
        // 1500L rather than the int 1500.
        assertEquals(1500L, NativeSide.calls("CPPNotificationClicked").get(1)[2]);
        assertFalse(prefs().contains(PREF_KEY));
        // Calling the set-up step again must not replay taps already delivered: the click count
        // stays at two.
        notifications.NotificationInteractionCallbackSet();
        assertEquals(2, clicks().size());
    }

    @Test
    public void channelsAreDescribedSavedListedAndDeleted()
    {
        start(new Intent());
        assertTrue(notifications.BuildNotificationChannel("general", "General", NotificationManager.IMPORTANCE_HIGH).getResult());
        assertTrue(notifications.SetNotificationChannelDescription("general", "Everything").getResult());
        // A description set on a staged channel is not yet visible; only saved channels are
        // listed.
        assertTrue(notifications.GetCreatedNotificationChannels().isEmpty());

        assertTrue(notifications.SaveNotificationChannel("general").getResult());
        assertEquals("Everything", notificationManager().getNotificationChannel("general").getDescription());
        assertEquals("general", notifications.GetCreatedNotificationChannels().get(0).getId());

        assertTrue(notifications.DeleteNotificationChannel("general").getResult());
        assertTrue(notifications.GetCreatedNotificationChannels().isEmpty());
        // Deleting frees the id, so building "general" again is not refused as a duplicate.
        assertTrue(notifications.BuildNotificationChannel("general", "General", NotificationManager.IMPORTANCE_HIGH).getResult());
    }

    @Test
    public void groupsAreDescribedSavedJoinedListedAndDeleted()
    {
        startWithChannel();
        assertTrue(notifications.BuildNotificationChannelGroup("events", "Events").getResult());
        assertTrue(notifications.SetNotificationChannelGroupDescription("events", "Limited time").getResult());
        // The group must be saved before a channel can join it; assigning a staged group is
        // refused, as the refusal test shows.
        assertTrue(notifications.SaveNotificationChannelGroup("events").getResult());
        assertTrue(notifications.SetNotificationChannelGroup("general", "events").getResult());
        // "general" was already saved by startWithChannel; saving it again is what makes the new
        // group appear on the system channel.
        assertTrue(notifications.SaveNotificationChannel("general").getResult());

        assertEquals("events", notificationManager().getNotificationChannel("general").getGroup());
        NotificationChannelGroup group = notifications.GetCreatedNotificationChannelGroups().get(0);
        assertEquals("Limited time", group.getDescription());

        assertTrue(notifications.DeleteNotificationChannelGroup("events").getResult());
        assertTrue(notifications.GetCreatedNotificationChannelGroups().isEmpty());
        // The group's channels are deleted with it.
        assertRefused("Notification Channel with id 'general' does not exist.", notifications.BuildNotification(1, "Title", "Body", "general"));
    }

    @Test
    public void channelSettingsScreenIsOpenedForTheChannel()
    {
        start(new Intent());
        // No channel with this id was built in this test, and the settings screen is still
        // expected to open for it.
        notifications.OpenNotificationChannelSettings("general");

        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked once.
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shown.getAction());
        assertEquals("general", shown.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(game.getPackageName(), shown.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void notificationIsBuiltPostedAndRemoved()
    {
        startWithChannel();
        assertTrue(notifications.BuildNotification(1, "Title", "Body", "general").getResult());
        assertTrue(notifications.Notify(1).getResult());

        Notification notification = posted(1);
        assertEquals("Title", title(notification));
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("general", notification.getChannelId());
        // With no small icon set, the posted notification is expected to carry a default resource
        // icon.
        assertNotEquals(0, notification.getSmallIcon().getResId());

        assertTrue(notifications.RemoveNotification(1).getResult());
        assertNull(posted(1));
        // The removal drops the built notification as well as the posted one, so it cannot be
        // posted again without building it anew.
        assertRefused("Notification with id '1' does not exist.", notifications.Notify(1));
    }

    @Test
    public void lookIsAppliedToThePostedNotification()
    {
        startWithChannel();
        notifications.BuildNotification(1, "Title", "Body", "general");
        // Notification 2 is built only to serve as the public version of notification 1.
        notifications.BuildNotification(2, "Public", "Nothing secret", "general");
        // Four pixels for the 2 by 2 bitmaps used below: the array holds width times height
        // colors.
        int[] pixels = new int[4];
        Arrays.fill(pixels, Color.RED);

        assertTrue(notifications.SetBigText(1, "A longer body").getResult());
        assertTrue(notifications.SetLargeIcon(1, pixels, 2, 2).getResult());
        assertTrue(notifications.SetNotificationSmallIcon(1, pixels, 2, 2).getResult());
        assertTrue(notifications.SetNotificationColor(1, Color.BLUE).getResult());
        assertTrue(notifications.SetNotificationAutoCancel(1, true).getResult());
        assertTrue(notifications.SetNotificationVisibility(1, Notification.VISIBILITY_SECRET).getResult());
        assertTrue(notifications.SetNotificationPublicVersion(1, 2).getResult());
        assertTrue(notifications.SetNotificationEpochTime(1, 1234567890000L).getResult());
        notifications.Notify(1);

        Notification notification = posted(1);
        assertEquals("A longer body", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Icon.TYPE_BITMAP, notification.getLargeIcon().getType());
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        assertEquals(Color.BLUE, notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
        assertEquals("Public", title(notification.publicVersion));
        assertEquals(1234567890000L, notification.when);

        // Big picture and big text share the one style slot.
        assertTrue(notifications.SetBigPicture(1, true, pixels, 2, 2).getResult());
        // A later calendar time replaces the epoch time set earlier, and the next Notify picks up
        // both changes.
        assertTrue(notifications.SetNotificationCalendarTime(1, 2030, 0, 15, 9, 30, 0).getResult());
        notifications.Notify(1);
        notification = posted(1);
        // After SetBigPicture the style template is the big-picture one, so the big text set
        // before no longer applies.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(secondOf(2030, 0, 15, 9, 30, 0), notification.when / 1000);
    }

    @Test
    public void scheduledNotificationIsPostedAtItsTime() throws Exception
    {
        startWithChannel();
        notifications.BuildNotification(2, "Energy", "Your energy is full.", "general");
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));

        assertTrue(notifications.ScheduleNotification(2, 2030, 0, 15, 9, 30, 0).getResult());
        // peekNextScheduledAlarm leaves the alarm queued, so the next lines still see it.
        assertEquals(secondOf(2030, 0, 15, 9, 30, 0), alarms.peekNextScheduledAlarm().triggerAtTime / 1000);

        long epochTimeMillis = 1900000000000L;
        assertTrue(notifications.ScheduleNotification(2, epochTimeMillis).getResult());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(epochTimeMillis, alarm.triggerAtTime);
        // getNextScheduledAlarm removed the alarm it returned, and nothing is left behind, so
        // scheduling the same id again replaced the first alarm instead of adding a second one.
        assertNull(alarms.peekNextScheduledAlarm());

        assertNull(posted(2));
        // Firing the alarm's PendingIntent queues a broadcast; only after the main looper runs
        // idle is the notification posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Energy", title(posted(2)));
    }

    @Test
    public void cancelledScheduleNoLongerFires()
    {
        startWithChannel();
        notifications.BuildNotification(2, "Energy", "Your energy is full.", "general");
        notifications.ScheduleNotification(2, 1900000000000L);

        assertTrue(notifications.CancelScheduledNotification(2).getResult());
        assertNull(shadowOf(game.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void backgroundActionTapReachesTheNativeSideWithoutOpeningTheGame() throws Exception
    {
        startWithChannel();
        notifications.BuildNotification(1, "Title", "Body", "general");
        // The same call with 2 in the next test starts the activity, while with 1 both taps stay
        // in the background. The last argument decides whether the tap also removes the
        // notification: false keeps it posted, true removes it.
        assertTrue(notifications.AddAction(1, 1, "Later", "later", false).getResult());
        assertTrue(notifications.AddAction(1, 1, "Collect", "collect", true).getResult());
        notifications.Notify(1);
        Notification notification = posted(1);

        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(1, "later")), clicks());
        assertNotNull(posted(1));
        // A background tap is reported straight away and is not stored for later.
        assertFalse(prefs().contains(PREF_KEY));

        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, "collect"), clicks().get(1));
        assertNull(posted(1));
        // Neither background action started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void bodyAndForegroundActionTapsReachTheActivity() throws Exception
    {
        startWithChannel();
        notifications.BuildNotification(1, "Title", "Body", "general");
        assertTrue(notifications.AddAction(1, 2, "Open", "open", false).getResult());
        assertTrue(notifications.AddAction(1, 2, "Claim", "claim", true).getResult());
        // The body of notification 11 shares its request code with the first action of 1.
        notifications.BuildNotification(11, "Other", "Body", "general");
        notifications.Notify(1);
        Notification notification = posted(1);

        for (PendingIntent tap : Arrays.asList(notification.contentIntent, notification.actions[0].actionIntent, notification.actions[1].actionIntent))
        {
            // Sending a foreground tap only starts the activity. Its intent reaches the helper
            // once controller.newIntent hands the started intent to the running activity.
            tap.send();
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
            assertNotNull(posted(1));
            controller.newIntent(started);
        }
        // A body tap reports the notification's title as its argument, here "Title".
        assertEquals(Arrays.asList(Arrays.asList(1, "Title"), Arrays.asList(1, "open")), clicks().subList(0, 2));
        assertEquals(Arrays.asList(1, "claim"), clicks().get(2));
        // Only the "claim" action, added with true, removes the notification.
        assertNull(posted(1));
    }

    @Test
    public void permissionIsRequestedAndItsAnswerReported()
    {
        start(new Intent());
        notifications.RequestNotificationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);

        // Three answers: a grant for the same request code reports true, empty arrays for the same
        // code report false, and a different request code reports nothing, so exactly two results
        // are expected.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        game.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        game.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(Arrays.asList(true, false), NativeSide.calls("CPPRequestPermissionResult").stream().map(call -> call[0]).toList());
    }

    @Test
    public void permissionIsCheckedExplainedAndRevoked()
    {
        start(new Intent());
        // Robolectric starts without the permission granted and with no rationale to show.
        assertFalse(notifications.HasNotificationPermission());
        assertFalse(notifications.ShouldShowPermissionRationale());

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(notifications.HasNotificationPermission());
        assertTrue(notifications.ShouldShowPermissionRationale());

        notifications.RevokeNotificationPermission();
        // Right after the revoke request, the check is still expected to report the permission as
        // held.
        assertTrue(notifications.HasNotificationPermission());
    }

    @Test
    public void channelManagerRefusesDuplicatesEmptiesAndUnsavedIds()
    {
        start(new Intent());
        notifications.BuildNotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT);
        assertRefused("Notification Channel with id 'general' already exists.", notifications.BuildNotificationChannel("general", "Again", 3));
        // An id of a single space counts as empty, so ids are checked after blanks are set aside,
        // not only for zero length.
        assertRefused("Notification Channel id cannot be empty.", notifications.BuildNotificationChannel(" ", "Blank", 3));
        assertRefused("Notification Channel name cannot be empty.", notifications.BuildNotificationChannel("news", "", 3));
        assertRefused("Notification Channel Group id cannot be empty.", notifications.BuildNotificationChannelGroup("", "Blank"));

        // One message covers both refusals: a staged channel can neither be used by a notification
        // nor deleted until it is saved.
        String staged = "Notification Channel with id 'general' is being built, but has not been created.";
        assertRefused(staged, notifications.BuildNotification(1, "Title", "Body", "general"));
        assertRefused(staged, notifications.DeleteNotificationChannel("general"));
        assertRefused("Notification Channel with id 'news' does not exist.", notifications.SaveNotificationChannel("news"));

        notifications.BuildNotificationChannelGroup("events", "Events");
        assertRefused("Notification Channel Group with id 'events' is being built, but has not been created.",
            notifications.SetNotificationChannelGroup("general", "events"));
        notifications.SaveNotificationChannelGroup("events");
        // Once the group is saved, a still staged channel may be assigned to it.
        assertTrue(notifications.SetNotificationChannelGroup("general", "events").getResult());
        // Assigning the same channel to the same group a second time is refused.
        assertRefused("Notification Channel with id 'general' has already been created and assigned the Group 'events'.",
            notifications.SetNotificationChannelGroup("general", "events"));
    }

    @Test
    public void notificationManagerRefusesUnknownIdsAndAFourthAction()
    {
        startWithChannel();
        notifications.BuildNotification(1, "Title", "Body", "general");
        // Three actions are accepted, and the fourth is refused.
        for (int ii = 0; ii < 3; ++ii)
            assertTrue(notifications.AddAction(1, 1, "Action", "action", false).getResult());
        assertRefused("Notification with id '1' already has the maximum number of actions.", notifications.AddAction(1, 1, "Action", "action", false));
        // Building the id again starts its action count anew.
        notifications.BuildNotification(1, "Title", "Body", "general");
        // Building id 1 again replaced the notification, so this action is the first one again and
        // is accepted.
        assertTrue(notifications.AddAction(1, 1, "Action", "action", false).getResult());

        assertRefused("Notification with id '9' does not exist.", notifications.ScheduleNotification(9, 1900000000000L));
        // The public version's id is checked on its own, with a message naming the public
        // notification.
        assertRefused("Public Notification with id '9' does not exist.", notifications.SetNotificationPublicVersion(1, 9));
    }
}
