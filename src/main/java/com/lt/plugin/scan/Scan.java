/*
 * Scans codes with HMS Scan Kit in two ways: a full-screen system scanner started for an activity
 * result, or an embedded ScanView pinned to the top or bottom of the activity's container that
 * scans continuously. startScan checks the module flag and permissions, and the options then pick
 * the path: an action or a positive height goes to handleControl, anything else to the system
 * scanner. While a ScanView exists, this object is registered as a lifecycle listener and forwards
 * each activity event to it; removing the view unregisters it. decodeBitmap decodes a still image
 * synchronously.
 */
package com.lt.plugin.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.lt.plugin.IScan;

import scanmodule.ScanOptions;

import core.AppHelper;
import core.BaseActivity;
import core.BiCallback;
import core.Callback;
import core.LifecycleListener;
import core.Utils;

import res.R;

public class Scan implements LifecycleListener, IScan {

    /**
     * Set only between a placement call and a "remove" action; lifecycle forwarding and every
     * control action depend on it.
     */
    private ScanView scanView = null;

    /**
     * The pause the caller asked for, kept apart so a timed resume after a result does not undo it
     * and "status" can report it.
     */
    private boolean paused;

    @Override
    public void onResume(BaseActivity activity) {
        if (scanView != null) {
            scanView.onResume();
        }
    }

    @Override
    public void onStop(BaseActivity activity) {
        if (scanView != null) {
            scanView.onStop();
        }
    }

    @Override
    public void onStart(BaseActivity activity) {
        if (scanView != null) {
            scanView.onStart();
        }
    }

    @Override
    public void onDestroy(BaseActivity activity) {
        if (scanView != null) {
            scanView.onDestroy();
        }
    }

    @Override
    public void onPause(BaseActivity activity) {
        if (scanView != null) {
            scanView.onPause();
        }
    }

    @Override
    public void startScan(BaseActivity activity, ScanOptions options, Callback<String> callback,
            BiCallback<BaseActivity, Callback<String>> systemScanAction) {
        if (!AppHelper.isModuleEnabled(8)) {
            Utils.showNotSupported(activity, "", "scan");
            return;
        }
        String[] permissions;
        // Storage access is requested along with the camera only when the app's resource flag asks
        // for it.
        if (activity.getResources().getBoolean(R.bool.request_storage)) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        activity.checkPermissions(hasPermission ->
                checkPermissionAndScan(activity, options, callback, systemScanAction, hasPermission), 0, permissions);
    }

    private void checkPermissionAndScan(BaseActivity activity, ScanOptions options, Callback<String> callback,
            BiCallback<BaseActivity, Callback<String>> systemScanAction, boolean hasPermission) {
        // Only the camera grant decides the path, so a missing storage grant does not stop
        // scanning. Without the camera, a toast is shown and the callback gets an empty string.
        if (activity.hasPermission(Manifest.permission.CAMERA)) {
            if (options != null && (!TextUtils.isEmpty(options.action) || options.height > 0)) {
                handleControl(activity, options, callback);
            } else {
                startSystemScan(activity, callback, systemScanAction);
            }
        } else {
            Utils.showToast(activity, R.string.no_camera_permission);
            if (callback != null) {
                callback.invoke("");
            }
        }
    }

    private void handleControl(BaseActivity activity, ScanOptions options, Callback<String> callback) {

        // With an action set, height and position are ignored. Actions need an existing ScanView;
        // otherwise, and for unknown actions, nothing happens and the callback is not invoked.
        if (!TextUtils.isEmpty(options.action)) {
            //control
            if (scanView == null) {
                return;
            }
            switch (options.action) {
                case "remove":
                    // Stops the camera, unregisters lifecycle forwarding, drops the view and
                    // clears the sibling margins set when it was placed.
                    ViewGroup container = activity.getContainer();
                    if (container != null) {
                        scanView.onStop();
                        activity.removeLifecycleListener(this);
                        container.removeView(scanView);
                        scanView = null;
                        adjustMargins(container, 0, 0);
                    }
                    break;
                case "light":
                    scanView.toggleLight();
                    break;
                case "pause":
                    paused = true;
                    scanView.pauseScan();
                    break;
                case "resume":
                    paused = false;
                    scanView.resumeScan();
                    break;
                case "status":
                    if (callback != null) {
                        // "scanning" reflects the caller's pause state, not a timed pause after a
                        // result.
                        callback.invoke(Utils.toJson(Utils.newMapBuilder(2)
                                .put("scanning", !paused)
                                .put("light", scanView.isLightOn())
                                .build()));
                    }
                    break;
            }
        } else {
            ViewGroup container = activity.getContainer();
            if (container == null) {
                return;
            }
            // A second placement call while the view exists keeps its size and position and only
            // swaps in the new result callback.
            if (scanView == null) {
                boolean isTop = !"bottom".equals(options.position);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Example: 100 dp at density 3 gives 299 px; at the bottom of a 2000 px screen the
                // box spans 1701 to 2000.
                int height = Utils.dpToPx(activity, options.height) - 1;
                int t = isTop ? 0 : dm.heightPixels - height;
                int b = isTop ? height : dm.heightPixels;

                Rect boundingBox = new Rect(0, t, dm.widthPixels, b);
                scanView = new ScanView(activity, boundingBox);
                scanView.setId(AppHelper.generateViewId());
                paused = false;
                activity.addLifecycleListener(this);
                // Index 0 puts the scanner behind the other children; the margins below move those
                // children off the scanned strip.
                container.addView(scanView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                adjustMargins(container, isTop ? height : 0, isTop ? 0 : height);
                scanView.onStart();
                scanView.onResume();
            }
            scanView.setResultCallback(new ResultCallback(callback, options.interval));
        }
    }

    /**
     * Sets the same top and bottom margins on every child except ScanViews; children whose layout
     * params carry no margins stay as they are.
     */
    private void adjustMargins(ViewGroup container, int top, int bottom) {
        for (int i = 0, count = container.getChildCount(); i < count; ++i) {
            View child = container.getChildAt(i);
            if (child instanceof ScanView) {
                continue;
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            //LinearLayout LayoutParams -> MarginLayoutParams
            if (!(params instanceof ViewGroup.MarginLayoutParams)) {
                continue;
            }

            ((ViewGroup.MarginLayoutParams) params).topMargin = top;
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = bottom;
            child.setLayoutParams(params);
        }
    }

    /** 调用系统界面扫码 */
    private void startSystemScan(BaseActivity activity, Callback<String> callback, BiCallback<BaseActivity, Callback<String>> systemScanAction) {
        // The listener is set before launching so the result is caught; it stays until the result
        // for request code 801 arrives, which clears it.
        activity.setActivityResultListener((requestCode, resultCode, data) ->
                onScanActivityResult(activity, callback, requestCode, resultCode, data));
        ScanUtil.startScan(activity, 801, new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(8191).create());
    }

    /**
     * A cancelled scan and a result without a decoded code both give the callback an empty string,
     * never null.
     */
    private static void onScanActivityResult(BaseActivity activity, Callback<String> callback,
                                                   int requestCode, int resultCode, Intent data) {
        if (requestCode != 801) {
            return;
        }
        activity.setActivityResultListener(null);
        if (callback != null) {
            String scanResult = null;
            if (resultCode == Activity.RESULT_OK) {
                HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
                if (obj != null) {
                    scanResult = obj.originalValue;
                }
            }
            callback.invoke(scanResult == null ? "" : scanResult);
        }
    }

    @Override
    public String decodeBitmap(Context activity, Bitmap bitmap) {
        if (!AppHelper.isModuleEnabled(8)) {
            Utils.showNotSupported(activity, "", "scan");
            return "";
        }
        // Uses the same format mask as the other scanners; only the first decoded code is
        // returned, and "" when nothing is found or the module is disabled.
        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(
                activity,
                bitmap,
                new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(8191).create());
        if (hmsScans == null || hmsScans.length <= 0) {
            return "";
        }
        return hmsScans[0].originalValue;
    }

    /**
     * After each hit it reports the first code, pauses continuous scanning and schedules a resume
     * on the main thread, so a code held in view is reported at most once per delay.
     */
    private class ResultCallback implements OnResultCallback {
        private final Callback<String> callback;
        private final int delayMillis;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the resume if the view was removed or the caller paused in the meantime.
                if (scanView != null && ! paused) {
                    scanView.resumeScan();
                }
            }
        };

        ResultCallback(Callback<String> callback, int delayMillis) {
            this.callback = callback;
            // Delays under 200 ms fall back to 1000 ms: 0 gives 1000, while 500 stays 500.
            this.delayMillis = delayMillis < 200 ? 1000 : delayMillis;
        }

        @Override
        public void onResult(HmsScan[] hmsScans) {
            if (hmsScans == null || hmsScans.length <= 0) {
                return;
            }
            if (callback != null) {
                callback.invoke(hmsScans[0].originalValue);
            }
            scanView.pauseScan();
            mainHandler.postDelayed(resumeRunnable, delayMillis);
        }
    }
}
