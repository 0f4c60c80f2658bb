/*
 * Stand-in for outside code that no registry serves: an open-API auth model of the platform's maker.
 * Written here from its callers only.
 */
package com.weaver.openapi.pojo.auth.params;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to exchange an authorization code for an access token.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessTokenParam {
    private String appKey;
    private String appSecret;
    private String grantType;
    private String code;
}
