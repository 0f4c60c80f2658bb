/*
 * Supplies TongWeb7's paths, package name and license rules to the Middleware base class.
 * checkLicense runs a ShowInfo class from jars in a lichelp directory, using the JVM that runs
 * this code, and parses its key=value output with buildLicenseDetail. It rejects the license first
 * on its expiry date and then on markers that show a different product edition. buildLicenseInfo
 * gets the same kind of text by running bin/version.sh on a remote host and copies the parsed
 * fields into the caller's LicenseInfo. A domain keeps its settings in conf/tongweb.xml and
 * bin/external.vmoptions.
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
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class TongWeb7 extends Middleware {
    public String midName="东方通";

    @Override
    public String getMonitorPidPath(String ip) {
        return null;
    }

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tong.zip";
    }


    @Override
    public String getRobotDomainPath(String monitorDir) {
        // The robot domain sits under /domains/e-monitor-robot of monitorDir; the base class
        // combines the two.
        String fragment ="/domains/e-monitor-robot";
       return  super.getRobotDomainPath(monitorDir,fragment);
    }


    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH+"tw"+File.separator+"license.dat";
    }






    @Override
    public String checkLicense(String ip ,String path) {
        String  midLicenseCheck =PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH,"midLicenseCheck");
        if (StringUtils.equals(midLicenseCheck,"0")) {
            return  "";
        }
        // Uses the java binary of the JVM running this code rather than one found on PATH.
        String  javaHome =System.getProperty("java.home");
        String javaCommand =javaHome+"/bin/java";
        //授权目录
        String lichelp =AnsibleConfig.E_MONITOR_ROOT_PATH+ File.separator+"app"+File.separator+"lichelp";
        File file =new File(path);
        String parPath =file.getParentFile().getAbsolutePath();
        String name =file.getName();
        // ShowInfo receives the license directory and the file name as two separate arguments.
        String result=XcShellUtils.doLinuxShellLocal(shellQuote(javaCommand)+" -classpath "+shellQuote(":"+lichelp+"/tongweb.jar:"+lichelp+"/bcprov.jar")+" com.tongweb.util.ShowInfo "+ shellQuote(parPath) +" "+
                                              shellQuote(name),"getMidLicenseInfo");
        LicenseDetail licenseDetail =buildLicenseDetail(result);
        String expiryDate =licenseDetail.getExpiryDate();
        String checkLicenseExpiryDate =checkLicenseExpiryDate(expiryDate);
        // An expiry message wins over the edition checks, which only run when
        // checkLicenseExpiryDate returns blank.
        if (StringUtils.isNotBlank(checkLicenseExpiryDate)) {
            return checkLicenseExpiryDate;
        }
        // Checks run in order and the first marker found decides the message. For example, output
        // holding both Embed and TW_Version_Number=8.0 reports the embedded edition.
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通7企业版";
        }
        if (result.contains("TW_Version_Number=7.0.C")) {
            return "此为东方通7容器云版本,系统需要使用东方通7企业版";
        }
        if (result.contains("TW_Version_Number=8.0")) {
            return "此为东方通8企业版本,系统需要使用东方通7企业版";
        }
        if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通7企业版web产品授权";
        }
        return "";
    }

    @Override
    public LicenseDetail buildLicenseDetail(String licence) {
        LicenseDetail licenseDetail=new LicenseDetail();
        String versionText =licence;
        String line =System.getProperty("line.separator");
        String [] split =versionText.split(line);
        for (String s : split) {
            if (s.contains("project_name")) {
               String[]split1 =s.split("=");
               if (split1.length==2) {
                   licenseDetail.setCustomerName(split1[1]);
               }
            } else if (s.contains("end_date")) {
                String[]split1 =s.split("=");
                if (split1.length==2) {
                    licenseDetail.setExpiryDate(StringUtils.equals(split1[1],"-1")?"永久":split1[1]);
                }
            }
        }
        if (StringUtils.isBlank(licenseDetail.getExpiryDate())) {
            licenseDetail.setExpiryDate("err");
        }
        return licenseDetail;
    }

    @Override
    public void buildLicenseInfo(String ip ,LicenseInfo licenseInfo_master ,String midPath) {
        String versionText="";
        try {
            // Runs bin/version.sh on the host at ip and parses its output with the same rules as a
            // local check.
            versionText =XcShellUtils.doLinuxShellRemote(ip,"cd "+shellQuote(midPath)+"/bin;./version.sh");
            LicenseDetail licenseDetail= buildLicenseDetail(versionText);
            if (StringUtils.isNotBlank(licenseDetail.getExpiryDate())) {
                licenseInfo_master.setCustomerName(licenseDetail.getCustomerName());
                licenseInfo_master.setExpiryDate(licenseDetail.getExpiryDate());
            }
        }catch (Exception e){
            // A failing remote call or parse sets both fields to err.
            LogUtil.writeLog("midLicense", "", "授权解析失败："+versionText+XcUtils.getExceptionString(e));
            licenseInfo_master.setCustomerName("err");
            licenseInfo_master.setExpiryDate("err");
        }
    }

    @Override
    public String getLicensePathByIp(String ip) {
        File[] files = new File(getLicensePath()).getParentFile().listFiles(f -> {
            return f.getName().contains(ip);
        });
        return (files == null || files.length == 0) ? getLicensePath():files[0].getAbsolutePath();

    }


    @Override
    public String getLicensePathInMiddleware(String midPath) {
        return midPath+ File.separator+"license.dat";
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
        if (serverInfo.size() == 0) return "";
        return getDomainConfPath(serverInfo.get(0).get("install_path") + "");

    }

    @Override
    public String getDomainDirFragment() {
        return "domains" + File.separator;
    }

    @Override
    public String getMiddlewarePkgName() {
        // Fixed name whatever PlatformConfigHelper.usejdk holds.
        return "tw.zip";
    }

    @Override
    public boolean prepareInstallPacket() {
      return super.prepareInstallPacket();


    }

    @Override
    public String getMonitorLogPath() {
        return PlatformConfigHelper.monitorMidPath +"/logs";
    }

    @Override
    public String getRobotLogPath(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        String monitorDir = machineInfo.getMonitorDir();
        return  monitorDir + "/domains/e-monitor-robot/logs" ;
    }

    @Override
    public int getAdminPort(String serverPath) {
        return -1;
    }

    /**
     * Single-quotes value for a POSIX shell, turning each embedded quote into '"'"' so the whole
     * value stays one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
