package weaver.monitor.robot.server.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.XmlUtils;
import weaver.monitor.robot.core.util.ZipUtils;

/**
 * upgradeMiddleware with the Windows Tomcat package (.zip), as the platform upgrades a service on its own
 * Windows machine: the package holds apache-tomcat-*.zip, install_conf.ps1 and TomcatInstall.ps1. The service
 * folder moves to tomcat-update-bak/&lt;backupTimestamp&gt;/, the package is unpacked into
 * tomcat-update-win-&lt;backupTimestamp&gt; beside it with the old webapps/ROOT as &lt;serverName&gt;.war, service.bat
 * and install_conf.ps1 take the service's settings (its Procrun registry keys first, then the old service.bat,
 * then the values sent) and TomcatInstall.ps1 re-installs the service. A failure throws with its message.
 */
public final class WindowsTomcatUpgrader {

    private static final Logger logger = LogManager.getLogger(WindowsTomcatUpgrader.class);

    private static final List<String> DEFAULT_OPTIONS9 = Arrays.asList(
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/java.util.concurrent=ALL-UNNAMED",
            "--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED");

    private WindowsTomcatUpgrader() {
    }

    public static String upgrade(String installPath, String tomcatFile, String backupTimestamp, String serverName,
                                 String serverPort, String xmx, String xms, String jdkHome) {
        File install = new File(installPath);
        String parentPath = install.getParent();
        String workDir = parentPath + File.separator + "tomcat-update-win-" + backupTimestamp;
        // the package is unpacked into the work folder and checked there before the service is touched
        try {
            step("the Windows Tomcat package could not be checked", () -> ZipUtil.unzip(tomcatFile, workDir));
            if (findInnerTomcatZip(workDir) == null || !new File(workDir, "install_conf.ps1").exists()
                    || !new File(workDir, "TomcatInstall.ps1").exists()) {
                throw new IllegalStateException("the Windows Tomcat package lacks apache-tomcat-*.zip or its scripts");
            }
            if (!install.exists()) {
                throw new IllegalStateException("install path does not exist: " + installPath);
            }
        } catch (RuntimeException e) {
            FileUtil.del(workDir);
            throw e;
        }
        File backup = new File(parentPath + File.separator + "tomcat-update-bak" + File.separator + backupTimestamp, install.getName());
        backup.getParentFile().mkdirs();
        if (!install.renameTo(backup)) {
            step("the service could not be backed up", () -> FileUtil.move(install, backup, true));
        }
        File oldRoot = new File(backup, "webapps" + File.separator + "ROOT");
        if (!oldRoot.exists()) {
            throw new IllegalStateException("the backup has no webapps/ROOT: " + oldRoot);
        }
        step("packing the war failed", () -> ZipUtils.packDir(oldRoot, new File(workDir, serverName + ".war")));
        Map<String, Object> regConfig = readRegJavaConfig("weaver_" + serverName);
        adjustWorkdirServiceBatOptions9(workDir, (List<String>) regConfig.getOrDefault("options9", new ArrayList<String>()));
        updateInstallConf(workDir + File.separator + "install_conf.ps1", regConfig, serverName, serverPort, xmx, xms, jdkHome,
                installPath, backup.getPath());
        step("TomcatInstall.ps1 failed", () -> CommandUtil.execSystemCommand("powershell -ExecutionPolicy Bypass -File TomcatInstall.ps1", workDir));
        return "Tomcat upgraded: " + installPath + ", backup " + backup;
    }

    private static void step(String failure, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            throw new IllegalStateException(failure + ": " + e.getMessage(), e);
        }
    }

    private static File findInnerTomcatZip(String workDir) {
        File[] files = new File(workDir).listFiles((d, name) -> StrUtil.startWithIgnoreCase(name, "apache-tomcat")
                && StrUtil.endWithIgnoreCase(name, ".zip"));
        return files != null && files.length > 0 ? files[0] : null;
    }

    private static File findServiceBat(String dir) {
        File base = new File(dir);
        if (!base.exists()) {
            return null;
        }
        List<File> files = FileUtil.loopFiles(base, f -> f.getName().equalsIgnoreCase("service.bat"));
        return files.isEmpty() ? null : files.get(0);
    }

    private static void updateInstallConf(String installConfPath, Map<String, Object> regConfig, String serverName, String serverPort,
                                          String xmx, String xms, String jdkHome, String installPath, String backupDir) {
        if (!FileUtil.exist(installConfPath)) {
            throw new IllegalStateException("install_conf.ps1 does not exist: " + installConfPath);
        }
        if (blank(serverPort)) {
            serverPort = readServerPort(backupDir + File.separator + "conf" + File.separator + "server.xml");
        }
        Map<String, String> batConfig = parseServiceBat(backupDir + File.separator + "bin" + File.separator + "service.bat");
        // JVM options: the registry first, then the old service.bat
        List<String> options = (List<String>) regConfig.getOrDefault("options", new ArrayList<String>());
        String jvmArgs = !options.isEmpty() ? String.join(";", options) : batConfig.getOrDefault("jvmArgs", "");
        String javaHome = first((String) regConfig.get("javaHome"), batConfig.get("javaHome"), jdkHome);
        if (StrUtil.isBlank(javaHome)) {
            javaHome = "\"\"";
        }
        String useXmx = first((String) regConfig.get("xmx"), batConfig.get("xmx"), xmx);
        String useXms = first((String) regConfig.get("xms"), batConfig.get("xms"), xms);
        List<String> newLines = new ArrayList<>();
        for (String line : FileUtil.readUtf8Lines(installConfPath)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("$INSTALL_DIR")) {
                newLines.add("$INSTALL_DIR = \"" + installPath.replace("\\", "\\\\") + "\"");
            } else if (trimmed.startsWith("$INSTALL_PORT") && StrUtil.isNotBlank(serverPort)) {
                newLines.add("$INSTALL_PORT = " + serverPort);
            } else if (trimmed.startsWith("$JAVA_HOME")) {
                newLines.add("$JAVA_HOME=\"" + javaHome.replace("\"", "") + "\"");
            } else if (trimmed.startsWith("$ServiceName")) {
                newLines.add("$ServiceName = \"weaver_" + serverName + "\"");
            } else if (trimmed.startsWith("$XMX") && StrUtil.isNotBlank(useXmx)) {
                newLines.add("$XMX=" + useXmx);
            } else if (trimmed.startsWith("$XMS") && StrUtil.isNotBlank(useXms)) {
                newLines.add("$XMS=" + useXms);
            } else if (trimmed.startsWith("$JVM_ARGS") && StrUtil.isNotBlank(jvmArgs)) {
                newLines.add("$JVM_ARGS=\"" + jvmArgs + "\"");
            } else {
                newLines.add(line);
            }
        }
        FileUtil.writeUtf8Lines(newLines, installConfPath);
    }

    private static String first(String... values) {
        for (String value : values) {
            if (!blank(value)) {
                return value;
            }
        }
        return "";
    }

    /** The platform sends a value it does not have as the text "null". */
    private static boolean blank(String value) {
        return StrUtil.isBlank(value) || "null".equals(value);
    }

    private static Map<String, String> parseServiceBat(String serviceBatPath) {
        Map<String, String> map = new HashMap<>();
        if (!FileUtil.exist(serviceBatPath)) {
            return map;
        }
        for (String line : FileUtil.readUtf8Lines(serviceBatPath)) {
            String lower = line.trim().toLowerCase();
            String val = line.substring(line.indexOf('=') + 1).trim();
            if (lower.startsWith("set jvmargs=")) {
                map.put("jvmArgs", StrUtil.removeSuffix(StrUtil.removePrefix(val, "\""), "\""));
            } else if (lower.startsWith("set jvmms=")) {
                map.put("xms", val);
            } else if (lower.startsWith("set jvmmx=")) {
                map.put("xmx", val);
            } else if (lower.startsWith("set java_home=")) {
                map.put("javaHome", val);
            }
        }
        return map;
    }

    /** The service's Procrun Java parameters (reg query): options, options9, javaHome, xms, xmx where set. */
    private static Map<String, Object> readRegJavaConfig(String serviceName) {
        Map<String, Object> map = new HashMap<>();
        try {
            String regPath = "HKLM\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\" + serviceName + "\\Parameters\\Java";
            String[][] keys = {{"Options", "options"}, {"Options9", "options9"}, {"JavaHome", "javaHome"}, {"JvmMs", "xms"}, {"JvmMx", "xmx"}};
            for (String[] key : keys) {
                String value = regQuery(regPath, key[0]);
                if (StrUtil.isBlank(value)) {
                    continue;
                }
                // multi-line values come joined by \0
                map.put(key[1], key[0].startsWith("Options") ? new ArrayList<>(Arrays.asList(value.split("\\\\0"))) : value);
            }
        } catch (Exception e) {
            logger.info("reading the registry Java configuration of {} failed: {}", serviceName, e.getMessage());
        }
        return map;
    }

    /** The value of the first "name  REG_xx  value" line that reg query answers, or null. */
    private static String regQuery(String regPath, String key) {
        // as the platform's reg query, an argument with a quote or a line break is refused
        if (StrUtil.containsAny(regPath + key, "\"", "\r", "\n")) {
            throw new IllegalArgumentException("Unsupported character in registry argument");
        }
        String out = UtilShell.getInstance().doWindowsCmdByAdmin(Arrays.asList("reg", "query", regPath, "/v", key), "\n", 60000L,
                "reg_query", "utf-8");
        for (String line : out == null ? new String[0] : out.split("\\n")) {
            if (line.contains("REG_")) {
                String[] parts = line.trim().split("\\s{2,}", 3);
                return parts.length >= 3 ? parts[2] : parts.length == 2 ? "" : null;
            }
        }
        return null;
    }

    /** The port of the first Connector of the old server.xml, or "". */
    private static String readServerPort(String serverXmlPath) {
        if (!FileUtil.exist(serverXmlPath)) {
            return "";
        }
        try {
            Element connector = XmlUtils.getTag(serverXmlPath, "Connector", "port", null);
            return connector == null ? "" : StrUtil.nullToEmpty(connector.attributeValue("port"));
        } catch (Exception e) {
            logger.info("reading the port of {} failed: {}", serverXmlPath, e.getMessage());
            return "";
        }
    }

    /** The work folder's service.bat takes the service's own JvmOptions9 where they are not the default ones. */
    private static void adjustWorkdirServiceBatOptions9(String workDir, List<String> options9) {
        if (options9.isEmpty() || isDefaultOptions9(options9)) {
            return;
        }
        File serviceBat = findServiceBat(workDir);
        if (serviceBat == null) {
            logger.info("no service.bat in {}, JvmOptions9 left as shipped", workDir);
            return;
        }
        try {
            List<String> newLines = new ArrayList<>();
            for (String line : FileUtil.readUtf8Lines(serviceBat)) {
                if (line.contains("--JvmOptions9")) {
                    String suffix = line.trim().endsWith("^") ? " ^" : "";
                    newLines.add(line.substring(0, line.indexOf("--JvmOptions9")) + "--JvmOptions9 \"" + String.join("#", options9) + "\"" + suffix);
                } else {
                    newLines.add(line);
                }
            }
            FileUtil.writeUtf8Lines(newLines, serviceBat);
        } catch (Exception e) {
            logger.info("updating JvmOptions9 of {} failed: {}", serviceBat, e.getMessage());
        }
    }

    private static boolean isDefaultOptions9(List<String> opts9) {
        List<String> cleaned = new ArrayList<>();
        for (String s : opts9) {
            if (StrUtil.isNotBlank(s)) {
                cleaned.add(s.trim());
            }
        }
        return cleaned.size() == DEFAULT_OPTIONS9.size() && new HashSet<>(cleaned).equals(new HashSet<>(DEFAULT_OPTIONS9));
    }
}
