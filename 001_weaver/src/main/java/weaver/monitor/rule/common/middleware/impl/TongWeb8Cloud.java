/*
 * Adapts the shared middleware contract to the version 8 container-cloud edition of this
 * middleware, mostly by returning fixed package names and path layouts built from shared
 * constants. License handling has two paths: checkLicense runs the vendor ShowInfo class locally
 * on a license file, and buildLicenseInfo runs version.sh on a remote host. Both paths feed the
 * text output to buildLicenseDetail, which reads the customer and end date from key=value lines.
 * prepareInstallPacket rebuilds the cloud install archive in place so that it carries the current
 * license file. Values placed into local shell commands pass through shellQuote.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class TongWeb8Cloud extends Middleware {

    @Override
    public String getMonitorPidPath(String ip) {
        // No pid path is defined for this edition, so callers receive null.
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tongcloud8.zip";
    }

    /**
     * 获取机器人目录在domain下的目录
     */
    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "/domains/e-monitor-robot";
        return super.getRobotDomainPath(monitorDir, fragment);
    }

    /**
     * 获取授权所在的目录
     */
    @Override
    public String getLicensePath() {
        // Resolves to a tw8 folder beneath the shared cloud license root, and is the default used
        // when no per-IP file exists.
        return InstallConstant.CLOUD_LICENSE_PATH + "tw8" + File.separator + "license.dat";
    }

    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> f.getName().contains(ip));
        return files == null || files.length == 0 ? getLicensePath() : files[0].getAbsolutePath();
    }

    /**
     * 中间件内部授权目录
     */
    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath + File.separator + "license.dat";
    }

    /**
     * 授权检测
     *
     * @param path domain路径或者授权路径
     */
    @Override
    public String checkLicense(String ip, String path) {
        // A midLicenseCheck value of exactly "0" turns the check off and reports no problem; any
        // other value, including an absent one, runs it.
        String midLicenseCheck = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck, "0")) {
            return "";
        }
        String javaHome = System.getProperty("java.home");
        String javaCommand = javaHome + "/bin/java";
        String lichelp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "lichelp";
        File file = new File(path);
        String parPath = file.getParentFile().getAbsolutePath();
        String name = file.getName();
        String classpath = ":" + lichelp + "/tongweb.jar:" + lichelp + "/bcprov.jar";
        // Runs the vendor ShowInfo class with the same JVM as this process, passing the license's
        // directory and file name as separate arguments; both jars come from the lichelp folder
        // under the monitor root.
        String result = XcShellUtils.doLinuxShellLocal(shellQuote(javaCommand) + " -classpath " + shellQuote(classpath) + " com.tongweb.util.ShowInfo " + shellQuote(parPath) + " " + shellQuote(name), "getMidLicenseInfo");
        LicenseDetail licenseDetail = buildLicenseDetail(result);
        String expiryDate = licenseDetail.getExpiryDate();
        // An expiry problem from the inherited check is returned before any edition check, so an
        // expired license of the wrong edition reports only the expiry.
        String checkLicenseExpiryDate = checkLicenseExpiryDate(expiryDate);
        if (StringUtils.isNotBlank(checkLicenseExpiryDate)) {
            return checkLicenseExpiryDate;
        }
        // An empty string means the license suits this edition; the branches below return the
        // first edition mismatch found in the ShowInfo text, tried in this order.
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通8容器云版本";
        }
        // For example TW_Version_Number=8.0.C passes, while 8.0.2 contains 8.0 without 8.0.C and
        // is rejected as the enterprise edition.
        if (result.contains("TW_Version_Number=8.0") && !result.contains("TW_Version_Number=8.0.C")) {
            // 8.0.C为容器云版本,其余8.0为企业版
            return "此为东方通8企业版本,系统需要使用东方通8容器云版本";
        }
        if (result.contains("TW_Version_Number=7.0")) {
            return "此为东方通7企业版本,系统需要使用东方通8容器云版本";
        }
        if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通8容器云版本";
        }
        return "";
    }

    /**
     * 构建授权详系
     */
    @Override
    public LicenseDetail buildLicenseDetail(String data) {
        LicenseDetail licenseDetail = new LicenseDetail();
        String result = data;
        String line = System.getProperty("line.separator");
        // Splits on this JVM's line separator, so the command output is expected to use the same
        // line endings as the local platform.
        String[] split = result.split(line);
        for (String s : split) {
            // A line containing project_name is tested first, so a line that mentions both keys
            // sets only the customer name.
            if (s.contains("project_name")) {
                String[] split1 = s.split("=");
                // Requires exactly one '=' with text after it; a line such as end_date= splits
                // into one part and is skipped.
                if (split1.length == 2) {
                    licenseDetail.setCustomerName(split1[1]);
                }
            } else if (s.contains("end_date")) {
                String[] split1 = s.split("=");
                if (split1.length == 2) {
                    // For example end_date=-1 gives the permanent marker, while any other value is
                    // stored trimmed; the -1 comparison is made before trimming.
                    licenseDetail.setExpiryDate(StringUtils.equals(split1[1], "-1") ? "永久" : split1[1].trim());
                }
            }
        }
        // When no usable end_date line appears, the expiry becomes "err", so this method never
        // returns a blank expiry.
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())) {
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }


    /**
     * 构建中间件授权信息
     */
    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {
        try {
            String data = XcShellUtils.doLinuxShellRemote(ip, "cd " + midPath + "/bin;./version.sh");
            LicenseDetail licenseDetail = buildLicenseDetail(data);
            // Because buildLicenseDetail replaces a blank expiry with "err", this test passes for
            // any parsed output, and the customer name copied here may be null.
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
            }
        } catch (Exception e) {
            // A failure in the remote call or in parsing is logged and marks both fields "err",
            // which is the same marker an unparsable reply produces.
            LogUtil.writeLog("midLicense", "", "授权解析失败：" + XcUtils.getExceptionString(e));
            licenseInfo_master.setCustomerName("err");
            licenseInfo_master.setExpiryDate("err");
        }
    }

    /**
     * 通过domain目录获取conf路径
     */
    @Override
    public String getDomainConfPath(String domainPath) {
        return new File(domainPath + File.separator + "conf" + File.separator + "tongweb.xml").getAbsolutePath();
    }

    /**
     * 通过domain目录获取jvm配置文件路径
     */
    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "external.vmoptions";
    }

    /**
     * 通过微服务名称获取domain配置文件路径
     *
     * @param serverName 微服务名称
     */
    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        // No matching server row gives an empty path. With several rows the first is used, and a
        // missing install_path becomes the text "null" through concatenation.
        if (serverInfo.size() == 0) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    /**
     * 获取domains目录称名
     */
    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    /**
     * 中间件包名称
     */
    @Override
    public String getMiddlewarePkgName() {
        return "tongweb8-cloud.tar.gz";
    }

    /**
     * 容器云中间件包在cloud目录下
     */
    @Override
    public String getMiddlewarePkgPath() {
        return InstallConstant.XC_TOOLS_MIDDLEWARE + "cloud" + File.separator + getMiddlewarePkgName();
    }

    /**
     * 把授权文件放入中间件安装包
     */
    @Override
    public boolean prepareInstallPacket() {
        // The existence check uses the path held by MiddlewareContext, while the remaining steps
        // work on the cloud folder under the middleware tools root.
        File files = new File(MiddlewareContext.getMiddlewarePkgPath());
        if (!files.exists()) {
            LogUtil.writeLog("install", "", "没有在" + InstallConstant.XC_TOOLS_MIDDLEWARE + "找到中间件安装包");
            return false;
        }
        String licensePath = MiddlewareContext.getLicensePath();
        String pkgName = MiddlewareContext.getMiddlewarePkgName();
        String cloudmiddleware = InstallConstant.XC_TOOLS_MIDDLEWARE + "/cloud/";
        String initTarPath = cloudmiddleware + "initTar/";
        // Clearing and recreating initTar first keeps files from an earlier run out of the rebuilt
        // archive.
        XcUtils.deleteFile(initTarPath);
        new File(initTarPath).mkdirs();
        XcShellUtils.doLinuxShellLocal("tar -zxvf " + shellQuote(cloudmiddleware + pkgName) + "  -C " + shellQuote(initTarPath));
        new File(initTarPath);
        // Removes any extracted file that has the license's name before the current license is
        // copied in, so the archive ends up carrying that license.
        XcShellUtils.doLinuxShellLocal("rm -f " + shellQuote(initTarPath + new File(licensePath).getName()));
        XcShellUtils.doLinuxShellLocal("cp " + shellQuote(licensePath) + " " + shellQuote(initTarPath));
        // Archives from inside initTar so that entries sit at the archive root; the glob stays
        // unquoted so the shell expands it.
        XcShellUtils.doLinuxShellLocal("cd " + shellQuote(initTarPath) + ";tar zcvf " + shellQuote(pkgName) + "  *");
        // The original package is deleted and the rebuilt one is moved into its place; the working
        // folder is removed afterwards.
        XcShellUtils.doLinuxShellLocal("rm -f " + shellQuote(cloudmiddleware + pkgName));
        XcShellUtils.doLinuxShellLocal("mv " + shellQuote(initTarPath + "/" + pkgName) + " " + shellQuote(cloudmiddleware));
        XcUtils.deleteFile(initTarPath);
        return true;
    }

    /**
     * 获取监控端日志路径
     */
    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath + "/logs";
    }

    /**
     * 获取巡场机器人日志路径
     */
    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        // Uses the same /domains/e-monitor-robot fragment as getRobotDomainPath, appended to the
        // machine's monitor directory.
        return monitorDir + "/domains/e-monitor-robot/logs";
    }

    /**
     * 获取中间件管理端口，此中间件不提供，固定返回-1
     */
    @Override
    public int getAdminPort(String path) {
        return -1;
    }

    /**
     * 将参数包装为单个shell单引号参数
     */
    private static String shellQuote(String value) {
        // Each embedded single quote becomes '"'"' (close, double-quoted quote, reopen), so a'b
        // yields 'a'"'"'b'; a null value becomes the quoted text null.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
}
