/*
 * Posts a local notification from a NotifyModel right away, or sets an alarm that brings the model
 * back later through NotifyReceiver. dispatch branches on model.interval: above zero it serializes
 * the model into a broadcast PendingIntent with a fresh request code; otherwise it builds and
 * shows the notification. Request codes of alarms set in this process sit in a static list shared
 * by every instance, so cancelAlarms can cancel them later and dispatch can drop a code once its
 * alarm has fired.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import res.R;

import java.util.ArrayList;
import java.util.List;

import core.Utils;

import notifymodel.NotifyModel;

class NotifyHelper {

    /**
     * Request codes of alarms scheduled by this process and not yet cancelled or delivered; static
     * because callers make a new helper per notification.
     */
    private static List<Integer> scheduledRequestCodes = new ArrayList<>();
    private static int requestCodeCounter = 0;

    NotifyModel model;

    /**
     * Cancels each recorded alarm and empties the list. An intent with the same component and
     * request code matches the scheduled one because PendingIntent matching ignores extras, so the
     * serialized model need not be rebuilt.
     */
    static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        while (scheduledRequestCodes.size() > 0) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduledRequestCodes.get(0), intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
            scheduledRequestCodes.remove(0);
        }
    }

    void dispatch(Context context) {
        if (model == null) {
            return;
        }

        // Interval is in seconds: 60 sets the alarm for now plus 60000 ms.
        if (model.interval > 0) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            // The counter starts again at 0 in a new process; codes whose PendingIntent still
            // exists, such as alarms set before a restart, are skipped.
            while (PendingIntent.getBroadcast(context, requestCodeCounter, new Intent(context.getApplicationContext(), NotifyReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
                ++requestCodeCounter;
            }
            // Example: if codes 0 and 1 still have live PendingIntents, the loop stops at 2, the
            // model takes 2, and the counter moves to 3 for the next call.
            model.__requestCode = requestCodeCounter;
            ++requestCodeCounter;
            scheduledRequestCodes.add(model.__requestCode);

            Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            intent.putExtra("k_model", Utils.toJson(model));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, model.__requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + model.interval * 1000L, pendingIntent);
        } else {

            // A model replayed by the receiver carries the code written onto it before
            // serialization, so its fired alarm leaves the list.
            if (scheduledRequestCodes.contains(model.__requestCode)) {
                scheduledRequestCodes.remove(Integer.valueOf(model.__requestCode));
            }

            NotificationManager mNotifyMgr = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (mNotifyMgr == null) {
                return;
            }

            // The id "default" here must match the one given to the builder below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.notify_channel_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("default", name, importance);
                mChannel.setShowBadge(true);
                mNotifyMgr.createNotificationChannel(mChannel);
            }


            Intent contentIntent;
            // A url with openUrlInApp false goes to whatever handles ACTION_VIEW; otherwise the
            // app's launch intent is used, carrying the url when there is one.
            if (!TextUtils.isEmpty(model.url) && !model.openUrlInApp) {
                contentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
            } else {
                contentIntent = Utils.getLaunchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url));

            }
            PendingIntent contentP = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(context, "default")
                    .setSmallIcon(R.drawable.icon).setContentTitle(model.title).setContentText(model.content)
                    .setContentIntent(contentP).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                    .build();
            if (model.badge > 0) {
                notification.number = model.badge;
            }

            // A clock-based id keeps successive notifications from replacing each other: at
            // 5012345678 ms the id is 2345678.
            int mId = (int)(System.currentTimeMillis() % 10000000L);
            NotificationManagerCompat.from(context).notify(mId, notification);
        }
    }
}
