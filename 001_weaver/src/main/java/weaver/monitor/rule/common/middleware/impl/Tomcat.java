/*
 * Fills the Middleware contract for a middleware that needs no license. The license path lookups
 * throw, getMidLicenseInfo returns an empty LicenseInfo without contacting the host,
 * buildLicenseInfo does nothing, and prepareInstallPacket reports success without work. The
 * remaining methods map a domain or machine to its conf/server.xml, bin/catalina.sh and logs
 * paths. The robot lives directly in monitorDir rather than under a domains subdirectory.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;

public class Tomcat extends Middleware {
    public String midName="tomcat";

    /**
     * Leaves licenseInfo_master unchanged.
     */
    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {

    }

    @Override
    public String getMonitorPidPath(String ip) {
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot.zip";
    }

    @Override
    public String getRobotDomainPath(String monitorDir) {
        return monitorDir;
    }

    @Override
    public String getLicensePath() {
        // Throws on every call; no license file path exists for this type.
        throw new RuntimeException("tomcat无需license");
    }

    @Override
    public String getLicensePathByIp(String ip) {
        // getLicensePath is called first and throws, so this method never lists files and always
        // ends in that RuntimeException.
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> {
            return f.getName().contains(ip);
        });
        return (files == null || files.length == 0) ? getLicensePath():files[0].getAbsolutePath();
    }

    @Override
    public String getLicensePathInMiddleware(String midPath) {
        throw new RuntimeException("tomcat无需license");
    }

    @Override
    public LicenseInfo getMidLicenseInfo(String ip) {
        return new LicenseInfo();
    }


    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "conf" + File.separator + "server.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "catalina.sh";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        // First matching row's install_path, or an empty string when serverName has no row.
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    @Override
    public String getDomainDirFragment() {
        return "";
    }

    @Override
    public String getMiddlewarePkgName() {
        // Picks the first file in XC_TOOLS whose name contains tomcat; listFiles has no defined
        // order, so with several matches the choice is not fixed. Returns an empty string when
        // none match or the directory cannot be listed.
        File[] files = new File(InstallConstant.XC_TOOLS).listFiles(f -> f.getName().contains("tomcat"));
        return files == null || files.length < 1 ? "" : files[0].getName();
    }

    @Override
    public boolean prepareInstallPacket() {
        // Reports success without preparing anything.
        return true;
    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath +"/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {

        // Unlike the domain-based types, the robot's logs sit at monitorDir/logs.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return  monitorDir + "/logs" ;
    }

    @Override
    public int getAdminPort(String serverPath) {
      return -1;
    }
}
