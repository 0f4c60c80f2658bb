/*
 * Stand-in for outside code that no registry serves: an open-API auth model of the platform's maker.
 * Written here from its callers only.
 */
package com.weaver.openapi.pojo.auth.res;

import lombok.Data;

/**
 * An access token.
 */
@Data
public class AccessToken {
    private String accessToken;
}
