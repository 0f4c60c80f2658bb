/*
 * Cloud edition of the V10 layout. It keeps every domain path of the parent and swaps only the
 * robot package, the license under the cloud license root and the tarball.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * InforSuite AS V10 container-cloud edition: the layout of V10, its own license and package.
 */
public class InforSuiteV10Cloud extends InforSuiteV10 {

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-inforv10cloud.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.CLOUD_LICENSE_PATH + "inforv10" + File.separator + "license.lic";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "InforSuiteAS_V10-cloud.tar.gz";
    }

    @Override
    public String getMiddlewarePkgPath() {
        // Cloud tarballs go in a cloud subfolder; the path follows getMiddlewarePkgName, so
        // changing the name changes it too.
        return InstallConstant.XC_TOOLS_MIDDLEWARE + "cloud" + File.separator + getMiddlewarePkgName();
    }
}
