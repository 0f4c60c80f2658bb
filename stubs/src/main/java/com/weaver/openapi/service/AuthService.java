/*
 * Stand-in for outside code that no registry serves: the open-API sign-in service of the platform's
 * maker. A sign-in service is not rebuilt: this stand-in issues no code and no token; every call throws,
 * so the AI assistant reports that it could not sign in.
 */
package com.weaver.openapi.service;

import com.weaver.openapi.pojo.auth.params.AccessTokenParam;
import com.weaver.openapi.pojo.auth.params.CodeParam;
import com.weaver.openapi.pojo.auth.res.AccessToken;
import com.weaver.openapi.pojo.auth.res.Code;

import java.util.Map;

public final class AuthService {

    private AuthService() {
    }

    /**
     * Always throws IllegalStateException: no sign-in service is available.
     */
    public static Code getAuthCode(CodeParam param, String host, Map<String, String> headers) {
        throw new IllegalStateException("开放平台认证服务不可用，无法获取授权码: " + host);
    }

    /**
     * Always throws IllegalStateException: no sign-in service is available.
     */
    public static AccessToken getAuthAccessToken(AccessTokenParam param, String host, Map<String, String> headers) {
        throw new IllegalStateException("开放平台认证服务不可用，无法获取访问令牌: " + host);
    }
}
