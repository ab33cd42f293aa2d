/*
 * A generic two-argument callback; IScan also takes one, typed (activity, callback), as its
 * systemScanAction.
 */
package core;

/** Receives two values, such as (granted, doNotAskAgain) after a permission request. */
public interface BiCallback<A, B> {
    void invoke(A first, B second);
}
