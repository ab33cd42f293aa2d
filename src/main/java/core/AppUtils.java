/*
 * fromJson returns null on malformed JSON, as Utils.fromJson does, and showLoading returns a
 * titleless ProgressDialog that is already showing.
 */
package core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class AppUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        return Utils.fromJson(json, type);
    }

    /** A shown loading dialog with the message; the caller dismisses it. */
    public static Dialog showLoading(Context context, String message) {
        return ProgressDialog.show(context, null, message);
    }
}
