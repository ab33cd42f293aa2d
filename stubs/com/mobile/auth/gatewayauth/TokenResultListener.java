/* Stand-in for the Aliyun number-auth SDK, which no registry here serves: the service's answers. */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
