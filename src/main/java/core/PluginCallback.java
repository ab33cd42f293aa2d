/*
 * Adds nothing to JsCallback. BaseActivity creates one per bridge call and passes it as the third
 * argument of the reflective call.
 */
package core;

import android.webkit.WebView;

/** The same page callback as JsCallback, under the name that some plugins take. */
public class PluginCallback extends JsCallback {
    public PluginCallback(WebView webView, String id) {
        super(webView, id);
    }
}
