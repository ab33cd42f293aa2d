/*
 * Bridges plugin calls to Android notifications and the launcher badge. notify and requestAuth ask
 * for the POST_NOTIFICATIONS permission only on Android 13 and later. sendNotification then
 * validates the model and hands it to NotifyHelper, which posts or schedules it. setBadge stores
 * the count for getBadge and, for one manufacturer, also posts a badge-carrying notification whose
 * id is tracked so the next call can replace it.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import res.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import core.AppHelper;
import core.BaseActivity;
import core.Plugin;
import core.PluginFeature;
import core.PluginCallback;
import core.Utils;

import notifymodel.NotifyModel;

/**
 * Plugin entry points take a JSON options object and reply through the callback. Posted
 * notifications go through NotifyHelper, and the badge count goes through ShortcutBadger.
 */
public class PNotification implements Plugin, PluginFeature {

    /**
     * Id of the current badge notification; updateXiaomiBadge cancels it, then increments it
     * before posting, so the first post uses 100001.
     */
    private int notificationId = 100000;
    private int pendingId = 100000;
    /** The count that setBadge last applied; 0 after a removal. */
    private int badgeCount = 0;
    /**
     * Created lazily on the first badge update; createChannel relies on it already being set.
     */
    private NotificationManager notificationManager = null;

    /**
     * Below Android 13 there is no runtime permission, so the enabled state is the answer; on
     * newer versions an already-enabled app also answers at once without a prompt.
     */
    public void requestAuth(JSONObject options, BaseActivity activity, PluginCallback callbackContext) {
        boolean authorized = isNotificationEnabled(activity);
        if (authorized || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AppHelper.sendBoolean(authorized, callbackContext);
            return;
        }
        activity.askPermissions((isGranted, doNotAskAgain) -> replyAuthResult(callbackContext, isGranted, doNotAskAgain),
                new String[]{Manifest.permission.POST_NOTIFICATIONS});
    }

    public void setBadge(JSONObject options, BaseActivity activity, PluginCallback callbackContext) {
        // Negative values count as removal: a badge of -3 stores 0 and clears the launcher count.
        int badge = options.optInt("badge", 0);
        badgeCount = Math.max(badge, 0);
        if (badge > 0) {
            ShortcutBadger.applyCount(activity, badge);
        } else {
            ShortcutBadger.removeCount(activity);
        }

        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // The value passed is never negative, so 0 removes the badge notification there.
            this.updateXiaomiBadge(activity, (badge > 0) ? badge : 0);
        }
    }

    public void notify(JSONObject options, BaseActivity activity, PluginCallback callbackContext) {
        NotifyModel notification = Utils.fromJson(options.toString(), NotifyModel.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            sendNotification(notification, activity, callbackContext);
        } else {
            // The grant result is not checked here; sendNotification tests whether notifications
            // are enabled and replies with an error when they are not.
            activity.askPermissions((isGranted, doNotAskAgain) -> this.onPermissionResult(notification, activity, callbackContext, isGranted, doNotAskAgain),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS});
        }
    }

    public void cancelAll(JSONObject options, BaseActivity activity, PluginCallback callbackContext) {
        // Cancels only alarms still pending from this process; notifications already shown stay.
        NotifyHelper.cancelAlarms(activity);
    }

    /**
     * Reports the count that setBadge last applied.
     */
    public void getBadge(JSONObject options, BaseActivity activity, PluginCallback callbackContext) {
        // The value is not read back from the launcher, so a new plugin instance reports 0 until
        // setBadge runs.
        AppHelper.sendString(String.valueOf(badgeCount), callbackContext);
    }

    /**
     * doNotAskAgain is ignored; only the grant result is reported.
     */
    private static void replyAuthResult(PluginCallback callbackContext, Boolean isGranted, Boolean doNotAskAgain) {
        AppHelper.sendBoolean(isGranted, callbackContext);
    }

    private void onPermissionResult(NotifyModel model, BaseActivity activity, PluginCallback callbackContext, Boolean isGranted, Boolean doNotAskAgain) {
        sendNotification(model, activity, callbackContext);
    }

    /**
     * Checks run in order (enabled, title, content, url), and the first failure replies with code
     * 1 and its message; a null model returns with no reply. Success replies 0 after NotifyHelper
     * has posted or scheduled the notification.
     */
    private void sendNotification(NotifyModel model, BaseActivity activity, PluginCallback callbackContext) {
        if (model == null) {
            return;
        }

        if (!isNotificationEnabled(activity)) {
            AppHelper.sendResult(1, "notification not enabled", callbackContext);
            return;
        }

        if (TextUtils.isEmpty(model.title)) {
            AppHelper.sendResult(1, "missing param title", callbackContext);
            return;
        }

        if (TextUtils.isEmpty(model.content)) {
            AppHelper.sendResult(1, "missing param content", callbackContext);
            return;
        }

        NotifyHelper mNotificationHelper = new NotifyHelper();
        boolean openUrlInApp = model.openUrlInApp;
        // Without a valid url the notification opens the app
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                // The caller's choice comes back only after the url parses; an empty url keeps
                // openUrlInApp true, so NotifyHelper uses the launch intent.
                model.openUrlInApp = openUrlInApp;
            } catch (Exception e) {
                AppHelper.sendResult(1, "invalid url", callbackContext);
                return;
            }
        }

        mNotificationHelper.model = model;
        mNotificationHelper.dispatch(activity);
        AppHelper.sendResult(0, null, callbackContext);
    }

    public boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Each call first removes the previous badge notification, and a value below 1 stops there,
     * which is how the badge is cleared. Otherwise the app label and icon make a new notification
     * whose text shows the count, and ShortcutBadger attaches the count to it before it is posted.
     */
    private void updateXiaomiBadge(Context activity, int xiaomiBadgeValue) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if(notificationManager == null){
            return;
        }
        notificationManager.cancel(notificationId);

        if (xiaomiBadgeValue < 1) {
            return;
        }

        Intent intent = null;
        int resId = 0;
        String title = "";
        try {
            intent = Utils.getLaunchIntent(activity, null);
            // The title comes from the label resource when there is one, else from the raw label;
            // any failure leaves the title empty and resId at 0.
            ApplicationInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).applicationInfo;
            resId = info.icon;
            int labelRes = info.labelRes;
            if (labelRes > 0) {
                Resources resources = activity.getResources();
                title = resources.getString(labelRes);
            }else{
                title = info.nonLocalizedLabel.toString();
            }
        } catch (Exception e) {
            title = "";
        }
        notificationId++;

        Notification.Builder builder = new Notification.Builder(activity.getApplicationContext())
                .setContentTitle(title)
                .setContentText(activity.getString(R.string.badge_count, xiaomiBadgeValue))
                .setSmallIcon(resId)
                .setLocalOnly(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // From Android 8 the notification must name a channel, so the "default" channel is created
        // before its id is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(activity);
            builder.setBadgeIconType(Notification.BADGE_ICON_LARGE);
            builder.setChannelId("default");
        }
        Notification notification = builder.build();
        ShortcutBadger.applyNotification(activity.getApplicationContext(), notification, xiaomiBadgeValue);
        notificationManager.notify(notificationId, notification);
    }

    // Create a channel for Android 8+
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel("default",
                context.getString(R.string.notify_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }
}
