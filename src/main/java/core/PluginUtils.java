/*
 * Results pass straight to JsCallback.send, with code 0 meaning success, and consent is kept as a
 * boolean in the private "app" shared preferences.
 */
package core;

import android.content.Context;

/** Sends results to the page and keeps the saved consent flag. */
public class PluginUtils {
    private static final String PREFERENCES = "app";
    private static final String KEY_AGREED = "agreed";

    public static void sendResult(int code, String data, JsCallback callback) {
        callback.send(code, data);
    }

    public static void sendSuccess(String data, JsCallback callback) {
        sendResult(0, data, callback);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply writes to disk in the background, but a later isAgreed in the same process already
        // sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply();
    }

    public static boolean isAgreed(Context context) {
        // Defaults to false, so a fresh install shows the consent dialog in BaseActivity.onCreate.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }
}
