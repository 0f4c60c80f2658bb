/*
 * Stand-in for outside code that no registry serves: the config-center SDK client of the platform's
 * maker. The config center's secret service can't be had, so this stand-in encrypts and decrypts
 * nothing: every request fails with an exception, and callers leave their files as they were.
 */
package com.weaver.framework.configcenter.sdk.client;

import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

public final class ConfigCenterClient {

    private ConfigCenterClient() {
    }

    /**
     * Always throws IllegalStateException: no config center is available to this stand-in.
     */
    public static String getSecretContent(SecretContentRequest request) {
        throw new IllegalStateException("配置中心加解密服务不可用，未处理配置文件: "
                + (request == null ? null : request.getDataId()));
    }
}
