/*
 * Both public operations go through configFiles, which asks ServerInfoManager for every known
 * server and collects files under each install path according to the service name.
 * getSourceIpByConfig scans those files with an IPv4 pattern. changeIp passes each file to
 * SingleMulityChangeIpService.masterChangeServerFileIp with a one-entry replacement map. No state
 * is kept between calls, and the file list is rebuilt on each one.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;

/**
 * IP change of a standalone install on one machine: the addresses in the config files of its
 * services (E10, weaver-im, weaver-secondev-service, weaver-intunifyauth-backserver, nginx) are
 * found, and one address is replaced by another in all of them, on this machine. The files are the
 * ones SingleMulityChangeIpService changes on the master node.
 */
public class SingleStandAloneChangeIpService {

    private static final Pattern IPV4 = Pattern.compile("(?<![\\d.])((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?![\\d.])");

    public static boolean checkSingleStandMethod() {
        return EnvCheck.checkSingleStandMethod();
    }

    /**
     * Every IPv4 address written in the config files of the services.
     */
    public static Set<String> getSourceIpByConfig() {
        // Insertion order keeps addresses in the order first found, and an address written in
        // several files appears once.
        Set<String> ips = new LinkedHashSet<>();
        for (File file : configFiles()) {
            try {
                Matcher matcher = IPV4.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                while (matcher.find()) {
                    ips.add(matcher.group());
                }
            } catch (IOException e) {
                SystemMigrationLogger.info("读取配置文件失败：" + file.getAbsolutePath());
            }
        }
        return ips;
    }

    /**
     * Replaces sourceIp by targetIp in every config file of the services; "success", or the message
     * of the first file that could not be changed.
     */
    public static String changeIp(String sourceIp, String targetIp) {
        if (sourceIp == null || sourceIp.trim().isEmpty() || targetIp == null || targetIp.trim().isEmpty()) {
            return "源IP或目标IP为空";
        }
        List<File> files = configFiles();
        if (files.isEmpty()) {
            return "未找到需要修改的配置文件";
        }
        SystemMigrationLogger.info("单体单机变更IP：" + sourceIp + "-->" + targetIp);
        // Files are changed in list order; on the first failure the earlier files stay changed and
        // the later ones are not touched.
        for (File file : files) {
            String res = SingleMulityChangeIpService.masterChangeServerFileIp(file.getAbsolutePath(),
                    Collections.singletonMap(sourceIp.trim(), targetIp.trim()));
            if (!"success".equals(res)) {
                return res;
            }
        }
        return "success";
    }

    private static List<File> configFiles() {
        List<File> files = new ArrayList<>();
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // With no server list, changeIp reports that no config files were found.
        if (infoList == null) {
            return files;
        }
        for (ServerInfo serverInfo : infoList) {
            String serverName = serverInfo.getServerName();
            String installPath = serverInfo.getInstallPath();
            // A server without an install path adds no files.
            if (installPath == null) {
                continue;
            }
            String configCenter = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF"
                    + File.separator + "classes" + File.separator + "weaver" + File.separator + "config" + File.separator + "config-center";
            File catalina = new File(installPath + File.separator + "bin" + File.separator
                    + (SystemUtils.IS_OS_WINDOWS ? "catalina.bat" : "catalina.sh"));
            // Only these five service names add files: E10 and weaver-secondev-service add
            // config-center plus the catalina script, weaver-im adds config-center and config/etc,
            // weaver-intunifyauth-backserver adds only the script, and nginx adds conf.d.
            if ("E10".equals(serverName) || "weaver-secondev-service".equals(serverName)) {
                addDir(files, configCenter);
                addFile(files, catalina);
            } else if ("weaver-im".equals(serverName)) {
                addDir(files, configCenter);
                addDir(files, installPath + File.separator + "config" + File.separator + "etc");
            } else if ("weaver-intunifyauth-backserver".equals(serverName)) {
                addFile(files, catalina);
            } else if ("nginx".equals(serverName)) {
                addDir(files, installPath + File.separator + "conf.d");
            }
        }
        return files;
    }

    private static void addDir(List<File> files, String dir) {
        // listFiles gives null for a missing path or a non-directory, and only direct children are
        // taken, without descending.
        File[] children = new File(dir).listFiles();
        if (children != null) {
            for (File child : children) {
                addFile(files, child);
            }
        }
    }

    private static void addFile(List<File> files, File file) {
        // Directories and missing paths are dropped, so a missing catalina script is simply left
        // out.
        if (file.isFile()) {
            files.add(file);
        }
    }
}
