package weaver.monitor.robot.e10.systemMigration.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.e10.util.SystemMigrationLogger;

/**
 * Robot side of the IP change of a system migration: finds the IPs a server's configuration
 * names, backs its configuration files up, replaces old IPs by new ones in them, and points this
 * robot at a new master.
 */
public class SingleMulityChangeIpService {

    private static final Pattern IPV4 = Pattern.compile("\\b((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\b");
    /** Text files that hold a server's configuration. */
    private static final Pattern CONFIG_FILE = Pattern.compile(".*\\.(properties|yml|yaml|xml|conf|cfg|json|sh|bat|ini)$", Pattern.CASE_INSENSITIVE);
    /** Folders of a server that hold no configuration. */
    private static final Set<String> SKIP_DIRS = Set.of("logs", "log", "work", "temp", "tmp", "lib", "jdk", "data", "backup");

    /**
     * IPs (other than loopback and 0.0.0.0) written in the configuration file at path, or in the
     * configuration files under it when it is a folder; type, when not empty, is the file ending
     * to look at ("properties", "yml", ...).
     */
    public static Set<String> getSourceIpByConfig(String type, String path) {
        Set<String> ips = new LinkedHashSet<>();
        for (File file : configFiles(new File(path), type)) {
            Matcher m = IPV4.matcher(read(file));
            while (m.find()) {
                String ip = m.group();
                if (!ip.startsWith("127.") && !"0.0.0.0".equals(ip)) {
                    ips.add(ip);
                }
            }
        }
        return ips;
    }

    /**
     * Copies the configuration files of the server at installPath, keeping their layout, into
     * <robot home>/changeIpBakup/<serverName>_<yyyyMMddHHmmss>.
     */
    public boolean bakUpAllConfig(String installPath, String serverName) {
        File root = new File(installPath);
        File bakDir = new File(MonitroConfig.init().resinHome + File.separator + "changeIpBakup",
                serverName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        try {
            for (File file : configFiles(root, null)) {
                FileUtils.copyFile(file, new File(bakDir, root.toPath().relativize(file.toPath()).toString()));
            }
            SystemMigrationLogger.info("更换IP备份配置文件完成:" + serverName + "->" + bakDir.getAbsolutePath());
            return true;
        } catch (IOException e) {
            SystemMigrationLogger.info("更换IP备份配置文件失败:" + installPath + " " + e);
            return false;
        }
    }

    /**
     * Replaces sourceIp by targetIp in the configuration files under the configuration centre
     * folder and under the server's install folder (when given).
     */
    public boolean changeIp(String configCenterPath, String serverName, String sourceIp, String targetIp, String installPath) {
        List<File> files = new ArrayList<>(configFiles(new File(configCenterPath), null));
        if (installPath != null && !installPath.isEmpty()) {
            files.addAll(configFiles(new File(installPath), null));
        }
        boolean ok = true;
        for (File file : files) {
            ok &= replaceIn(file, sourceIp, targetIp);
        }
        SystemMigrationLogger.info(serverName + "更换IP " + sourceIp + "->" + targetIp + (ok ? "成功" : "失败"));
        return ok;
    }

    /**
     * Applies every old -> new IP of changeIpMap to the configuration files of the server at
     * installPath on this machine (ip); "success", or the first file that failed. Each old IP is
     * first replaced by a marker holding its place in the map and then the marker by the new IP,
     * so a new IP that is also an old one (two hosts swapped) is not replaced a second time.
     */
    public static String changeMethodEntry(String serverName, String ip, String installPath, Map<String, String> changeIpMap) {
        for (File file : configFiles(new File(installPath), null)) {
            int n = 0;
            for (Map.Entry<String, String> change : changeIpMap.entrySet()) {
                if (!replaceIn(file, change.getKey(), "#changeIp" + n++ + "#")) {
                    return "修改失败:" + file.getAbsolutePath();
                }
            }
            n = 0;
            for (Map.Entry<String, String> change : changeIpMap.entrySet()) {
                if (!replaceIn(file, "#changeIp" + n++ + "#", change.getValue())) {
                    return "修改失败:" + file.getAbsolutePath();
                }
            }
        }
        SystemMigrationLogger.info(ip + "的" + serverName + "更换IP完成:" + changeIpMap);
        return "success";
    }

    /**
     * Points this robot at the master masterIp: netty.properties server.tpc.address and
     * robot.properties weaver.monitor.robot.master.ips; "success" or the reason it failed.
     */
    public static String checkNettyAndRobotProperties(String masterIp) {
        if (masterIp == null || !IPV4.matcher(masterIp).matches()) {
            return "主节点IP不正确:" + masterIp;
        }
        File netty = new File(MonitroConfig.init().resinHome, "app/WEB-INF/classes/netty.properties");
        if (!netty.isFile()) {
            return "未找到netty.properties:" + netty.getAbsolutePath();
        }
        try {
            PropUtil.writeProperties(netty.getAbsolutePath(), "server.tpc.address", masterIp);
            UtilProperties.getInstance().store(UtilProperties.WEAVER_MONITOR_MASTER_IPS, masterIp);
        } catch (Exception e) {
            SystemMigrationLogger.info("修改代理主节点IP失败:" + e);
            return "修改代理主节点IP失败:" + e.getMessage();
        }
        return "success";
    }

    private static List<File> configFiles(File root, String type) {
        List<File> files = new ArrayList<>();
        if (root.isFile()) {
            files.add(root);
        } else if (root.isDirectory()) {
            File[] children = root.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (!SKIP_DIRS.contains(child.getName().toLowerCase())) {
                            files.addAll(configFiles(child, type));
                        }
                    } else if (type == null || type.isEmpty() ? CONFIG_FILE.matcher(child.getName()).matches()
                            : child.getName().toLowerCase().endsWith("." + type.toLowerCase())) {
                        files.add(child);
                    }
                }
            }
        }
        return files;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean replaceIn(File file, String sourceIp, String targetIp) {
        String content = read(file);
        if (!content.contains(sourceIp)) {
            return true;
        }
        return MigratonE10Service.replaceFileStr(file.getAbsolutePath(), sourceIp, targetIp);
    }
}
