/*
 * Receives BaseActivity's lifecycle events: onStart and onResume after the activity's own
 * handling, and onPause, onStop and onDestroy before it.
 */
package core;

/** Registered with BaseActivity.addLifecycleListener to follow the activity's lifecycle. */
public interface LifecycleListener {
    void onStart(BaseActivity activity);

    void onResume(BaseActivity activity);

    void onPause(BaseActivity activity);

    void onStop(BaseActivity activity);

    void onDestroy(BaseActivity activity);
}
