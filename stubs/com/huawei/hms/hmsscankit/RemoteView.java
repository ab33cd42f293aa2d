/*
 * Stand-in for the Huawei scan kit, which no registry here serves. The camera is a device, so this
 * is a plain view that keeps its light, its paused state and its result callback; frames come in
 * through onFrame, and the codes in the bounding box go to the callback while the view is resumed
 * and not paused.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {
    private final Rect boundingBox;
    private boolean resumed;
    private boolean paused;
    private boolean light;
    private OnResultCallback callback;

    private RemoteView(Activity activity, Rect boundingBox) {
        super(activity);
        this.boundingBox = boundingBox;
    }

    public static class Builder {
        private Activity activity;
        private Rect boundingBox;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        /** The stand-in always scans continuously. */
        public Builder setContinuouslyScan(boolean continuously) {
            return this;
        }

        public Builder setFormat(int format) {
            return this;
        }

        public Builder enableReturnBitmap() {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity, boundingBox);
        }
    }

    /** A camera frame, in screen pixels. */
    public void onFrame(Bitmap frame) {
        Rect box = new Rect(boundingBox);
        if (!resumed || paused || callback == null || !box.intersect(0, 0, frame.getWidth(), frame.getHeight())) {
            return;
        }
        HmsScan[] scans = ScanUtil.decodeWithBitmap(getContext(),
                Bitmap.createBitmap(frame, box.left, box.top, box.width(), box.height()), null);
        if (scans.length > 0) {
            callback.onResult(scans);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public boolean getLightStatus() {
        return light;
    }

    public void switchLight() {
        light = !light;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }
}
