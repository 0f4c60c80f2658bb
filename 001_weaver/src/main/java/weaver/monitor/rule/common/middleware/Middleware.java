package weaver.monitor.rule.common.middleware;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;

/**
 * One application server (middleware) the platform, the robots or the E10 services run in. The
 * subclasses hold the paths and license handling of each product; this base holds what is the
 * same for all of them: systemd service files, JVM option edits in the domain's JVM file, the
 * docker templates and the license date checks.
 */
public abstract class Middleware {

    /** Where the systemd unit files are installed on a host. */
    protected static final String SYSTEMD_DIR = "/etc/systemd/system";

    public abstract String getMonitorPidPath(String ip);

    public abstract String getRobotPkgName();

    public abstract String getRobotDomainPath(String monitorDir);

    public abstract String getLicensePath();

    public abstract String getLicensePathByIp(String ip);

    public abstract String getLicensePathInMiddleware(String midPath);

    public abstract void buildLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath);

    public abstract String getDomainConfPath(String domainPath);

    public abstract String getJvmConfPath(String domainPath);

    public abstract String getDomainConfPathByServerName(String serverName);

    public abstract String getDomainDirFragment();

    public abstract String getMiddlewarePkgName();

    public abstract String getMonitorLogPath();

    public abstract String getRobotLogPath(String machineId);

    public abstract int getAdminPort(String serverPath);

    /**
     * The robot's folder inside the middleware home monitorDir.
     */
    public String getRobotDomainPath(String monitorDir, String fragment) {
        return monitorDir + fragment;
    }

    /**
     * License check of a license file; "" when it may be used, else the reason.
     */
    public String checkLicense(String ip, String path) {
        return checkLicense(path);
    }

    public String checkLicense(String path) {
        if (StringUtils.isBlank(path) || !new File(path).exists()) {
            return "授权文件不存在:" + path;
        }
        return checkLicenseExpiryDate(buildLicenseDetail(path).getExpiryDate());
    }

    /**
     * Parses a license text; products without a readable license give "err".
     */
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail = new LicenseDetail();
        licenseDetail.setExpiryDate("err");
        licenseDetail.setCustomerName("err");
        return licenseDetail;
    }

    /**
     * "" when the expiry date is permanent or not yet passed, else the reason.
     */
    public String checkLicenseExpiryDate(String expiryDate) {
        if (StringUtils.equalsAny(expiryDate, "永久", "-1", "never")) {
            return "";
        }
        if (StringUtils.isBlank(expiryDate) || StringUtils.equals(expiryDate, "err")) {
            return "授权解析失败,无法获取授权到期时间";
        }
        String date = MiddlewareContext.formatDate(expiryDate.trim());
        try {
            if (LocalDate.parse(date).isBefore(LocalDate.now())) {
                return "授权已过期,到期时间:" + date;
            }
        } catch (Exception e) {
            return "授权到期时间无法识别:" + expiryDate;
        }
        return "";
    }

    /**
     * Checks the bound ip of the license against the host, then its expiry date.
     */
    public String checkLicenseDetail(String ip, LicenseDetail licenseDetail) {
        String bindIp = licenseDetail.getBindIp();
        if (StringUtils.isNotBlank(bindIp) && StringUtils.isNotBlank(ip) && !bindIp.contains(ip)) {
            return "授权绑定IP(" + bindIp + ")与服务器IP(" + ip + ")不一致";
        }
        return checkLicenseExpiryDate(licenseDetail.getExpiryDate());
    }

    /**
     * License of the middleware installed on the machine of ip (the platform's own middleware for
     * the master).
     */
    public LicenseInfo getMidLicenseInfo(String ip) {
        LicenseInfo licenseInfo = new LicenseInfo();
        licenseInfo.setIp(ip);
        if (PlatformConfigHelper.midTypeEnum != null) {
            licenseInfo.setMidType(PlatformConfigHelper.midTypeEnum.getMidType());
        }
        buildLicenseInfo(ip, licenseInfo, getMidPath(ip));
        return licenseInfo;
    }

    public List<LicenseInfo> getMidLicenseInfoList(String ip) {
        List<LicenseInfo> list = new ArrayList<>();
        list.add(getMidLicenseInfo(ip));
        return list;
    }

    /**
     * Middleware home on the machine of ip: the platform's for the master, the robot's elsewhere.
     */
    protected String getMidPath(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null || Boolean.TRUE.equals(machineInfo.getIsMaster())
                || StringUtils.isBlank(machineInfo.getMonitorDir())) {
            return PlatformConfigHelper.monitorMidPath;
        }
        return machineInfo.getMonitorDir();
    }

    /**
     * Sends the unit files of the middleware service folder to the host and reloads systemd.
     */
    public Boolean sendServiceFile(String ip) {
        File[] files = new File(InstallConstant.XC_MIDDLEWARE_SERVICE).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return false;
        }
        for (File file : files) {
            XcShellUtils.sendFileToRemoteRootDir(ip, file.getAbsolutePath(), SYSTEMD_DIR);
        }
        XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl daemon-reload", "sendServiceFile");
        return true;
    }

    /**
     * Installs the unit file at path on the machine as servicename and enables it.
     */
    public void SaveServiceFile(String path, MachineInfo machineInfo, String servicename) {
        String ip = machineInfo.getIp();
        String dir = new File(path).getParent();
        String staged = path;
        if (!new File(path).getName().equals(servicename)) {
            staged = dir + File.separator + servicename;
            XcUtils.copyFileAndRename(path, staged);
        }
        XcShellUtils.sendFileToRemoteRootDir(ip, staged, SYSTEMD_DIR);
        XcShellUtils.doLinuxShellRemote_Root(ip, "chmod 644 " + SYSTEMD_DIR + "/" + servicename
                + ";systemctl daemon-reload;systemctl enable " + servicename, "SaveServiceFile");
    }

    /**
     * Writes the unit text to the service folder of the platform, then installs it as above.
     */
    public void SaveServiceFile(MachineInfo machineInfo, String content, String servicename) {
        String dir = InstallConstant.ECOLOGY_SERVICE + machineInfo.getIp().replace(".", "");
        new File(dir).mkdirs();
        String path = dir + File.separator + servicename;
        try {
            XcUtils.writeContent2File(path, content);
        } catch (Exception e) {
            LogUtil.writeLog("SaveServiceFile", "", servicename + XcUtils.getExceptionString(e));
            return;
        }
        SaveServiceFile(path, machineInfo, servicename);
    }

    public String startByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl start " + getServiceName(), "startByService");
    }

    public String stopByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl stop " + getServiceName(), "stopByService");
    }

    public String restartByService(String ip) {
        return XcShellUtils.doLinuxShellRemote_Root(ip, "systemctl restart " + getServiceName(), "restartByService");
    }

    /** The systemd unit of the robot. */
    protected String getServiceName() {
        return "e-monitor-robot";
    }

    public boolean restartRobot(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null) {
            return false;
        }
        String dir = getRobotDomainPath(machineInfo.getMonitorDir());
        XcShellUtils.doLinuxShellRemote(ip, "cd " + dir + ";" + getRobotStopSh(), "restartRobot");
        return XcShellUtils.doLinuxShellRemote2(ip, "cd " + dir + ";" + getRobotStartSh(), "restartRobot").isSuccess();
    }

    public Map<String, Object> startRobot(String ip, String monitorDir) {
        String dir = getRobotDomainPath(monitorDir);
        Map<String, Object> result = new java.util.HashMap<>();
        result.put("status", XcShellUtils.doLinuxShellRemote2(ip, "cd " + dir + ";" + getRobotStartSh(), "startRobot").isSuccess());
        result.put("path", dir);
        return result;
    }

    /**
     * Restarts the platform by its own stop and start scripts in the middleware home.
     */
    public void restartEmonitor() {
        String home = PlatformConfigHelper.monitorMidPath;
        XcShellUtils.doLinuxShellLocal("cd " + home + ";nohup sh -c 'sh stop.sh;" + getServerStartSh() + "' >/dev/null 2>&1 &", "restartEmonitor");
    }

    public static String getRobotStartSh() {
        return "nohup sh bin/startup.sh";
    }

    public static String getRobotStopSh() {
        return "sh stop.sh";
    }

    public static String getServerStartSh() {
        return "sh start.sh";
    }

    public String getMiddlewarePkgPath() {
        return InstallConstant.XC_TOOLS_MIDDLEWARE + getMiddlewarePkgName();
    }

    /**
     * Puts the license file into the middleware package, at its place in the unpacked home.
     */
    public boolean prepareInstallPacket() {
        String pkgPath = getMiddlewarePkgPath();
        String licensePath = getLicensePath();
        if (!new File(pkgPath).exists() || !new File(licensePath).exists()) {
            LogUtil.writeLog("install", "", "没有在" + InstallConstant.XC_TOOLS_MIDDLEWARE + "找到中间件安装包或授权文件");
            return false;
        }
        String workDir = InstallConstant.XC_TOOLS_MIDDLEWARE + "initPkg" + File.separator;
        XcUtils.deleteFile(workDir);
        new File(workDir).mkdirs();
        boolean zip = pkgPath.endsWith(".zip");
        XcShellUtils.doLinuxShellLocal(zip ? "unzip -o " + pkgPath + " -d " + workDir : "tar -zxf " + pkgPath + " -C " + workDir, "install");
        File[] roots = new File(workDir).listFiles();
        String home = roots != null && roots.length == 1 && roots[0].isDirectory() ? roots[0].getAbsolutePath() : workDir;
        String target = getLicensePathInMiddleware(home);
        new File(target).getParentFile().mkdirs();
        XcUtils.copyFileAndRename(licensePath, target);
        String pkgName = new File(pkgPath).getName();
        XcShellUtils.doLinuxShellLocal("cd " + workDir + ";" + (zip ? "zip -qr " + pkgName + " ./*" : "tar -zcf " + pkgName + " ./*")
                + ";mv -f " + pkgName + " " + pkgPath, "install");
        XcUtils.deleteFile(workDir);
        return true;
    }

    /**
     * Script that unpacks the middleware package sent to the host into the E10 install path.
     */
    public String getInstallSh(String ip) {
        String pkgName = getMiddlewarePkgName();
        String target = InstallConstant.SERVERPATH;
        String unpack = pkgName.endsWith(".zip") ? "unzip -oq " + pkgName + " -d " + target : "mkdir -p " + target + ";tar -zxf " + pkgName + " -C " + target;
        return "cd $(dirname $(find / -maxdepth 4 -name '" + pkgName + "' -type f 2>/dev/null | head -n 1));" + unpack + ";echo '{\"status\":true}'";
    }

    /**
     * Domain home of a service inside the E10 install path.
     */
    protected String getServerDomainPath(String e10InstallPath, String serverName) {
        return e10InstallPath + File.separator + getDomainDirFragment() + serverName;
    }

    public String getMemUpdateSh(String E10InstallPath, Long memorySize, String packageName) {
        int mem = memorySize == null ? 0 : memorySize.intValue();
        return getMemUpdateSh(E10InstallPath, mem, mem, packageName);
    }

    /**
     * Sets -Xmx/-Xms (in MB) in the JVM file of the service's domain.
     */
    public String getMemUpdateSh(String E10InstallPath, Integer xmx, Integer xms, String packageName) {
        String jvm = getJvmConfPath(getServerDomainPath(E10InstallPath, packageName));
        return "sed -i -e 's/-Xmx[0-9]*[mMgG]/-Xmx" + xmx + "m/g' -e 's/-Xms[0-9]*[mMgG]/-Xms" + xms + "m/g' '" + jvm + "'";
    }

    /**
     * Sets the http port in the domain configuration; prints {"status":..} as its last line.
     */
    public String getServerUpdatePortSh(String E10InstallPath, String serverName, Integer port) {
        String conf = getDomainConfPath(getServerDomainPath(E10InstallPath, serverName));
        return "f='" + conf + "';if [ -f \"$f\" ] && sed -i -E '0,/port=\"[0-9]+\"/s//port=\"" + port + "\"/' \"$f\";"
                + "then echo '{\"status\":true}';else echo '{\"status\":false}';fi|tail -1";
    }

    /** Whether the JVM options are jvm-options elements of an XML file rather than lines. */
    protected boolean isJvmConfXml() {
        return false;
    }

    public String getServerCreateJvmSh(String E10InstallPath, String serverName, String jvm) {
        String file = getJvmConfPath(getServerDomainPath(E10InstallPath, serverName));
        if (isJvmConfXml()) {
            return "sed -i '0,/<jvm-options>/s//<jvm-options>" + jvm.replace("/", "\\/") + "<\\/jvm-options>\\n        <jvm-options>/' '" + file + "'";
        }
        return "echo '" + jvm + "' >> '" + file + "'";
    }

    public String getServerDelJvmSh(String E10InstallPath, String serverName, String jvm) {
        String file = getJvmConfPath(getServerDomainPath(E10InstallPath, serverName));
        String key = jvm == null ? "" : jvm.split("=")[0].replace("/", "\\/");
        return "sed -i '/^\\s*" + (isJvmConfXml() ? "<jvm-options>" : "") + key + "/d' '" + file + "'";
    }

    /**
     * The JVM option of the service that starts with key, or "".
     */
    public String getServerJvm(String ip, String serverName, String key) {
        for (String jvm : getServerJvms(ip, serverName)) {
            if (jvm.startsWith(key) || (key.contains("=") && jvm.startsWith(key.split("=")[0]))) {
                return jvm;
            }
        }
        return "";
    }

    /**
     * The JVM options (lines starting with "-") of the service's JVM file on the host.
     */
    public List<String> getServerJvms(String ip, String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.isEmpty()) {
            return Collections.emptyList();
        }
        String jvmFile = getJvmConfPath(serverInfo.get(0).get("install_path") + "");
        String text = XcShellUtils.doLinuxShellRemote(ip, "cat '" + jvmFile + "'", "getServerJvms");
        List<String> jvms = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                for (String opt : line.replaceAll("<[^>]+>", " ").trim().split("\\s+")) {
                    if (opt.startsWith("-")) {
                        jvms.add(opt);
                    }
                }
            }
        }
        return jvms;
    }

    /** Docker files of a service are kept in the docker folder of the middleware. */
    protected String getDockerDir(String serverName) {
        String dir = InstallConstant.PACKAGE_PATH + "xc_docker" + File.separator + getMiddlewareDockerDir() + File.separator;
        File own = new File(dir + serverName);
        return own.isDirectory() ? own.getAbsolutePath() + File.separator : dir;
    }

    /** Folder of the docker templates of this middleware under xc_docker. */
    protected String getMiddlewareDockerDir() {
        return PlatformConfigHelper.ServicesMidTypeEnum == null ? "tomcat" : PlatformConfigHelper.ServicesMidTypeEnum.getMidType();
    }

    public String getDockerE10MicroPath(String serverName) {
        return getDockerDir(serverName) + "e10-micro.sh";
    }

    public String getDockerRunShPath(String serverName) {
        return getDockerDir(serverName) + "run.sh";
    }

    public String getDockerFilePath(String serverName) {
        return getDockerDir(serverName) + "Dockerfile";
    }

    public String getDockerE10MicroTemplate(String serverName) {
        return readTemplate(getDockerE10MicroPath(serverName));
    }

    public String getDockerRunShTemplate(String serverName) {
        return readTemplate(getDockerRunShPath(serverName));
    }

    /**
     * The Dockerfile template; services listed in specialImage build from their own base image.
     */
    public String getDockerFileTemplate(String serverName, List<String> specialImage) {
        String path = getDockerFilePath(serverName);
        if (specialImage != null && specialImage.contains(serverName) && new File(path + "_" + serverName).exists()) {
            path = path + "_" + serverName;
        }
        return readTemplate(path);
    }

    private static String readTemplate(String path) {
        String text = null;
        try {
            text = XcUtils.readContent2String(path);
        } catch (Exception e) {
            LogUtil.writeLog("docker", "", "readTemplate " + XcUtils.getExceptionString(e));
        }
        if (text == null) {
            throw new IllegalStateException("模板文件不存在:" + path);
        }
        return text;
    }

    /**
     * Domain configuration of a service, found by its install path.
     */
    protected String domainConfPathOf(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.isEmpty()) {
            return "";
        }
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");
    }

    /**
     * Reads the license file of the remote home (getLicensePathInMiddleware) and parses it with
     * buildLicenseDetail; "err" for both fields when it can't be read.
     */
    protected void readRemoteLicenseInfo(String ip, LicenseInfo licenseInfo, String midPath) {
        try {
            String text = XcShellUtils.doLinuxShellRemote(ip, "cat " + quote(getLicensePathInMiddleware(midPath)));
            LicenseDetail licenseDetail = buildLicenseDetail(text);
            licenseInfo.setCustomerName(licenseDetail.getCustomerName());
            licenseInfo.setExpiryDate(licenseDetail.getExpiryDate());
        } catch (Exception e) {
            LogUtil.writeLog("midLicense", "", "授权解析失败：" + XcUtils.getExceptionString(e));
            licenseInfo.setCustomerName("err");
            licenseInfo.setExpiryDate("err");
        }
    }

    /**
     * A license given as "key=value" lines (a file path is read first): the customer
     * from a customer/user/project key, the expiry from an expir/end key; "-1" means permanent.
     */
    protected LicenseDetail parseKeyValueLicense(String licence) {
        String text = licence;
        if (licence != null && new File(licence).isFile()) {
            try {
                text = XcUtils.readContent2String(licence);
            } catch (Exception e) {
                text = null;
            }
        }
        LicenseDetail licenseDetail = new LicenseDetail();
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                int i = line.indexOf('=') > 0 ? line.indexOf('=') : line.indexOf(':');
                if (i <= 0) {
                    continue;
                }
                String key = line.substring(0, i).trim().toLowerCase();
                String value = line.substring(i + 1).trim();
                if (key.contains("expir") || key.contains("end")) {
                    licenseDetail.setExpiryDate(StringUtils.equals(value, "-1") ? "永久" : value);
                } else if (key.contains("customer") || key.contains("user") || key.contains("project")) {
                    licenseDetail.setCustomerName(value);
                } else if (key.equals("ip") || key.contains("bind")) {
                    licenseDetail.setBindIp(value);
                }
            }
        }
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())) {
            licenseDetail.setExpiryDate("err");
        }
        if (StringUtils.isBlank(licenseDetail.getCustomerName())) {
            licenseDetail.setCustomerName("err");
        }
        return licenseDetail;
    }

    /**
     * Admin port of a GlassFish-style domain: the port of its admin-listener in config/domain.xml.
     */
    protected int adminListenerPort(String domainXml) {
        try {
            String xml = XcUtils.readContent2String(domainXml);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("name=\"admin-listener\"[^>]*?port=\"(\\d+)\"|port=\"(\\d+)\"[^>]*?name=\"admin-listener\"")
                    .matcher(xml == null ? "" : xml);
            if (m.find()) {
                return Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
            }
        } catch (Exception e) {
            LogUtil.writeLog("adminPort", "", domainXml + XcUtils.getExceptionString(e));
        }
        return -1;
    }

    protected static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
}
