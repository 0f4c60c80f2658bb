/*
 * Stand-in for outside code that no registry serves: the request model of the config-center SDK of the
 * platform's maker. Written here from its callers only.
 */
package com.weaver.framework.configcenter.sdk.client.models;

import lombok.Data;

/**
 * Asks the config center (serverAddr, signed in with username and password) to encrypt
 * (encrypt = true) or decrypt with secretKey the content of one configuration file.
 */
@Data
public class SecretContentRequest {
    private String dataId;
    private String content;
    private boolean encrypt;
    private String serverAddr;
    private String username;
    private String password;
    private String secretKey;
}
