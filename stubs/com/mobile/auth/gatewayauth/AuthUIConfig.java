/*
 * Stand-in for the Aliyun number-auth SDK, which no registry here serves: the login page's
 * settings, kept by name as the builder sets them (the stand-in has no login page to draw).
 */
package com.mobile.auth.gatewayauth;

import java.util.HashMap;
import java.util.Map;

public class AuthUIConfig {
    public static final int DEFAULT_NAV_COLOR = 0xFF2196F3;

    public final Map<String, Object> settings = new HashMap<>();

    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        private Builder set(String name, Object value) {
            config.settings.put(name, value);
            return this;
        }

        public Builder setStatusBarColor(int color) {
            return set("statusBarColor", color);
        }

        public Builder setLightColor(boolean light) {
            return set("lightColor", light);
        }

        public Builder setNavText(String text) {
            return set("navText", text);
        }

        public Builder setLogoHidden(boolean hidden) {
            return set("logoHidden", hidden);
        }

        public Builder setLogoImgPath(String path) {
            return set("logoImgPath", path);
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return set("switchAccHidden", hidden);
        }

        public Builder setSloganHidden(boolean hidden) {
            return set("sloganHidden", hidden);
        }

        public Builder setSloganText(String text) {
            return set("sloganText", text);
        }

        public Builder setLogBtnText(String text) {
            return set("logBtnText", text);
        }

        public Builder setProtocolGravity(int gravity) {
            return set("protocolGravity", gravity);
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return set("checkboxHidden", hidden);
        }

        public Builder setPrivacyBefore(String text) {
            return set("privacyBefore", text);
        }

        public Builder setVendorPrivacyPrefix(String text) {
            return set("vendorPrivacyPrefix", text);
        }

        public Builder setVendorPrivacySuffix(String text) {
            return set("vendorPrivacySuffix", text);
        }

        public Builder setAppPrivacyOne(String text, String url) {
            return set("appPrivacyOne", text + " " + url);
        }

        public Builder setAppPrivacyTwo(String text, String url) {
            return set("appPrivacyTwo", text + " " + url);
        }

        public Builder setAppPrivacyThree(String text, String url) {
            return set("appPrivacyThree", text + " " + url);
        }

        public Builder setPrivacyEnd(String text) {
            return set("privacyEnd", text);
        }

        public Builder setScreenOrientation(int orientation) {
            return set("screenOrientation", orientation);
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}
