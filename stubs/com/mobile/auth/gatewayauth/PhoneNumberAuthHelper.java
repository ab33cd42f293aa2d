/*
 * Stand-in for the Aliyun number-auth SDK, which no registry here serves. It is a sign-in service
 * that works over the carrier network, so this is a plain stand-in: one helper per application
 * keeps the key, the listener and the login page's settings, and answers through the listener, as
 * the service does, that no carrier network is present. Only a test's own call to answerNext gives
 * another answer, once.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.TokenRet;

public class PhoneNumberAuthHelper {
    private static final TokenRet NO_CARRIER_NETWORK = new TokenRet("-1", "no carrier network");
    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private TokenResultListener listener;
    private boolean nextSucceeds = false;
    private TokenRet next = NO_CARRIER_NETWORK;

    public String key;
    public AuthUIConfig authUIConfig;
    public boolean loginPageShown;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PhoneNumberAuthHelper(context.getApplicationContext());
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /** For a test: the next answer, through onTokenSuccess when succeeds, with code and msg. */
    public void answerNext(boolean succeeds, String code, String msg) {
        nextSucceeds = succeeds;
        next = new TokenRet(code, msg);
    }

    public void setAuthSDKInfo(String key) {
        this.key = key;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void checkEnvAvailable(int type) {
        answerAfter(0);
    }

    /** Opens the login page; the answer comes when timeout ms have passed. */
    public void getLoginToken(Context context, int timeout) {
        loginPageShown = true;
        answerAfter(timeout);
    }

    public void quitLoginPage() {
        loginPageShown = false;
    }

    private void answerAfter(int delayMillis) {
        boolean succeeds = nextSucceeds;
        String ret = next.toJson();
        nextSucceeds = false;
        next = NO_CARRIER_NETWORK;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) {
                return;
            }
            if (succeeds) {
                listener.onTokenSuccess(ret);
            } else {
                listener.onTokenFailed(ret);
            }
        }, delayMillis);
    }
}
