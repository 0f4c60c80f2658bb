/*
 * Cloud edition of the 9.5.5 layout. It inherits all domain handling and changes only the robot
 * package, the license location under the cloud license root, and the tarball name.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * BES 9.5.5 container-cloud edition: the layout of BES 9.5.5, its own license and package.
 */
public class Bes955Cloud extends Bes955 {

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-bes955cloud.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.CLOUD_LICENSE_PATH + "bes955" + File.separator + "license.dat";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "bes955-cloud.tar.gz";
    }

    @Override
    public String getMiddlewarePkgPath() {
        // Cloud packages sit in a cloud subfolder. The file name comes from getMiddlewarePkgName,
        // so renaming the package also moves this path.
        return InstallConstant.XC_TOOLS_MIDDLEWARE + "cloud" + File.separator + getMiddlewarePkgName();
    }
}
