/*
 * Stand-in for the Huawei scan kit, which no registry here serves: the codes that a RemoteView
 * finds in a camera frame.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
