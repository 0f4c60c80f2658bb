/*
 * Supplies the paths, package names and license details the monitor needs for one middleware type,
 * as a Middleware subclass whose methods mostly return fixed names or paths built from a given
 * directory. Local license files sit in a per-type folder under InstallConstant.LICENSE_PATH, and
 * getLicensePathByIp prefers one whose file name contains the machine's IP. License data from a
 * deployed server comes from running version.sh remotely and keeping the project_name and end_date
 * values. Server-specific config paths come from the first row MicroServerManager returns for a
 * server name.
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
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * 金蝶V9所在类
 * 适配金蝶V9所需要的信息
 *
 */
public class AASV9 extends Middleware {

    /**
     * Public display name; no method in this class reads it.
     */
    public String midName = "金蝶V9";

    public AASV9() {
    }

    @Override
    public String getMonitorPidPath(String ip) {
        // No pid file path is defined for this type, so callers get null instead of a path.
        return null;
    }

    /**
     * robot部署包名
     *
     * @return
     */
    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-aasv9.zip";
    }

    /**
     * 获取robot部署的domain目录
     *
     * @return
     */
    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "/domains/e-monitor-robot";
        // Joining monitorDir with this fragment is left to the superclass's two-argument overload.
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    /**
     * 金蝶资源的地址
     *
     * @return
     */
    @Override
    public String getLicensePath() {

        // LICENSE_PATH is concatenated without a separator, so it must already end in one to give
        // LICENSE_PATH/aasv9/license.xml.
        return InstallConstant.LICENSE_PATH + "aasv9" + File.separator + "license.xml";
    }

    /**
     * 获取部署地址的lisence
     *
     * @param ip
     * @return
     */
    @Override
    public String getLicensePathByIp(String ip) {
        //按照ip过滤,取第一个,如果没有则默认取默认的地址
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        // listFiles returns null when the folder is missing or unreadable; that case and zero
        // matches both fall back to the default license.xml, and with several matches the first in
        // listing order is used.
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    /**
     * 金蝶资源的地址
     *
     * @return
     */
    @Override
    public String getLicensePathInMiddleware(String midPath) {

        return midPath + File.separator + "license.xml";
    }

    /**
     * 远程执行version.sh,解析客户名称和到期时间
     *
     * @param ip
     * @param licenseInfo
     * @param midPath
     */
    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        /*
        ./version.sh
        [project_name]=...
        [is_enterprise]=true
        [cluster_num]=1
        [reg_date]=2020-08-11
        [end_date]=2021-12-31
        [expire_months]=0
        [user_num]=400
        [license_type]=PRODUCTION
        [show_pin_footer]=false
        [pin_footer]=true
        [show_project_header]=true
        [project_header]=true
        [product_version]=V2.0.9.0002p2_003_r3
        [instance]=1/1
        [production_bus]=
        [application_bus]=
        [acc_num]=
         */
        String versionText = XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/bin;" + "./version.sh");
        String line = System.getProperty("line.separator");
        // Splitting on the local line separator yields one key=value line per element, e.g.
        // [end_date]=2021-12-31 gives the value 2021-12-31.
        String[] split = versionText.split(line);

        for (String s : split) {
            if (s.contains("project_name")) {
                String[] split1 = s.split("=");
                // Only lines that split into exactly two parts count; an empty value such as
                // [acc_num]= splits into one part and is skipped.
                if (split1.length == 2) {
                    licenseInfo.setCustomerName(split1[1]);
                }

            } else if (s.contains("end_date")) {
                String[] split1 = s.split("=");
                if (split1.length == 2) {
                    licenseInfo.setExpiryDate(split1[1]);
                }
            }
        }
    }

    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "conf" + File.separator + "tongweb.xml").getAbsolutePath();
    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "external.vmoptions";
    }

    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // An unknown server name yields an empty string; otherwise only the first row's
        // install_path is used.
        if (serverInfo.size() == 0) {
            return "";
        } else {
            return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
        }
    }

    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    /**
     * 用于新机器安装中间件准备
     *
     * @return
     */
    @Override
    public String getMiddlewarePkgName() {
        return "aasv9.zip";
    }

    /**
     * 监控服务器的监控目录
     *
     * @return
     */
    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/domains/mydomain/logs";
    }

    /**
     * 获取远程服务器的robot的log地址
     *
     * @param machineId
     * @return
     */
    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return monitorDir + "/domains/e-monitor-robot/logs";
    }

    @Override
    public int getAdminPort(String serverPath) {
        // -1 stands for no admin port known for this type.
        return -1;
    }
}
