/*
 * Static helpers for plugins: every send passes through PluginUtils.sendResult to the page, with
 * code 0 meaning success, and isModuleEnabled checks an integer array resource read through the
 * static app context.
 */
package core;

import android.content.Context;
import android.view.View;

import res.R;

/** Results for PluginCallback, and the app's module setting. */
public class AppHelper {
    /** The application, set by BaseActivity on create; the module setting is read from it. */
    static Context app;

    public static void sendResult(int code, String data, PluginCallback callback) {
        PluginUtils.sendResult(code, data, callback);
    }

    public static void sendBoolean(boolean value, PluginCallback callback) {
        // A success result whose data is the text "true" or "false".
        sendResult(0, String.valueOf(value), callback);
    }

    public static void sendString(String value, PluginCallback callback) {
        sendResult(0, value, callback);
    }

    /** Whether the module number is listed in the app's enabled_modules setting. */
    public static boolean isModuleEnabled(int module) {
        // Needs BaseActivity.onCreate to have set app first; a linear scan, so duplicate entries
        // in the array do no harm.
        for (int enabled : app.getResources().getIntArray(R.array.enabled_modules)) {
            if (enabled == module) {
                return true;
            }
        }
        return false;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
