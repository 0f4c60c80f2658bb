/*
 * Provisions a JDK on Linux hosts, but only when the platform reports XC mode. It picks a tarball
 * by CPU architecture, OS ID and the configured JDK version, then unpacks it locally or ships it
 * to a target host through the shell helpers. It checks the result with java -version, records the
 * path and appends JAVA_HOME exports to shell profiles. sendJdk is the main entry, calling
 * getJdkPathByPlatform and then setJAVA_HOME, and reads and writes the static
 * PlatformConfigHelper.usejdk and jdkPath. getLegalJAVA_HOME separately searches a host for an
 * existing 1.8 runtime.
 */
package weaver.monitor.rule.common.base;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;

public class JdkInstallHelper {
    static {
        try {
            if (PlatformConfigHelper.isXC()) {
                final String jdk_dir = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                if (!XcUtils.fileExist(jdk_dir)) {
                    LogUtil.writeLog("xc_robot", "", "初始化时开始设置本地jdk:" + jdk_dir);
                    // An empty ip makes getJdkPathByPlatform resolve the local machine's IP and
                    // choose the package for that host.
                    final String jdkPackagePath = new JdkInstallHelper().getJdkPathByPlatform("");
                    LogUtil.writeLog("xc_robot", "", "初始化时开始设置本地jdk:" + jdkPackagePath);
                    XcShellUtils.doLinuxShellLocal("mkdir -p " + quote(jdk_dir));
                    // --strip-components 1 drops the archive's top-level folder, so bin/ lands
                    // directly under jdk_dir.
                    XcShellUtils.doLinuxShellLocal("tar -zxvf " + quote(jdkPackagePath) + " --strip-components 1 -C " + quote(jdk_dir));
                    new JdkInstallHelper().setJAVA_HOME("", jdk_dir);
                }
            }
        } catch (final Exception e) {
            LogUtil.writeLog("xc_robot", "", "初始化时设置本地jdk失败:" + e);
        }
    }

    // jdk路径不能是分区级别 例如: "/xc"
    private Boolean checkJdkPath(final String path) {
        // Counts slashes: "/xc" has one and is rejected, while "/xc/jdk" has two and passes.
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                count++;
            }
        }
        return path.length() >= 2 && count >= 2;
    }

    private static String quote(final String value) {
        // Wraps the value in single quotes for the shell and turns each embedded quote into '\''
        // (close, escaped quote, reopen), so a'b becomes 'a'\''b'; String.valueOf turns null into
        // "null".
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public boolean sendJdk(final String ip, String jdkPath) {
        final String usejdk = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "usejdk");
        // usejdk is only switched to jdk8 here; any other config value leaves the current shared
        // setting unchanged.
        if (usejdk != null && usejdk.equals("jdk8")) {
            PlatformConfigHelper.usejdk = "jdk8";
        }
        final String xc_robot = "xc_jdk";
        // When not in XC mode or with an empty path nothing is installed and the method reports
        // success.
        if (PlatformConfigHelper.isXC() && !StringUtils.isEmpty(jdkPath)) {
            // 检查jdk路径合法性
            if (!checkJdkPath(jdkPath)) {
                LogUtil.writeLog(xc_robot, "", "jdk安装路径不合法:" + jdkPath);
                return false;
            }
            // 安装client端的jdk
            if (!XcUtils.fileExist(jdkPath)) {
                LogUtil.writeLog(xc_robot, "", "开始设置本地jdk:" + jdkPath);
                final String jdkPackagePath = getJdkPathByPlatform("");
                XcShellUtils.doLinuxShellLocal_Root("mkdir -p " + quote(jdkPath));
                // 修改权限
                XcShellUtils.chownDir(ip, jdkPath);
                XcShellUtils.doLinuxShellLocal("tar -zxvf " + quote(jdkPackagePath) + " --strip-components 1 -C " + quote(jdkPath));
                setJAVA_HOME("", jdkPath);
            }
            //待安装机器是否已经存在指定路径的jdk
            if (XcShellUtils.isRemoteFileExist(ip, jdkPath)) {
                if (XcShellUtils.doLinuxShellRemote_TorF(ip, quote(jdkPath + File.separator + "/bin/java") + " -version")) {
                    LogUtil.writeLog(xc_robot, "", ip + "的" + jdkPath + "已经存在可用的jdk");
                    PlatformConfigHelper.jdkPath = jdkPath;
                    setJAVA_HOME(ip, jdkPath);
                    return true;
                }
            }
            LogUtil.writeLog(xc_robot, "", "开始分发jdk");
            // os_release and arch are gathered only for the failure log below.
            final String os_release = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release", xc_robot);
            final String arch = MiddlewareContext.getArch(ip);
            final String jdkPackagePath = getJdkPathByPlatform(ip);
            if (!XcUtils.fileExist(jdkPackagePath)) {
                LogUtil.writeLog(xc_robot, "", jdkPackagePath + "文件不存在");
                return false;
            }
            XcShellUtils.doLinuxShellLocal_Root("mkdir -p " + quote(jdkPath), xc_robot);
            // 修改权限
            XcShellUtils.chownDir(ip, jdkPath);
            // The tarball is copied into jdkPath itself and then extracted there by its file name,
            // so the archive stays inside the JDK directory.
            XcShellUtils.sendFileRemote(ip, jdkPackagePath, jdkPath);
            // fileName是带后缀的名称
            XcShellUtils.doLinuxShellRemote(ip, "tar -zxvf " + quote(jdkPath + File.separator + new File(jdkPackagePath).getName()) + " --strip-components 1 -C " + quote(jdkPath));
            XcShellUtils.doLinuxShellRemote(ip, "chmod -R +x " + quote(jdkPath));
            // 测试jdk安装情况
            final XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, quote(jdkPath + "/bin/java") + " -version");
            LogUtil.writeLog(xc_robot, "", "测试安装结果" + xcShellResult);
            if (!xcShellResult.isSuccess()) {
                final String installInfo = Arrays.asList(jdkPackagePath, arch, os_release).toString();
                LogUtil.writeLog(xc_robot, "", ip + "安装jdk失败" + xcShellResult + "  安装信息" + installInfo);
                return false;
            }
            final String jdk_dir = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
            // Writes the config only when the stored jdk_dir differs from the path just installed.
            if (!StringUtils.equals(jdk_dir, jdkPath)) {
                updateJdkPathInConfig(jdkPath);
            }
            PlatformConfigHelper.setJdkPath(jdkPath);
            setJAVA_HOME(ip, jdkPath);
            // ln -s fails when /usr/bin/java already exists; that result is only logged.
            final XcShellResult soft = XcShellUtils.doLinuxShellRemote2(ip, "ln -s " + quote(jdkPath + "/bin/java") + " /usr/bin/java");
            LogUtil.writeLog(xc_robot, "", "软连接安装结果" + soft);
            // Both commands are diagnostic output for the log only.
            XcShellUtils.doLinuxShellRemote(ip, "echo ${JAVA_HOME}", xc_robot);
            XcShellUtils.doLinuxShellRemote(ip, "java -version", xc_robot);
            return xcShellResult.isSuccess();
        }
        return true;
    }

    private synchronized void updateJdkPathInConfig(final String jdkPath) {
        // Persists jdk_dir through putSafeProperties; the method is synchronized on this instance.
        PropUtil.putSafeProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir", jdkPath);
    }

    /**
     * 根据平台获得jdk安装包路径
     */
    public String getJdkPathByPlatform(String ip) {
        // 判断当前平台
        Path jdkPackage = null;
        // An empty ip is replaced by the local machine's IP, so all probes below run through the
        // remote shell helper against it.
        if (StringUtils.isEmpty(ip)) {
            final MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
            ip = localMachine.getIp();
        }
        final String arch = MiddlewareContext.getArch(ip);
        //aarch64 x86_64
        final String os_release = XcShellUtils.doLinuxShellRemote(ip, "cat /etc/os-release");
        XcShellUtils.doLinuxShellRemote(ip, "lscpu");
        final String sp = System.getProperty("line.separator");
        // Splits by the JVM's line separator and keeps the first ID= line, e.g. ID=kylin; the
        // contains checks also match a quoted form such as ID="uos".
        final String[] split = os_release.split(sp);
        final Optional<String> first = Arrays.stream(split).filter(s -> s.startsWith("ID=")).findFirst();
        // x86_64 and the final branch (any other arch, such as aarch64) choose by usejdk; if
        // usejdk is neither jdk8 nor jdk17, jdkPackage stays null.
        if (arch.contains("x86_64")) {
            if (PlatformConfigHelper.usejdk.equals("jdk8")) {
                jdkPackage = new File(InstallConstant.XC_TOOLS_XC + "jdk8/jdk_x86_hgkylinv10.tar.gz").toPath();
            } else if (PlatformConfigHelper.usejdk.equals("jdk17")) {
                jdkPackage = new File(InstallConstant.XC_TOOLS_XC + "jdk17/bisheng-jdk-17-x64.tar.gz").toPath();
            }
        } else if (arch.contains("loongarch64")) {
            // With no ID= line nothing is chosen here; an ID that is neither uos nor kylin still
            // gets the kylin package.
            if (first.isPresent()) {
                if (first.get().contains("uos")) {
                    jdkPackage = XcUtils.getXcPackageName("jdk", "uos", "loongarch64");
                } else if (first.get().contains("kylin")) {
                    jdkPackage = XcUtils.getXcPackageName("jdk", "kylin", "loongarch64");
                } else {
                    jdkPackage = XcUtils.getXcPackageName("jdk", "kylin", "loongarch64");
                }
            }
        } else {
            if (PlatformConfigHelper.usejdk.equals("jdk8")) {
                jdkPackage = new File(InstallConstant.XC_TOOLS_XC + "jdk8/jdk_arm_kunpengkylinv10.tar.gz").toPath();
            } else if (PlatformConfigHelper.usejdk.equals("jdk17")) {
                jdkPackage = new File(InstallConstant.XC_TOOLS_XC + "jdk17/bisheng-jdk-17-aarch64.tar.gz").toPath();
            }
        }
        String jdkPackagePath = "";
        // Fallback for every case that left jdkPackage null: the generic jdk.tar.gz package from
        // XcUtils.
        if (jdkPackage == null) {
            jdkPackagePath = XcUtils.getXcPackageName("jdk.tar.gz").toString();
        } else {
            jdkPackagePath = jdkPackage.toString();
        }
        return jdkPackagePath;
    }

    public String getLegalJAVA_HOME(final String ip) {
        // 测试当前运行的jdk
        String java_home = System.getProperties().getProperty("java.home");
        XcShellResult xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, java_home + "/bin/java -version");
        if (xcShellResult.isSuccess() && xcShellResult.getResult().contains("1.8")) {
            return java_home;
        }
        // awk takes the first path after "java:" in the whereis output, and readlink -f resolves
        // symlinks so stripping /bin/java yields the real JDK home.
        final String javaPath = XcShellUtils.doLinuxShellRemote(ip, "whereis java | awk '{print $2}' | xargs readlink -f");
        xcShellResult = XcShellUtils.doLinuxShellRemote2(ip, javaPath + " -version");
        if (xcShellResult.isSuccess() && xcShellResult.getResult().contains("1.8")) {
            return javaPath.replace("/bin/java", "");
        }
        // 在/usr下查找可用的java
        final String jdks = XcShellUtils.doLinuxShellRemote(ip, "find /usr -name java");
        final String sp = System.getProperty("line.separator");
        final String[] jdkList = jdks.split(sp);
        for (final String jdk : jdkList) {
            final XcShellResult xcShellResult1 = XcShellUtils.doLinuxShellRemote2(ip, jdk + " -version");
            if (xcShellResult1.isSuccess() && xcShellResult1.getResult().contains("1.8")) {
                return jdk.replace("/bin/java", "");
            }
        }
        return "";
    }

    public void setJAVA_HOME(final String ip, final String jdkPath) {
        // Every user gets ~/.bashrc; root also gets /etc/profile.
        final List<String> files = new ArrayList<>();
        final String user = XcShellUtils.whoAmI(ip);
        files.add("~/.bashrc");
        //root用户额外写入/etc/profile
        if (user.equals("root")) {
            files.add("/etc/profile");
        }
        for (final String file : files) {
            // 判断环境变量是否已配置
            final String s = XcShellUtils.doLinuxShellRemote_Root(ip, "cat " + file);
            final String jdkStr = "export JAVA_HOME=" + jdkPath;
            // The block is appended only when the exact "export JAVA_HOME=<path>" text is absent,
            // so repeated calls with the same path add nothing, while a different path appends a
            // new block whose later lines win when the file is sourced.
            if (!s.contains(jdkStr)) {
                // JAVA_HOME is written before PATH and CLASSPATH, whose \$JAVA_HOME is escaped so
                // the literal variable reaches the file; source only affects that single shell
                // invocation.
                for (final String cmd : Arrays.asList(
                        "echo '' >> " + file,
                        "echo " + quote(jdkStr) + " >> " + file,
                        "echo \"export PATH=.:\\$JAVA_HOME/bin:\\$PATH\" >> " + file,
                        "echo \"export CLASSPATH=.:\\$JAVA_HOME/lib/dt.jar:\\$JAVA_HOME/lib/tools.jar\" >> " + file,
                        "source " + file
                )
                ) {
                    XcShellUtils.doLinuxShellRemote_Root(ip, cmd);
                }
            }
        }
    }
}
