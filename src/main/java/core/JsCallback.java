/*
 * Keeps the WebView and the id so a plugin can answer later. The id and the data are JSON-quoted,
 * so quotes and newlines inside them stay within the script's string literals.
 */
package core;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * One callback id of the page. Each result goes back to the page as
 * jsBridgeResult(id, code, data), evaluated in the WebView that made the call.
 */
public class JsCallback {
    private final WebView webView;
    private final String id;

    public JsCallback(WebView webView, String id) {
        this.webView = webView;
        this.id = id;
    }

    void send(int code, String data) {
        // Null data reaches the page as JS null rather than a string; evaluateJavascript has to
        // run on the main thread.
        webView.evaluateJavascript("jsBridgeResult(" + JSONObject.quote(id) + "," + code + ","
                + (data == null ? "null" : JSONObject.quote(data)) + ")", null);
    }
}
