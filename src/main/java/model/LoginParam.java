/*
 * Gson target for getLoginToken's JSON: the login page's title, logo, slogan and button texts, up
 * to three privacy links given as text and url pairs with prefix and suffix wording, and a
 * timeout. Absent keys stay null, false or 0.
 */
package model;

/** getLoginToken's parameters: the login page's settings. */
public class LoginParam {
    public String titleText;
    public boolean showLogo;
    public String sloganText;
    public String loginButtonText;
    public boolean privacyHideCheckbox;
    public String privacyPrefixText;
    public String privacyVendorPrefix;
    public String privacyVendorSuffix;
    public String privacy1Text;
    public String privacy1Url;
    public String privacy2Text;
    public String privacy2Url;
    public String privacy3Text;
    public String privacy3Url;
    public String privacySuffixText;
    /** In seconds. */
    public int timeout;
}
