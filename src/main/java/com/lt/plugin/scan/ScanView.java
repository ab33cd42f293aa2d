/*
 * Wraps an HMS RemoteView in a FrameLayout so it can be added to a view hierarchy, and passes
 * lifecycle events and scan controls straight through to it. The RemoteView scans continuously
 * inside the bounding box given at construction; Scan calls onStart and onResume right after
 * adding this view.
 */
package com.lt.plugin.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;

import core.BaseActivity;
import core.PluginView;

class ScanView extends FrameLayout implements PluginView {
    private RemoteView remoteView;

    /**
     * Leaves remoteView unset; every other method needs the constructor below.
     */
    public ScanView(Context context) {
        super(context);
    }

    public ScanView(BaseActivity activity, Rect rect) {
        this(activity);
        initRemoteView(rect);
    }

    private void initRemoteView(Rect rect) {
        // The context must be an Activity, since the builder receives it cast. The bounding box is
        // in screen pixels, as Scan computes it from display metrics.
        remoteView = new RemoteView.Builder().setContext((Activity) getContext()).setBoundingBox(rect)
                .setContinuouslyScan(true)
                .setFormat(8191)
                .enableReturnBitmap().build();
        // Load a remoteView
        remoteView.onCreate(null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Add the view to this layout.
        addView(remoteView, params);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onDestroy() {
        remoteView.onDestroy();
    }

    @Override
    public void onPause() {
        remoteView.onPause();
    }

    @Override
    public void onResume() {
        remoteView.onResume();
    }

    @Override
    public void onStart() {
        remoteView.onStart();
    }

    @Override
    public void onStop() {
        remoteView.onStop();
    }

    void pauseScan() {
        remoteView.pauseContinuouslyScan();
    }

    void resumeScan() {
        remoteView.resumeContinuouslyScan();
    }

    boolean isLightOn() {
        return remoteView.getLightStatus();
    }

    void setResultCallback(OnResultCallback callback) {
        remoteView.setOnResultCallback(callback);
    }

    void toggleLight() {
        remoteView.switchLight();
    }
}
