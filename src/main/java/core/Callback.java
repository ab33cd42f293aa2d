/*
 * A single-value callback; BaseActivity.checkPermissions and IScan.startScan both answer through
 * it.
 */
package core;

/** Receives one value, such as a scan result or a permission answer. */
public interface Callback<T> {
    void invoke(T value);
}
