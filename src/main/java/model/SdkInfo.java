/*
 * Gson target; a missing or empty key makes setAuthSDKInfo fail with "missing key".
 */
package model;

/** setAuthSDKInfo's parameters. */
public class SdkInfo {
    public String key;
}
