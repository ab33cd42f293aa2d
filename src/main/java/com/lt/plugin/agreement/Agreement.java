/*
 * Shows a consent dialog that cannot be cancelled, whose text links open the agreement or privacy
 * page in a bottom-sheet web view, and exposes bridge methods that report or store the consent
 * state. show builds the dialog from an HTML string resource and replaces each URL span with a
 * CallbackSpan that routes taps to showWebDialog. It wires both buttons to onAgreementButton,
 * which either ends the process or stores consent and calls back. The dialog field blocks a second
 * consent dialog until the dismiss listener clears it, and onAgree parks a script callback in
 * pendingCallback until resolvePending answers it.
 */
package com.lt.plugin.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import org.json.JSONObject;

import core.AgreementHandler;
import core.BaseActivity;
import core.JsCallback;
import core.PluginUtils;
import core.ResultCallback;

import res.R;

public class Agreement implements AgreementHandler {
    /**
     * Click span that forwards taps to a listener instead of opening a URL; with a null listener a
     * tap does nothing.
     */
    private static class CallbackSpan extends ClickableSpan {
        public interface ClickListener {
            void onClicked(View view);
        }

        private ClickListener listener;

        public CallbackSpan(ClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onClicked(view);
        }
    }

    /**
     * Maps the boolean to the bridge result code: true sends 0 and false sends 1, both with an
     * empty message; unboxing means a null agreed would throw.
     */
    private static void reportAgreement(JsCallback callback, Boolean agreed) {
        PluginUtils.sendResult(agreed ? 0 : 1, "", callback);
    }

    private void onLinkClick(Context context, URLSpan l, View view) {
        showWebDialog(context, "agreement://".equals(l.getURL()));
    }

    /**
     * Clearing the field lets show open the consent dialog again; without it the guard at the top
     * of show would stop every later call.
     */
    private void onDialogDismissed(DialogInterface di) {
        dialog = null;
    }

    /**
     * Shared by both buttons and told apart by view id. The dialog is dismissed first, which also
     * clears the field through the dismiss listener. Disagree ends the process with
     * System.exit(0), so no callback runs. Agree stores the flag through PluginUtils before
     * invoking the callback with true, so isAgreed already reads true inside the callback.
     */
    private void onAgreementButton(ResultCallback<Boolean> callback, Context context, View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (view.getId() == R.id.disagree) {
            System.exit(0);
        } else {
            PluginUtils.setAgreed(context, true);
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Picks the asset suffix from the current locale: Chinese with country CN gives "-zh", Chinese
     * with any other or no country (zh_TW, zh_HK, plain zh) gives "-zh-tw", and every other
     * language or a missing locale gives "", so an English device loads agreement.html.
     */
    private String getLanguageSuffix(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) return "";
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) return "";

        if (language.startsWith("zh")) {
            if ("CN".equals(locale.getCountry())) {
                return "-zh";
            } else {
                return "-zh-tw";
            }
        }
        return "";
    }

    /**
     * Builds a fresh web view and bottom sheet on each call; the sheet is a local dialog, separate
     * from the dialog field, so it can open over the consent dialog without touching its guard.
     */
    private void showWebDialog(Context context, final boolean isAgreement) {
        String url;

        View root = View.inflate(context, R.layout.agreement_web, null);

        WebView webView = root.findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Together these send target=_blank links and window.open calls through onCreateWindow
        // below instead of navigating the page itself.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        //支持页面缩放，菜单里放大缩小
        settings.setSupportZoom(true);
        //菜单里放大缩小显示
        settings.setBuiltInZoomControls(true);
        //点击+ -号时是否显示放大缩小控制（下面有个跳动的放大缩小框）
        settings.setDisplayZoomControls(false);
        //设置默认的文本编码名称
        settings.setDefaultTextEncodingName("UTF-8");
        // 支持保存数据
        settings.setDomStorageEnabled(true);
        // https 支持 http 请求
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        if (isAgreement) {
            url = context.getString(R.string.agreement_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
            }
        } else {
            url = context.getString(R.string.privacy_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
            }
        }

        // Hands the page a separate WebView whose client loads nothing and passes each requested
        // URL to an external app through ACTION_VIEW. Returning true even when resultMsg carries
        // no transport means no new window ever opens inside the sheet.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                //截取点击事件，使用系统浏览器打开
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    WebView newWeb = new WebView(view.getContext());
                    newWeb.setWebViewClient(new WebViewClient() {
                        private void openInBrowser(Uri uri) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                intent.setData(uri);
                                // Uses the outer context; if no app can handle the URI, the
                                // exception is only printed and the tap has no visible effect.
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openInBrowser(Uri.parse(url));
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openInBrowser(request.getUrl());
                            return true;
                        }
                    });

                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWeb);
                    resultMsg.sendToTarget();
                }
                return true;
            }
        });

        // Any SSL error, any main-frame network or HTTP error, or any call to the older error
        // overload replaces the page with the bundled asset. The request-based overloads ignore
        // subresource failures such as a missing image, so only a failed page load triggers the
        // fallback.
        webView.setWebViewClient(new WebViewClient() {
            // Always loads the asset, ignoring the string resource, so a remote page that fails is
            // replaced by the local copy in the same language.
            private void loadFallbackPage(WebView view) {
                String  url;
                if (isAgreement) {
                    url = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
                } else {
                    url = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
                }

                view.loadUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                loadFallbackPage(view);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    loadFallbackPage(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFallbackPage(view);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    loadFallbackPage(view);
                }
            }

            // Ordinary link taps load inside this same web view rather than leaving the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl()+"");
                return true;
            }
        });
        webView.loadUrl(url);


        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(root);
        // In landscape the sheet is expanded at once instead of opening at its collapsed height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        root.findViewById(R.id.close).setOnClickListener(view -> dismissDialog(dialog, view));
        dialog.show();
    }

    /**
     * Consent dialog currently on screen, or null; set by show and cleared only by
     * onDialogDismissed.
     */
    private Dialog dialog;

    @Override
    public synchronized void show(Context context, ResultCallback<Boolean> callback) {
        if (dialog != null) return;

        View root = View.inflate(context, R.layout.agreement_dialog, null);

        TextView textView = root.findViewById(R.id.content);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String appName = context.getString(R.string.app_name);
        // The message resource takes the app name twice as format arguments and is parsed as HTML,
        // so its anchors become URLSpans.
        String message = context.getString(R.string.agreement_message, appName, appName);
        textView.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT));
        CharSequence text = textView.getText();

        // Rebuilds the text with every span cleared, then places a CallbackSpan at each former
        // URLSpan's start and end; without clearing, the URLSpan would still open its raw URL on
        // tap. clearSpans also drops any bold or colour styling the HTML produced.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();//should clear old spans
            for (URLSpan url : urls) {
                CallbackSpan span = new CallbackSpan((View view) -> onLinkClick(context, url, view));
                style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(style);
        }

        // Neither the back key nor an outside touch closes it, so only the two buttons can.
        dialog = new widget.CustomDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(root, true)
                .dismissListener((DialogInterface di) -> onDialogDismissed(di))
                .build();

        View.OnClickListener onClickListener = (View view) -> onAgreementButton(callback, context, view);
        root.findViewById(R.id.disagree).setOnClickListener(onClickListener);
        root.findViewById(R.id.agree).setOnClickListener(onClickListener);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Landscape width is 80% of the longer screen side, e.g. 2400 by 1080 pixels gives
                // 1920.
                int max = (int) (Math.max(metrics.heightPixels, metrics.widthPixels) * 0.8f);
                params.width = max;
                window.setAttributes(params);
            }
        }
        dialog.show();
    }

    // public api
    // JSBridge

    private JsCallback pendingCallback;

    /**
     * If consent is already stored it answers 0 at once; otherwise it keeps the callback,
     * replacing any earlier pending one, which then gets no answer.
     */
    public void onAgree(JSONObject param, BaseActivity activity, JsCallback callback) {
        if (PluginUtils.isAgreed(activity)) {
            pendingCallback = null;
            PluginUtils.sendResult(0, "", callback);
        } else {
            pendingCallback = callback;
        }
    }

    @Override
    public void resolvePending(boolean agreed) {
        if (pendingCallback != null) {
            PluginUtils.sendResult(agreed ? 0 : 1, "", pendingCallback);
            pendingCallback = null;
        }
    }

    /**
     * Writes the flag only when the "agreed" key is present; a null param or missing key just
     * reports the stored value. optBoolean stores false for a value that is neither a boolean nor
     * the string "true" or "false".
     */
    public void agreed(JSONObject param, BaseActivity activity, JsCallback callback) {
        if (null != param && param.has("agreed")) {
            //保存是否同意的标志位
            PluginUtils.setAgreed(activity, param.optBoolean("agreed", false));
        }

        //根据标志位返回结果
        PluginUtils.sendResult(PluginUtils.isAgreed(activity) ? 0 : 1, "", callback);
    }

    /**
     * Answers only once a button is tapped; a call made while the dialog is up is dropped by show
     * and its callback never answered.
     */
    public void agreement(JSONObject param, BaseActivity activity, JsCallback callback) {
        show(activity, (Boolean agreed) -> reportAgreement(callback, agreed));
    }

    /**
     * Opens the page only; the script callback is not answered.
     */
    public void userAgreement(JSONObject param, BaseActivity activity, JsCallback callback) {
        showWebDialog(activity, true);
    }

    public void userPrivacy(JSONObject param, BaseActivity activity, JsCallback callback) {
        showWebDialog(activity, false);
    }
}
