/*
 * Shared helpers for plugins: JSON conversion through a single Gson, an ordered map builder for
 * result payloads, the app's launch intent, dp-to-pixel conversion and toasts. fromJson returns
 * null instead of throwing on bad JSON, so callers must check for null. getLaunchIntent's data is
 * what BaseActivity.onCreate loads into the WebView when a notification opens the app.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

import res.R;

public class Utils {
    /**
     * Gson instances are thread-safe, so one shared instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** Null when the JSON does not parse. */
    public static <T> T fromJson(String json, Class<T> type) {
        // Only JsonParseException and its subclasses are caught. A null or empty input string also
        // yields null.
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static MapBuilder newMapBuilder(int capacity) {
        return new MapBuilder(capacity);
    }

    public static class MapBuilder {
        private final Map<String, Object> map;

        MapBuilder(int capacity) {
            // Insertion order is kept, so JSON made from the built map lists keys in the order of
            // the put calls; capacity only sizes the map at the start.
            map = new LinkedHashMap<>(capacity);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the builder's own map, not a copy, so later puts through the same builder
            // change the built map too.
            return map;
        }
    }

    /** The app's launch intent, carrying data when it is given. */
    public static Intent getLaunchIntent(Context context, Uri data) {
        // With data, the launch intent carries a URL that BaseActivity.onCreate loads in place of
        // nothing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (data != null) {
            intent.setData(data);
        }
        return intent;
    }

    /** Rounded, so 200 dp at density 3 is 600 px. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Shows message, or when it is empty, the not-supported text naming the module. */
    public static void showNotSupported(Context context, String message, String module) {
        // A null or empty message falls back to the not_supported string, formatted with the
        // module name.
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.not_supported, module);
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
