package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * Apusic AAS V10 container-cloud edition: the layout of Apusic V10, its own license and package.
 */
public class ApusicCloud extends Apusic {

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-apusiccloud.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.CLOUD_LICENSE_PATH + "apusic" + File.separator + "license.xml";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "AAMS-V10.tar.gz";
    }

    @Override
    public String getMiddlewarePkgPath() {
        return InstallConstant.XC_TOOLS_MIDDLEWARE + "cloud" + File.separator + getMiddlewarePkgName();
    }
}
