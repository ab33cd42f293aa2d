package core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and drives its JS bridge the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    protected BaseActivity launch() {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected WebView webView() {
        ViewGroup container = activity.getContainer();
        for (int i = 0; i < container.getChildCount(); ++i) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    /** Calls JsBridge.call and returns the last script that the page was sent, or null. */
    protected String call(String plugin, String method, String params) {
        WebView webView = webView();
        ((BaseActivity) shadowOf(webView).getJavascriptInterface("JsBridge")).call(plugin, method, params, "7");
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
