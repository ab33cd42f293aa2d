/*
 * A titleless Dialog configured through chained Builder setters. The Builder owns a single dialog
 * from its constructor, and build returns that dialog without showing it.
 */
package widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

/** A dialog around a custom view, set up through its Builder. */
public class CustomDialog extends Dialog {
    private CustomDialog(Context context) {
        super(context);
        // requestWindowFeature must come before any content is set, so it runs here, ahead of the
        // builder's customView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final CustomDialog dialog;

        public Builder(Context context) {
            // Every setter acts on this single dialog at once, so setters called after build still
            // change the dialog that build returned.
            dialog = new CustomDialog(context);
        }

        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            if (wrapInScrollView) {
                // Wrapping lets long content scroll. The view must not already have a parent,
                // because addView rejects a view that does.
                ScrollView scrollView = new ScrollView(view.getContext());
                scrollView.addView(view);
                view = scrollView;
            }
            dialog.setContentView(view);
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        /**
         * The caller still has to call show; calling build twice returns the same dialog.
         */
        public CustomDialog build() {
            return dialog;
        }
    }
}
