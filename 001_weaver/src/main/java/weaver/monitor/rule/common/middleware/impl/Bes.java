/*
 * Tells the platform where one kind of application server keeps its robot domain, license files,
 * domain config, JVM options and logs, and which package ships it. Each domain keeps its listeners
 * and JVM options in the single XML file conf/server.config, so the config path, the JVM path and
 * the admin port all resolve to that file. License parsing and remote reading go to the shared
 * helpers of Middleware.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;

/**
 * BES application server: domains under the home, the domain's conf/server.config holds the
 * listeners and the jvm-options, the license is license.dat in the home.
 */
public class Bes extends Middleware {
    /**
     * Display name of this middleware kind, kept as a public field.
     */
    public String midName = "宝兰德";

    /**
     * No pid file path is defined for this middleware, so callers receive null.
     */
    @Override
    public String getMonitorPidPath(String ip) {
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-bes.zip";
    }

    /**
     * The robot domain lives under domains in the monitor directory; getRobotLogPath below builds
     * its logs path from the same fragment.
     */
    @Override
    public String getRobotDomainPath(String monitorDir) {
        return super.getRobotDomainPath(monitorDir, "/domains/e-monitor-robot");
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "bes" + File.separator + "license.dat";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        // Falls back to license.dat when the folder can't be listed or nothing matches. listFiles
        // gives no order, so when several files match, which one is returned is not fixed.
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license.dat";
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        return parseKeyValueLicense(licence);
    }

    /**
     * Reads the license file of the remote home and parses it.
     */
    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        readRemoteLicenseInfo(ip, licenseInfo, midPath);
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        // A relative domainPath resolves against the working directory; /opt/m/domains/d1 gives
        // /opt/m/domains/d1/conf/server.config.
        return new File(domainPath + File.separator + "conf" + File.separator + "server.config").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        // The JVM options sit in the domain config itself, which is why isJvmConfXml reports XML.
        return getDomainConfPath(domainPath);
    }

    @Override
    protected boolean isJvmConfXml() {
        return true;
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        return domainConfPathOf(serverName);
    }

    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        return "bes.zip";
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        // Robot logs are found through the target machine's own monitor directory, while
        // getMonitorLogPath uses the local platform path.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo.getMonitorDir() + "/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // The port comes from the same server.config that getDomainConfPath names.
        return adminListenerPort(getDomainConfPath(serverPath));
    }
}
