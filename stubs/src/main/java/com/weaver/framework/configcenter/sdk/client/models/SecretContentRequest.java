/*
 * Stand-in for outside code that no registry serves: the request model of the config-center SDK of the
 * platform's maker. Written here from its callers only.
 */
package com.weaver.framework.configcenter.sdk.client.models;

import lombok.Data;

/**
 * Asks the config center to encrypt (encrypt = true) or decrypt the content of one configuration file.
 */
@Data
public class SecretContentRequest {
    private String dataId;
    private String content;
    private boolean encrypt;
}
