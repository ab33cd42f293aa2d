/*
 * Drives one-tap phone-number login through the PhoneNumberAuthHelper SDK for script callers.
 * setAuthSDKInfo must succeed first: it passes the key to the shared helper instance and sets
 * sdkInfoSet, which checkAuthEnvEnable and getLoginToken test before anything else, answering code
 * 1 when unset. getLoginToken turns the JSON into a LoginParam, and startLoginPage configures the
 * authorization page, shows a loading dialog and waits on the token listener. Each flow installs
 * its listener on the same helper instance, so a later call replaces the listener of one still
 * running.
 */
package com.lt.plugin.alipns;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import org.json.JSONObject;

import core.AppUtils;
import core.BaseActivity;
import core.JsCallback;
import core.JsPlugin;
import core.PluginUtils;

import model.LoginParam;
import model.SdkInfo;

public class AliPns implements JsPlugin {
    /**
     * Per plugin instance; set by a successful setAuthSDKInfo and never reset to false.
     */
    private boolean sdkInfoSet = false;

    /**
     * Maps LoginParam onto the SDK's UI builder field by field. Optional texts are applied only
     * when non-empty, and each app privacy entry needs both text and URL, so a privacy2Text
     * without privacy2Url is skipped.
     */
    private void startLoginPage(LoginParam param, BaseActivity activity, JsCallback callback) {
        //授权页面配置
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder();
        builder.setStatusBarColor(AuthUIConfig.DEFAULT_NAV_COLOR);
        builder.setLightColor(false);//状态栏是否浅色模式
        builder.setNavText(param.titleText);
        if (param.showLogo) {
            builder.setLogoHidden(false);
            builder.setLogoImgPath("plg_alipns");
        } else {
            builder.setLogoHidden(true);
        }
        builder.setSwitchAccHidden(true);//隐藏切换账号按钮
        if (TextUtils.isEmpty(param.sloganText)) {
            builder.setSloganHidden(true);
        } else {
            builder.setSloganHidden(false);
            builder.setSloganText(param.sloganText);//设置slogan
        }
        builder.setLogBtnText(param.loginButtonText);//设置登录按钮文字
        builder.setProtocolGravity(Gravity.CENTER_HORIZONTAL);//协议部分居中
        builder.setCheckboxHidden(param.privacyHideCheckbox);//是否隐藏协议CheckBox
        if (!TextUtils.isEmpty(param.privacyPrefixText)) {
            builder.setPrivacyBefore(param.privacyPrefixText);//协议栏前缀文字
        }
        if (!TextUtils.isEmpty(param.privacyVendorPrefix)) {
            builder.setVendorPrivacyPrefix(param.privacyVendorPrefix);//协议栏运营商协议前缀
        }
        if (!TextUtils.isEmpty(param.privacyVendorSuffix)) {
            builder.setVendorPrivacySuffix(param.privacyVendorSuffix);//协议栏运营商协议后缀
        }
        if (!TextUtils.isEmpty(param.privacy1Text) && !TextUtils.isEmpty(param.privacy1Url)) {
            builder.setAppPrivacyOne(param.privacy1Text, param.privacy1Url);
        }
        if (!TextUtils.isEmpty(param.privacy2Text) && !TextUtils.isEmpty(param.privacy2Url)) {
            builder.setAppPrivacyTwo(param.privacy2Text, param.privacy2Url);
        }
        if (!TextUtils.isEmpty(param.privacy3Text) && !TextUtils.isEmpty(param.privacy3Url)) {
            builder.setAppPrivacyThree(param.privacy3Text, param.privacy3Url);
        }
        if (!TextUtils.isEmpty(param.privacySuffixText)) {
            builder.setPrivacyEnd(param.privacySuffixText);//协议栏后缀文字
        }

        // Only API 26 uses SCREEN_ORIENTATION_BEHIND; every other level gets sensor portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        PhoneNumberAuthHelper mAlicomAuthHelper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), null);
        mAlicomAuthHelper.setAuthUIConfig(builder.create());

        Dialog loading = AppUtils.showLoading(activity, "请稍候...");

        mAlicomAuthHelper.setAuthListener(new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                loading.dismiss();

                TokenRet tokenRet = TokenRet.fromJson(s);
                if (tokenRet == null) {
                    return;
                }

                String code = tokenRet.getCode();
                switch (code) {
                    case "600000":
                        //获取token成功
                        mAlicomAuthHelper.setAuthListener(null);
                        mAlicomAuthHelper.quitLoginPage();
                        PluginUtils.sendSuccess(s, callback);
                        break;
                    case "600002":
                        PluginUtils.sendResult(3, s, callback);
                        break;
                    case "700000":
                        mAlicomAuthHelper.setAuthListener(null);
                        mAlicomAuthHelper.quitLoginPage();
                        PluginUtils.sendResult(2, s, callback);
                        break;
                }
            }

            @Override
            public void onTokenFailed(String s) {
                loading.dismiss();
                mAlicomAuthHelper.setAuthListener(null);
                mAlicomAuthHelper.quitLoginPage();
                PluginUtils.sendResult(1, s, callback);
            }
        });
        // Timeout is raised to at least 10 before multiplying by 1000, e.g. timeout 3 gives 10000
        // and 30 gives 30000.
        mAlicomAuthHelper.getLoginToken(activity, Math.max(param.timeout, 10) * 1000);
    }

    public void setAuthSDKInfo(JSONObject json, BaseActivity activity, JsCallback callback) {
        SdkInfo param = AppUtils.fromJson(json.toString(), SdkInfo.class);
        // A null parse or empty key answers code 1 and leaves sdkInfoSet as it was, so an earlier
        // successful key still counts.
        if (param == null || TextUtils.isEmpty(param.key)) {
            PluginUtils.sendResult(1, "missing key", callback);
            return;
        }

        PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), null).setAuthSDKInfo(param.key);

        sdkInfoSet = true;

        //返回成功
        PluginUtils.sendSuccess(null, callback);
    }

    public void checkAuthEnvEnable(JSONObject param, BaseActivity activity, JsCallback callback) {
        if (!sdkInfoSet) {
            PluginUtils.sendResult(1, "not call setAuthSDKInfo successful", callback);
            return;
        }

        PhoneNumberAuthHelper mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(activity.getApplicationContext(), null);
        // Reports success with no data or code 2 with the SDK's message; the listener is removed
        // in both branches so it answers once.
        mPhoneNumberAuthHelper.setAuthListener(new TokenResultListener() {
            @Override
            public void onTokenSuccess(String token) {
                mPhoneNumberAuthHelper.setAuthListener(null);
                PluginUtils.sendSuccess(null, callback);
            }

            @Override
            public void onTokenFailed(String token) {
                mPhoneNumberAuthHelper.setAuthListener(null);
                PluginUtils.sendResult(2, token, callback);
            }
        });
        // 检测当前网络环境是否支持发起取号
        mPhoneNumberAuthHelper.checkEnvAvailable(2);
    }

    public void getLoginToken(JSONObject json, BaseActivity activity, JsCallback callback) {
        if (!sdkInfoSet) {
            PluginUtils.sendResult(1, "not call setAuthSDKInfo successful", callback);
            return;
        }

        // The whole request JSON is parsed into LoginParam, so field names must match that model.
        LoginParam param = AppUtils.fromJson(json.toString(), LoginParam.class);
        startLoginPage(param, activity, callback);
    }
}
