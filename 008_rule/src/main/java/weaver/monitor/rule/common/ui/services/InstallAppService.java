/*
 * Declares the entry points for checking the install environment, reading disk drive information,
 * uploading an install package and starting an install, each taking the request body as a map and
 * returning false.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.Map;

import weaver.monitor.log.Logger;

public class InstallAppService {

    private static final Logger logger = Logger.getLogger(InstallAppService.class);


    /**
     * 安装应用环境检测
     */
    public boolean checkEnv(Map<String, Object> requestBody) {
        return false;
    }

    /**
     * 获取盘符信息
     */
    public boolean getDiskInfo(Map<String, Object> requestBody) {
        return false;
    }

    /**
     * 上传安装包
     */
    public boolean uploadInstallPackage(Map<String, Object> requestBody) {

        return false;
    }

    /**
     * 开启安装
     */
    public boolean autoInstall(Map<String, Object> requestBody) {

        return false;
    }

}
