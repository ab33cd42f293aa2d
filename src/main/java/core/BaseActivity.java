/*
 * Hosts the app as a full-screen WebView whose script calls reach native plugins held in a
 * name-keyed map. Each call is parsed and dispatched on the main thread, either to the scan
 * interface or by reflection to a matching public method, and is answered through a fresh
 * PluginCallback. A permission request parks its callback under a request code until
 * onRequestPermissionsResult answers and removes it. Plugins follow the activity by registering
 * lifecycle listeners, and a single listener slot receives activity results. onCreate must run
 * before anything else, because it sets AppHelper.app, fills the plugin map and creates the
 * WebView that every callback writes to.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lt.plugin.IScan;
import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.alipns.AliPns;
import com.lt.plugin.notification.PNotification;
import com.lt.plugin.scan.Scan;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import scanmodule.ScanOptions;

/**
 * The launcher activity. Its content is a container holding the app's WebView, which carries the
 * JS bridge as JsBridge.call(plugin, method, params, callbackId).
 */
public class BaseActivity extends Activity {
    /**
     * Only one listener is held; setActivityResultListener replaces any earlier one.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Also the handler of the consent dialog shown on create. */
    private final Agreement agreement = new Agreement();
    private final Map<String, Object> plugins = new HashMap<>();
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();
    /**
     * Keyed by request code, so a second request made under a code that is still waiting replaces
     * the first callback, and the first is never answered.
     */
    private final SparseArray<BiCallback<Boolean, Boolean>> permissionCallbacks = new SparseArray<>();
    private ActivityResultListener activityResultListener;
    private FrameLayout container;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any plugin can run, since AppHelper.isModuleEnabled reads resources through
        // it.
        AppHelper.app = getApplicationContext();
        // The keys are the plugin names the page passes to JsBridge.call; an unknown name gives a
        // null plugin and a "no method" error.
        plugins.put("Agreement", agreement);
        plugins.put("AliPns", new AliPns());
        plugins.put("PNotification", new PNotification());
        plugins.put("Scan", new Scan());

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only the @JavascriptInterface method call is reachable from the page under this name.
        webView.addJavascriptInterface(this, "JsBridge");
        container = new FrameLayout(this);
        container.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // A notification that opens the app in place of its url hands the url on as data.
        Uri data = getIntent().getData();
        // Without launch data, onCreate loads no page here.
        if (data != null) {
            webView.loadUrl(data.toString());
        }

        // Consent is asked only while the saved flag is false, and the answer is routed into
        // resolvePending, so a page onAgree that is still waiting gets answered.
        if (!PluginUtils.isAgreed(this)) {
            agreement.show(this, agreement::resolvePending);
        }
    }

    /**
     * The page's one entry. Runs the plugin's method on the main thread; each result reaches the
     * page as jsBridgeResult(callbackId, code, data).
     */
    @JavascriptInterface
    public void call(String plugin, String method, String params, String callbackId) {
        // JavascriptInterface methods run off the main thread, so the lookup and the plugin call
        // are posted to it; each call gets its own callback bound to its id.
        runOnUiThread(() -> callPlugin(plugins.get(plugin), method, params, new PluginCallback(webView, callbackId)));
    }

    private void callPlugin(Object plugin, String method, String params, PluginCallback callback) {
        try {
            // Null or empty params become an empty object; malformed JSON throws a JSONException,
            // which returns code 1 with the exception text.
            JSONObject json = new JSONObject(TextUtils.isEmpty(params) ? "{}" : params);
            // Scan calls skip reflection. ScanOptions comes from Gson and is null when Gson
            // rejects the JSON, and the scan text comes back with code 0.
            if (plugin instanceof IScan && "startScan".equals(method)) {
                ((IScan) plugin).startScan(this, Utils.fromJson(json.toString(), ScanOptions.class),
                        result -> AppHelper.sendString(result, callback), null);
                return;
            }
            if (plugin instanceof IScan && "decodeBitmap".equals(method)) {
                // A missing path option gives an empty path, and whatever decodeBitmap returns is
                // sent with code 0.
                AppHelper.sendString(((IScan) plugin).decodeBitmap(this, BitmapFactory.decodeFile(json.optString("path"))), callback);
                return;
            }
            // Plugin methods take (JSONObject, BaseActivity, JsCallback or PluginCallback).
            if (plugin != null) {
                // getMethods lists public methods, inherited ones included, in no fixed order; the
                // first one with the same name, three parameters and a leading JSONObject wins, so
                // overloads are ambiguous.
                for (Method m : plugin.getClass().getMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == 3 && m.getParameterTypes()[0] == JSONObject.class) {
                        // The third argument is a PluginCallback, which is also a JsCallback, so a
                        // plugin may declare either type. An exception thrown inside the plugin
                        // arrives wrapped as a ReflectiveOperationException and is answered with
                        // code 1.
                        m.invoke(plugin, json, this, callback);
                        return;
                    }
                }
            }
            // Reached when the plugin name is unknown or no public method fits.
            PluginUtils.sendResult(1, "no method " + method, callback);
        } catch (JSONException | ReflectiveOperationException e) {
            PluginUtils.sendResult(1, e.toString(), callback);
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Answers true at once when all are granted, else asks and answers with the grant. */
    public void checkPermissions(Callback<Boolean> callback, int requestCode, String... permissions) {
        // doNotAskAgain is dropped; the caller sees only whether every permission was granted.
        requestPermissions((granted, doNotAskAgain) -> callback.invoke(granted), requestCode, permissions);
    }

    /** Answers (granted, doNotAskAgain), at once when all are granted. */
    public void askPermissions(BiCallback<Boolean, Boolean> callback, String[] permissions) {
        // Always uses request code 1, so two asks that overlap share one callback slot and only
        // the later one is answered.
        requestPermissions(callback, 1, permissions);
    }

    private void requestPermissions(BiCallback<Boolean, Boolean> callback, int requestCode, String[] permissions) {
        // One missing permission is enough to request the whole array again, the granted ones
        // included.
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(permissions, requestCode);
                return;
            }
        }
        // With every permission already granted, or with an empty array, the answer is (true,
        // false) before the method returns.
        callback.invoke(true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for codes with no waiting callback are ignored, and the entry is removed before
        // the callback runs, so each callback fires at most once.
        BiCallback<Boolean, Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        permissionCallbacks.remove(requestCode);
        // An empty result array counts as not granted. For example, results [GRANTED, DENIED] with
        // no rationale to show for the second give (false, true).
        boolean granted = grantResults.length > 0;
        boolean doNotAskAgain = false;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // A denial for which the system no longer offers a rationale is treated as
                // do-not-ask-again.
                doNotAskAgain |= !shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        callback.invoke(granted, doNotAskAgain);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a listener the result goes only to the superclass.
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        // A plain list, so a listener added twice is called twice. Listeners must not add or
        // remove listeners while a dispatch loop is running, because the for-each loop would then
        // throw.
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume notify listeners after the superclass call, while onPause, onStop
        // and onDestroy notify them before it.
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStop(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onDestroy(this);
        }
        super.onDestroy();
    }
}
