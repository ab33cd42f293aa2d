/*
 * Handles the alarm broadcast set by NotifyHelper: it restores the model from the intent's JSON
 * and zeroes its interval, so dispatch posts the notification instead of scheduling another alarm.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.Utils;

import notifymodel.NotifyModel;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        NotifyHelper mNotificationHelper = new NotifyHelper();
        NotifyModel model = Utils.fromJson(intent.getStringExtra("k_model"), NotifyModel.class);
        mNotificationHelper.model =model;
        if (mNotificationHelper.model != null) {
            mNotificationHelper.model.interval = 0;
        }
        mNotificationHelper.dispatch(context);
    }
}
