/*
 * Base for bridge tests. launch() builds and resumes the activity, call() invokes the object the
 * WebView exposes as JsBridge, and result() parses the last jsBridgeResult script the page
 * evaluated. call() and result() share callbackId, so an answer for any other id comes back as raw
 * script.
 */
package core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and drives its JS bridge the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;
    protected String callbackId = "7";

    protected BaseActivity launch() {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected WebView webView() {
        // Searched by type because a scanner strip can sit ahead of the WebView in the container.
        ViewGroup container = activity.getContainer();
        for (int i = 0; i < container.getChildCount(); ++i) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    /** Calls JsBridge.call with callbackId; returns the page's result, as in result(). */
    protected String call(String plugin, String method, String params) {
        ((BaseActivity) shadowOf(webView()).getJavascriptInterface("JsBridge")).call(plugin, method, params, callbackId);
        // Runs queued main-looper tasks so that answers posted later are evaluated before result()
        // reads them.
        idle();
        return result();
    }

    /** The newest jsBridgeResult that the page got since this was last asked, as "code data", or null. */
    protected String result() {
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("jsBridgeResult(")) {
            return null;
        }
        // Evaluating an empty script replaces the recorded last script, so the same answer is
        // never read twice.
        webView().evaluateJavascript("", null);
        try {
            // Cuts the 15-character prefix "jsBridgeResult(" and the closing parenthesis, then
            // parses the arguments as a JSON array. For example, jsBridgeResult("7",0,"hello")
            // gives "0 hello", and a missing third argument prints as "null".
            JSONArray args = new JSONArray("[" + script.substring(15, script.length() - 1) + "]");
            return args.getString(0).equals(callbackId) ? args.getInt(1) + " " + args.optString(2, null) : script;
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
