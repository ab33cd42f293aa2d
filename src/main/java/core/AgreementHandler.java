/*
 * show reports the user's answer through a ResultCallback, which BaseActivity routes straight into
 * resolvePending.
 */
package core;

import android.content.Context;

/** Shows the consent dialog at the start and answers the page's pending onAgree. */
public interface AgreementHandler {
    void show(Context context, ResultCallback<Boolean> callback);

    void resolvePending(boolean agreed);
}
