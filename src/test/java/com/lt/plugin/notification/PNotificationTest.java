/*
 * Robolectric tests of the PNotification plugin through the bridge, with notification permission
 * granted before each launch. They cover permission requests, notifications posted at once or
 * later through an alarm, tap intents that open a URL outside the app or inside its WebView,
 * request codes reused after the counter goes back, and badges sent to a launcher broadcast or, on
 * Xiaomi, shown as one notification. Results are compared as the code, a space and the data, or as
 * null when the plugin has not answered yet.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import core.BaseActivity;
import core.BridgeTest;

import res.R;

public class PNotificationTest extends BridgeTest {
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so notify and requestAuth see permission as given unless a test
        // denies it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        launch();
    }

    private Intent tapIntent(Notification notification) {
        // The intent stored in the notification's tap PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void requestAuthAsksWhenDisabled() {
        // With notifications enabled and permission granted, requestAuth answers at once.
        assertEquals("0 true", call("PNotification", "requestAuth", "{}"));
        shadowOf(notifications).setNotificationsEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // When notifications are disabled and permission is denied, requestAuth asks for
        // permission and waits.
        assertNull(call("PNotification", "requestAuth", "{}"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 is the one BaseActivity.askPermissions always uses, so this denial
        // reaches the waiting callback, which answers 0 false.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("0 false", result());
    }

    @Test
    public void notifyPostsWithTitleTextBadgeAndAppTap() {
        // An interval of 0 posts at once on the "default" channel, with the badge becoming the
        // notification number and a tap that opens BaseActivity with no data.
        assertEquals("0 null", call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\", \"badge\": 3}"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", posted.getChannelId());
        assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());
        assertEquals(3, posted.number);
        assertEquals(BaseActivity.class.getName(), tapIntent(posted).getComponent().getClassName());
        assertNull(tapIntent(posted).getData());
    }

    @Test
    public void notifyUrlOpensOutsideOrInTheAppWebView() {
        call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\", \"url\": \"https://a.example/\"}");
        Intent outside = tapIntent(shadowOf(notifications).getAllNotifications().get(0));
        // Without openUrlInApp, the tap is an ACTION_VIEW for the URL.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://a.example/"), outside.getData());

        // Cleared so that get(0) is the next notification.
        notifications.cancelAll();
        call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\", \"url\": \"https://b.example/\", \"openUrlInApp\": true}");
        Intent inApp = tapIntent(shadowOf(notifications).getAllNotifications().get(0));
        // Launching BaseActivity with the in-app tap intent makes onCreate load that intent's URL
        // into the WebView.
        activity = Robolectric.buildActivity(BaseActivity.class, inApp).setup().get();
        assertEquals("https://b.example/", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void notifyErrors() {
        // Title is checked before content; with notifications disabled, notify fails and nothing
        // is posted.
        assertEquals("1 missing param title", call("PNotification", "notify", "{\"content\": \"C\"}"));
        assertEquals("1 missing param content", call("PNotification", "notify", "{\"title\": \"T\"}"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("1 notification not enabled", call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\"}"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void intervalSetsAlarmThatReceiverPostsAndCancelAllCancels() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("0 null", call("PNotification", "notify", "{\"title\": \"Later\", \"content\": \"C\", \"interval\": 5}"));
        assertEquals(0, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // A 5 s interval schedules the alarm about 5000 ms ahead, within 1000 ms of tolerance.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 5000) < 1000);
        // Firing the alarm's PendingIntent runs the receiver, and idle lets it post the
        // notification.
        alarm.operation.send();
        idle();
        assertEquals("Later", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\", \"interval\": 60}");
        call("PNotification", "notify", "{\"title\": \"T\", \"content\": \"C\", \"interval\": 90}");
        // Each delayed notify holds its own request code, so the two alarms exist side by side.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // As after a process restart, the counter comes back to a code whose alarm is still set.
        Field counter = NotifyHelper.class.getDeclaredField("requestCodeCounter");
        counter.setAccessible(true);
        counter.setInt(null, counter.getInt(null) - 2);
        // Three alarms show that the reused counter did not replace either alarm that was still
        // pending.
        call("PNotification", "notify", "{\"title\": \"Restarted\", \"content\": \"C\", \"interval\": 30}");
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        notifications.cancelAll();
        // The 30 s alarm is the earliest, so firing it posts the "Restarted" notification.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals("Restarted", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        call("PNotification", "cancelAll", "{}");
        // cancelAll cancels every scheduled alarm as well.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void setBadgeGoesToLauncherAndGetBadgeReadsIt() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "some.launcher";
        launcher.activityInfo.name = "some.launcher.BadgeReceiver";
        // Registers a receiver for the badge broadcast so setBadge has a launcher to send to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        assertEquals("0 0", call("PNotification", "getBadge", "{}"));
        // setBadge gives the page no immediate answer; it broadcasts badge_count, and getBadge
        // reads the value back.
        assertNull(call("PNotification", "setBadge", "{\"badge\": 4}"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(4, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals("0 4", call("PNotification", "getBadge", "{}"));
        call("PNotification", "setBadge", "{\"badge\": -2}");
        // A negative badge is sent and stored as 0, and setting badges never posts a notification
        // here.
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals("0 0", call("PNotification", "getBadge", "{}"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void xiaomiBadgeIsOneNotificationWithTheCount() {
        // On Xiaomi, the badge is a notification that each setBadge replaces, titled with the app
        // name and naming the count; a badge of 0 removes it.
        ShadowBuild.setManufacturer("Xiaomi");
        call("PNotification", "setBadge", "{\"badge\": 5}");
        call("PNotification", "setBadge", "{\"badge\": 6}");
        assertEquals(1, shadowOf(notifications).size());
        Notification badge = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("6 new messages", badge.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("LT App", badge.extras.getString(Notification.EXTRA_TITLE));
        call("PNotification", "setBadge", "{\"badge\": 0}");
        assertEquals(0, shadowOf(notifications).size());
    }
}
