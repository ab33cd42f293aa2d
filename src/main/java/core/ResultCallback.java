/*
 * A single-result callback; BaseActivity passes agreement::resolvePending as one for the consent
 * answer.
 */
package core;

/** Receives the outcome of a dialog, such as the consent answer. */
public interface ResultCallback<T> {
    void onResult(T result);
}
