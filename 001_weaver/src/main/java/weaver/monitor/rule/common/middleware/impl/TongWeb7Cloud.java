/*
 * Cloud edition of the parent layout with its own robot package, license under the cloud license
 * root and tarball. Its license check runs an external tool on the license file and rejects any
 * license whose output marks a different edition. The check returns an empty string to accept and
 * a message to reject.
 */
package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * TongWeb 7 container-cloud edition: the layout of TongWeb 7, its own license and package.
 */
public class TongWeb7Cloud extends TongWeb7 {

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-tongcloud.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.CLOUD_LICENSE_PATH + "tw" + File.separator + "license.dat";
    }

    @Override
    public String getMiddlewarePkgName() {
        return "tongweb7-cloud.tar.gz";
    }

    @Override
    public String getMiddlewarePkgPath() {
        return InstallConstant.XC_TOOLS_MIDDLEWARE + "cloud" + File.separator + getMiddlewarePkgName();
    }

    /**
     * Accepts only a TongWeb 7 container-cloud (7.0.C) license that has not expired.
     */
    @Override
    public String checkLicense(String ip, String path) {
        // A midLicenseCheck of 0 in the install config turns the check off; the empty result means
        // accepted.
        if (StringUtils.equals(PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "midLicenseCheck"), "0")) {
            return "";
        }
        String lichelp = AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "app" + File.separator + "lichelp";
        File file = new File(path);
        // Runs the license tool from the lichelp jars on the same JVM as this process, passing the
        // license's folder and its file name as separate quoted arguments. The tool's text output
        // drives every test below.
        String result = XcShellUtils.doLinuxShellLocal(quote(System.getProperty("java.home") + "/bin/java") + " -classpath "
                + quote(":" + lichelp + "/tongweb.jar:" + lichelp + "/bcprov.jar") + " com.tongweb.util.ShowInfo "
                + quote(file.getParentFile().getAbsolutePath()) + " " + quote(file.getName()), "getMidLicenseInfo");
        // Expiry is tested first, so an expired license reports only the expiry message, whatever
        // its edition.
        String expiry = checkLicenseExpiryDate(buildLicenseDetail(result).getExpiryDate());
        if (StringUtils.isNotBlank(expiry)) {
            return expiry;
        }
        if (result.contains("Embed")) {
            return "此为东方通内嵌版本,系统需要使用东方通7容器云版本";
        }
        if (result.contains("TW_Version_Number=8.0")) {
            return "此为东方通8版本,系统需要使用东方通7容器云版本";
        }
        if (result.contains("TongHttpServer")) {
            return "此为东方通TongHttpServer产品授权,系统需要使用东方通7容器云版本";
        }
        // The only edition accepted is version 7.0.C. Every other 7.0 text is rejected here, while
        // 8.0, embedded and HTTP-server licenses were caught above. Output with none of these
        // markers passes.
        if (result.contains("TW_Version_Number=7.0") && !result.contains("TW_Version_Number=7.0.C")) {
            return "此为东方通7企业版本,系统需要使用东方通7容器云版本";
        }
        return "";
    }
}
