/*
 * Stand-in for the Aliyun number-auth SDK, which no registry here serves: the JSON of an answer,
 * with its code and message.
 */
package com.mobile.auth.gatewayauth.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class TokenRet {
    private String code;
    private String msg;

    public TokenRet(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /** Null when the JSON does not parse. */
    public static TokenRet fromJson(String json) {
        try {
            return new Gson().fromJson(json, TokenRet.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getCode() {
        return code;
    }
}
