/*
 * Rewrites every non-blank .properties file under a given path in place, replacing each file's
 * content with the encrypted or decrypted text returned by ConfigCenterClient.getSecretContent.
 * The "ConfigEncryption.json" and "ConfigDecryption.json" operations share the same flow: read
 * path and key from the body, reject the path unless TestController.isInUpgradeFolder accepts it,
 * then run the matching method. The two methods differ only in the encrypt flag set on the
 * request. A failure is logged and reported as "error".
 */
package weaver.monitor.rule.common.ui.control;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.weaver.framework.configcenter.sdk.client.ConfigCenterClient;
import com.weaver.framework.configcenter.sdk.client.models.SecretContentRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.BaseControl;
import weaver.monitor.rule.common.ui.TestController;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * @description: 配置加密和解密接口
 */
public class ConfigurationEncryptionController extends BaseControl {
    
    @Override
    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {
        if ("ConfigEncryption.json".equals(operation)) {
            String path = (String) requestBody.get("path");
            String key = (String) requestBody.get("key");
            // A rejected path returns "error" before any file is read.
            if (!TestController.isInUpgradeFolder(path)) {
                return HttpResponse.createInstance("error");
            }
            try{
                // Files are rewritten one at a time, so an exception partway through leaves
                // earlier files already converted while the response still says "error".
                encryptionConfig(path, key);
            } catch(Exception e) {
                LoggerUtil.writeErrorLog(e, "加密失败");
                return HttpResponse.createInstance("error");
            }
            return HttpResponse.createInstance("ok");
        }
        if ("ConfigDecryption.json".equals(operation)) {
            String path = (String) requestBody.get("path");
            String key = (String) requestBody.get("key");
            if (!TestController.isInUpgradeFolder(path)) {
                return HttpResponse.createInstance("error");
            }
            try{
                decryptionConfig(path, key);
            } catch(Exception e) {
                LoggerUtil.writeErrorLog(e, "解密失败");
                return HttpResponse.createInstance("error");
            }
            return HttpResponse.createInstance("ok");
        }

        // Operations other than the two above return null.
        return null;
    }

    public void decryptionConfig(String path, String key){
        // The path is walked recursively, and the loop visits files only, not directories.
        List<File> files = FileUtil.loopFiles(path);
        for (File file: files){
            String content = FileUtil.readUtf8String(file);
            // Empty or whitespace-only files are skipped without a call to the config center.
            if(!StrUtil.isBlank(content)){
                String name = file.getName();
                if(name.endsWith(".properties")) {
                    SecretContentRequest secretContentRequest = new SecretContentRequest();
                    // NacosUtil.getSecretContentRequest fills the request first. The encrypt flag,
                    // dataId and content are set afterwards, so these three values replace
                    // anything it put there.
                    NacosUtil.getSecretContentRequest(secretContentRequest);

                    secretContentRequest.setEncrypt(false);
                    // The bare file name, not its relative path, becomes the dataId, so equally
                    // named files in different folders send the same dataId.
                    secretContentRequest.setDataId(name);
                    secretContentRequest.setContent(content);

                    String secretContent = ConfigCenterClient.getSecretContent(secretContentRequest);
                    // The file is overwritten with the returned text; no copy of the previous
                    // content is kept.
                    FileUtil.writeUtf8String(secretContent, file);
                }
            }
        }
    }

    public void encryptionConfig(String path, String key){
        List<File> files = FileUtil.loopFiles(path);
        for (File file: files){
            String content = FileUtil.readUtf8String(file);
            if(!StrUtil.isBlank(content)){
                String name = file.getName();
                if(name.endsWith(".properties")) {
                    SecretContentRequest secretContentRequest = new SecretContentRequest();
                    NacosUtil.getSecretContentRequest(secretContentRequest);

                    // This flag is the only difference from decryptionConfig, which sets it to
                    // false.
                    secretContentRequest.setEncrypt(true);
                    secretContentRequest.setDataId(name);
                    secretContentRequest.setContent(content);

                    String secretContent = ConfigCenterClient.getSecretContent(secretContentRequest);
                    FileUtil.writeUtf8String(secretContent, file);
                }
            }
        }
    }
}
