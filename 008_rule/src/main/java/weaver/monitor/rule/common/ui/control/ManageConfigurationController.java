/*
 * Handles two configuration operations. One encrypts or decrypts a single key=value line for a
 * Nacos dataId through NacosSDK, using the secret key from ServerInstallConfigManager. The other
 * lists the names of the files found under the nacos directory of the monitor root path. An
 * unmatched operation returns null.
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.manage.ServerInstallConfigManager;
import weaver.monitor.rule.common.ui.util.NacosSDK;

/**
 * 配置管理
 */
public class ManageConfigurationController extends BaseControl {

    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> body) {

        if ("parseConfiguration.json".equals(operation)) {


            // Unboxing the cast throws NullPointerException when encryptionFlag is missing. The
            // flag is passed unchanged as the last argument of getEncryptContent.
            boolean encryptionFlag = (boolean) body.get("encryptionFlag");
            String dataId = (String) body.get("dataId");
            String key = (String) body.get("key");
            String unParsedValue = (String) body.get("unParsedValue");
            // All three strings must be non-blank, and the check runs before the secret key is
            // read.
            if (!StrUtil.isAllNotBlank(dataId, key, unParsedValue)) {
                return failed("输入不允许为空");
            }
            String configSecretkey = ServerInstallConfigManager.getInstance().getConfigSecretkey();
            // An empty secret key fails the request with a message, because there is no key to
            // give the SDK.
            if (StrUtil.isEmpty(configSecretkey)) {
                return failed("当前环境未启用加密配置");
            }
            // The SDK receives the whole line; for example, key "db.user" with value "abc" becomes
            // "db.user=abc".
            String line = key + "=" + unParsedValue;
            String parsedValue;
            try {
                parsedValue = NacosSDK.getEncryptContent(dataId, line, configSecretkey, encryptionFlag);
            } catch (Exception e) {
                return failed("解析配置失败");
            }
            return successed(parsedValue);

        } else if ("loadAllConfigTitles.json".equals(operation)) {

            String path = ConfigPath.EMONITOR_ROOT_PATH + "nacos";
            // Hutool's loopFiles also walks subdirectories, and only bare file names are kept, so
            // files with the same name in different folders appear as duplicate entries.
            List<File> fileList = FileUtil.loopFiles(path);
            List<String> strings = fileList.stream().map(File::getName).collect(Collectors.toList());
            return successed(strings);
        }

        return null;
    }

}
