/*
 * Declares the two scan entries that BaseActivity.callPlugin dispatches by method name: an
 * asynchronous scan answered through a callback, and a synchronous bitmap decode.
 */
package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

import core.BaseActivity;
import core.BiCallback;
import core.Callback;

import scanmodule.ScanOptions;

/** The scan plugin as the JS bridge calls it. */
public interface IScan {
    /**
     * BaseActivity.callPlugin always passes null for systemScanAction.
     */
    void startScan(BaseActivity activity, ScanOptions options, Callback<String> callback,
            BiCallback<BaseActivity, Callback<String>> systemScanAction);

    String decodeBitmap(Context context, Bitmap bitmap);
}
