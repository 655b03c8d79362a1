/*
 * Robolectric tests of LocalNotify and its NotificationReceiver. sendNotification sets an
 * RTC_WAKEUP alarm whose PendingIntent carries the key as its request code. A notification under
 * that same key is posted only when the alarm fires. The tests fire alarms through the shadow
 * AlarmManager, drain the main looper so the receiver runs, and then inspect the shadow
 * NotificationManager. The icon and colour come from the app's manifest meta-data, which some
 * tests remove to check the fallbacks.
 */
package jp.co.gallator.localnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void launchGame() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(int key) {
        // The time is given in seconds: 4102444800 is scheduled as 4102444800000 milliseconds. The
        // key is both the notification id and the request code that keeps each key's alarm
        // separate.
        LocalNotify.sendNotification(activity, "Stamina " + key, "Full again", "sub", "info", 4102444800L, key);
    }

    /**
     * Firing only delivers the broadcast; idling the main looper is what lets the receiver build
     * and post the notification.
     */
    private void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> scheduledKeys() {
        List<Integer> keys = new ArrayList<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The request code of each alarm's PendingIntent is the key it was scheduled under.
            keys.add(shadowOf(alarm.operation).getRequestCode());
        }
        return keys;
    }

    /**
     * Looks a drawable up by name in the app's package, so icon ids can be compared without fixed
     * numbers.
     */
    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void alarmAtTheDatePostsTheNotificationWithTheManifestsIconAndColour() {
        schedule(7);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(4102444800000L, alarm.triggerAtTime);
        assertEquals(0, shown.size());

        fireAll();
        Notification notification = shown.getNotification(7);
        assertEquals("Stamina 7", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification goes on channel channel_id_001, and the channel exists afterwards even
        // though the test never created it.
        assertEquals("channel_id_001", notification.getChannelId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel_id_001"));
        assertEquals(drawable("notification_icon"), notification.getSmallIcon().getResId());
        assertEquals(0xFF8E242E, notification.color);
        // Tapping the notification opens the launcher activity.
        assertEquals(KonamiIabUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutANotificationIconTheAppIconIsUsed() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo app = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        // Installing the edited PackageInfo again replaces the meta-data the receiver reads; once
        // the icon entry is gone, the app icon is used.
        app.applicationInfo.metaData.remove(NotificationReceiver.NOTIFICATION_ICON_KEY);
        shadowOf(pm).installPackage(app);

        schedule(3);
        fireAll();

        assertEquals(drawable("app_icon"), shown.getNotification(3).getSmallIcon().getResId());
    }

    @Test
    public void withNoMetaDataAtAllTheAlarmPostsWithTheAppIconAndNoColour() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo app = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        // With no meta-data at all, the receiver must still post, using the app icon and leaving
        // the colour at COLOR_DEFAULT.
        app.applicationInfo.metaData = null;
        shadowOf(pm).installPackage(app);

        schedule(4);
        fireAll();

        assertEquals(drawable("app_icon"), shown.getNotification(4).getSmallIcon().getResId());
        assertEquals(Notification.COLOR_DEFAULT, shown.getNotification(4).color);
    }

    @Test
    public void cancelLocalPushRemovesOnlyThatKeysAlarm() {
        schedule(1);
        schedule(2);

        // Cancelling key 1 leaves key 2's alarm in place, because the two PendingIntents differ in
        // request code.
        LocalNotify.cancelLocalPush(activity, 1);

        assertEquals(List.of(2), scheduledKeys());
    }

    @Test
    public void deleteNotifiedMessageRemovesOneShownOrAll() {
        schedule(1);
        schedule(2);
        schedule(3);
        fireAll();
        assertEquals(3, shown.size());

        // The keyed form removes only id 2; the form with no key then clears every notification
        // still shown.
        LocalNotify.deleteNotifiedMessage(activity, 2);
        assertNull(shown.getNotification(2));
        assertEquals(2, shown.size());

        LocalNotify.deleteNotifiedMessage(activity);
        assertEquals(0, shown.size());
    }
}
