/*
 * getView supplies the view to attach, and the owner must forward configuration changes and every
 * lifecycle step to it in order.
 */
package core;

import android.content.res.Configuration;
import android.view.View;

/** A view that a plugin places in the activity's container and drives through its lifecycle. */
public interface PluginView {
    View getView();

    void onConfigurationChanged(Configuration newConfig);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
