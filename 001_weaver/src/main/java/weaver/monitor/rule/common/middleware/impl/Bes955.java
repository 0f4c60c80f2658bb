package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * BES 9.5.5: the layout of BES, its own license folder and packages.
 */
public class Bes955 extends Bes {

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-bes955.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "bes955" + File.separator + "license.dat";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "bes955.zip";
    }
}
