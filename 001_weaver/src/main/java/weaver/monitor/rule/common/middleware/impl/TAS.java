/*
 * Supplies the TAS-specific paths, package names and license handling that the Middleware base
 * class asks for. A local license check works in four steps: checkLicense unpacks a helper tool
 * from the middleware package into a lichelp work directory, copies the license beside it, runs a
 * shell script and parses the output with buildLicenseDetail. The parsed expiry date then goes to
 * the inherited checkLicenseExpiryDate. buildLicenseInfo runs a get-license-info.sh on a remote
 * host instead and copies the parsed fields into the caller's LicenseInfo.
 * PlatformConfigHelper.usejdk chooses between the plain and the jdk17 package in both checkLicense
 * and getMiddlewarePkgName.
 */
package weaver.monitor.rule.common.middleware.impl;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class TAS  extends  Middleware{

    public String midName="华宇";


    /**
     * Returns null for every ip; the argument is not read.
     */
    @Override
    public String getMonitorPidPath(String ip) {
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tas.zip";
    }


    /**
     * Passes an empty fragment, so the base class builds the robot domain path from monitorDir
     * alone.
     */
    @Override
    public String getRobotDomainPath(String monitorDir) {
        String fragment = "";
        return super.getRobotDomainPath(monitorDir, fragment);


    }

    @Override
    public String getLicensePath() {
        // Default license file that getLicensePathByIp falls back to when no per-host file exists.
        return InstallConstant.LICENSE_PATH+"tas"+File.separator+"tas.license";
    }

    /**
     * Looks in the default license's directory for a file whose name contains ip as a substring
     * and returns the first entry listFiles yields. File.listFiles gives no order, so with several
     * matches the pick is not fixed. Falls back to getLicensePath when nothing matches or the
     * directory listing is null.
     */
    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> {
            return f.getName().contains(ip);
        });
        return (files == null || files.length == 0) ? getLicensePath():files[0].getAbsolutePath();
    }


    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath+ File.separator+"tas.license";
    }

    /**
     * Returns an empty string when midLicenseCheck is 0 in the install config. Returns a message
     * when the tool package is absent. Otherwise it returns whatever checkLicenseExpiryDate gives
     * for the expiry date parsed from the tool output.
     */
    public String checkLicense(String path) {
        String  midLicenseCheck =PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck,"0")) {
            return  "";
        }
        LogUtil.writeLog("midLicenseCheck","",path+"文件存在状态："+new File(path).exists());
        String workDir =InstallConstant.APP_DIR+ "lichelp"+File.separator+"tas";
        String licensePath =workDir+File.separator+"tas.license";
        String binDir =workDir+File.separator+"bin";
        String licenseCmdPath =workDir+File.separator+"bin"+File.separator+"get-license-info.sh";
        // An existing bin directory marks an earlier unpack; the tool is then reused, and only the
        // license copy and the script run happen.
        if (!new File(binDir).exists()) {
            String bkg =InstallConstant.XC_TOOLS_MIDDLEWARE+"tas.zip";
            // StringUtils.equals is null-safe, so an unset usejdk falls back to tas.zip here.
            if (StringUtils.equals(PlatformConfigHelper.usejdk,"jdk17")) {
                bkg =InstallConstant.XC_TOOLS_MIDDLEWARE+"tas-jdk17.zip";
            }
            if (new File(bkg).exists()) {
                new File(workDir).mkdirs();
                XcShellUtils.doLinuxShellLocal("unzip -o " + shellQuote(bkg) + " -d " + shellQuote(workDir), "midLicenseCheck");
                // matches tests the whole name against bin|lib, so only entries named exactly bin
                // or lib survive; for example binx and lib.bak are deleted.
                File []files=new File(workDir).listFiles();
                for (File file : files) {
                    if (!file.getName().matches("bin|lib")){
                        XcUtils.deleteFile(workDir+
                                File.separator+file.getName());
                    }
                }
                // The script is written only when the package did not ship one. It moves to the
                // tool root, then into lib/tas, and runs a Java main class with every jar there on
                // the classpath; chmod lets the script be called directly below.
                if (!new File(licenseCmdPath).exists()) {
                    try {
                        XcUtils.writeContent2File(licenseCmdPath, "#!/bin/bash\n" +
                                "# 切换到脚本所在目录的上级目录（tas根目录）\n" +
                                "cd \"$(dirname \"$0\")/..\"\n" +
                                "\n" +
                                "# 进入lib/tas目录\n" +
                                "cd lib/tas\n" +
                                "\n" +
                                "# 执行Java命令\n" +
                                "java -Dfile.encoding=UTF-8 -cp \"*\" com.thunisoft.tas.server.Main getLicenseInfo");
                        XcShellUtils.doLinuxShellLocal("chmod +x " + shellQuote(licenseCmdPath), "midLicenseCheck");
                    } catch (IOException e) {
                        LogUtil.writeLog("midLicenseCheck","",licenseCmdPath+"文件创建失败："+ XcUtils.getExceptionString(e));
                    }
                }
            } else {
                return "无法获取到"+bkg+",无法检测授权!";
            }

        }
        // The license under test is put at the work directory's fixed name before the script runs,
        // because the script is called with no argument naming a license.
        XcUtils.copyFileAndRename(path, licensePath);
        String result=XcShellUtils.doLinuxShellLocal(shellQuote(licenseCmdPath),"midLicenseCheck");
        LicenseDetail licenseDetail =buildLicenseDetail(result);
        String expiryDate =licenseDetail.getExpiryDate();
        return checkLicenseExpiryDate(expiryDate);


    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail = new LicenseDetail();
        String versionText = licence;
        try {
            String jsonStr = XcUtils.getJsonStr(versionText);
            JSONObject entries = JSONUtil.parseObj(jsonStr);
            String expTime = (String) entries.get("exp-time");
            String user = (String) entries.get("user") ;
            licenseDetail.setCustomerName(user);
            licenseDetail.setExpiryDate(expTime);
        } catch (Exception e) {
            LogUtil.writeLog("midLicense", "", "授权解析失败："+versionText+ XcUtils.getExceptionString(e));
            licenseDetail.setCustomerName("err");
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip, LicenseInfo licenseInfo_master, String midPath) {
        String versionText = "";
        // For a midPath containing middleware, runs the first get-license-info.sh that find
        // locates under its parent directory; any other path runs the script from midPath/bin.
        // Both run on the host at ip.
        if(midPath.contains("middleware")){
            versionText =XcShellUtils.doLinuxShellRemote(ip,"cd "+shellQuote(midPath)+"/..;sh \"$(find ./ -name get-license-info.sh -type f -print -quit | head -n 1)\"");
        }else{
             versionText =XcShellUtils.doLinuxShellRemote(ip,"cd "+shellQuote(midPath)+"/bin;sh get-license-info.sh");
        }
        LicenseDetail licenseDetail =buildLicenseDetail(versionText);
        // Both fields are copied even after a failed parse, so the caller sees err.
        licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
        licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
    }

    @Override
    public String getDomainConfPath(String domainPath) {

        return new File(domainPath + File.separator + "conf" + File.separator + "tongweb.xml").getAbsolutePath();

    }

    @Override
    public String getJvmConfPath(String domainPath) {
        return domainPath + File.separator + "bin" + File.separator + "external.vmoptions";
    }

    /**
     * Uses only the first row for serverName and returns an empty string when none match. A null
     * install_path becomes the text null through concatenation, giving null/conf/tongweb.xml
     * resolved against the working directory.
     */
    @Override
    public String getDomainConfPathByServerName(String serverName) {
        List<Map<String, Object>> serverInfo = MicroServerManager.getInstance().queryByServerName(serverName);
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");

    }

    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        String middlewarePkgName;
        // jdk17 selects tas-jdk17.zip and any other value selects tas.zip, the same choice
        // checkLicense makes when unpacking.
        if(PlatformConfigHelper.usejdk.equals("jdk17")){
            middlewarePkgName = "tas-jdk17.zip";
        }else{
            middlewarePkgName = "tas.zip";
        }
        return middlewarePkgName;
    }
    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath +"/logs";
    }

    /**
     * Reads monitorDir from the stored machine record for machineId and appends the robot domain's
     * logs directory.
     */
    @Override
    public String getRobotLogPath(String machineId) {

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return  monitorDir + "/domains/e-monitor-robot/logs" ;
    }

    /**
     * Returns -1 for every serverPath; the argument is not read.
     */
    @Override
    public int getAdminPort(String serverPath) {
        return -1;
    }

    /**
     * Wraps value in single quotes for a POSIX shell and turns each embedded quote into '"'"'
     * (close the quote, add a double-quoted quote, reopen). For example a'b becomes 'a'"'"'b', so
     * spaces and metacharacters in paths reach the command as one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }


}
