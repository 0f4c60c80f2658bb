package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.util.Map;

import com.weaver.framework.configcenter.sdk.client.ConfigCenterClient;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

/**
 * Calls on the config centre for single configs: encrypting or decrypting their content through
 * the config centre's secret service, and setting keys of a config.
 */
public class NacosSDK {

    /**
     * The content of config dataId encrypted (encrypt) or decrypted by the config centre with the
     * secret key. The system must have encrypted configs (a config secret key); otherwise nothing
     * is done.
     */
    public static String getEncryptContent(String dataId, String content, String secretKey, boolean encrypt) {
        if (secretKey == null || secretKey.isEmpty()) {
            throw new IllegalStateException("当前环境未启用加密配置");
        }
        SecretContentRequest request = NacosUtil.getSecretContentRequest(new SecretContentRequest());
        request.setDataId(dataId);
        request.setContent(content);
        request.setEncrypt(encrypt);
        request.setSecretKey(secretKey);
        return ConfigCenterClient.getSecretContent(request);
    }

    /**
     * Sets the keys of config dataId (adding those it lacks) and pushes it.
     */
    public static boolean addOrUpdateConfig(String dataId, Map<String, String> properties) {
        String dir = InstallConstant.NACOS_FILE_PATH + "sdk" + File.separator;
        File file = new File(dir, dataId);
        if (!NacosUtil.getPropFile(dataId, dir)) {
            cn.hutool.core.io.FileUtil.touch(file);
        }
        PropUtil.putSafeProperties(file.getPath(), properties);
        return NacosUtil.pushConfig(NacosUtil.DEFAULT_GROUP, dataId, file.getPath());
    }
}
