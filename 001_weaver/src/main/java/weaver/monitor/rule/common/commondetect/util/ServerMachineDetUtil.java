package weaver.monitor.rule.common.commondetect.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.entity.MachineDfInfo;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Checks of the managed machines: ssh login and disk space.
 */
public class ServerMachineDetUtil {

    /** A file system at or above this use (%) is short of space. */
    private static final int MAX_DISK_USE = 90;

    public static boolean checkServerLogin(String ip, String user, String pass, String port) {
        if (StringUtils.isAnyBlank(ip, user, port)) {
            return false;
        }
        ConnResult rs = XcShellUtils.loginAccount(ip, user, Integer.valueOf(port), pass);
        return rs.isSuccess();
    }

    /**
     * Runs a df command (e.g. df -BG dir) on the machine and returns the problems found: a failed
     * run, or each file system used at 90% or more. Empty when all is well.
     */
    public static List<String> checkMachine(String ip, String user, String pass, String port, String dfCmd) {
        List<String> problems = new ArrayList<>();
        if (!checkServerLogin(ip, user, pass, port)) {
            problems.add(ip + " 无法登录");
            return problems;
        }
        String output = XcShellUtils.doLinuxShellRemote(ip, dfCmd);
        if (StringUtils.isBlank(output)) {
            problems.add(ip + " 执行失败：" + dfCmd);
            return problems;
        }
        for (MachineDfInfo df : parseDf(output)) {
            if (df.getUseParent().intValue() >= MAX_DISK_USE) {
                problems.add(ip + " " + df.getMountedOn() + " 磁盘使用率" + df.getUseParent() + "%");
            }
        }
        return problems;
    }

    private static List<MachineDfInfo> parseDf(String output) {
        List<MachineDfInfo> rs = new ArrayList<>();
        for (String line : output.split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 6 || !parts[4].endsWith("%")) {
                continue;
            }
            try {
                rs.add(new MachineDfInfo(new BigDecimal(parts[4].replace("%", "")), parts[5], parts[1], parts[2]));
            } catch (NumberFormatException e) {
                // header or unparsable line
            }
        }
        return rs;
    }

    /**
     * The file systems of the machine (df -h).
     */
    public static List<MachineDfInfo> getDfh(MachineInfo machineInfo) {
        String output = XcShellUtils.doLinuxShellRemote(machineInfo.getIp(), "df -hP -x tmpfs -x devtmpfs -x overlay");
        return StringUtils.isBlank(output) ? new ArrayList<>() : parseDf(output);
    }

    /**
     * Checks every enabled machine: a machine that can't be logged into is an error, a file system
     * of its monitor folder at 90% or more a warning. Keys error and warning; each item is
     * "type,sketch,detail" as the detection screen reads it.
     */
    public static Map<String, List<String>> serverMachineDet() {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (MachineInfo machineInfo : MachineInfoManager.getInstance().getEnableMachineInfo()) {
            String ip = machineInfo.getIp();
            HashMap<String, String> account = XcShellUtils.getServerInfo(ip);
            if (!"local".equals(account.get("connection"))
                    && !checkServerLogin(ip, account.get("user"), account.get("pass"), account.get("port"))) {
                errors.add("服务器,SSH连接异常," + ip + " 无法登录，请检查连接配置");
                continue;
            }
            String dir = StringUtils.defaultIfBlank(machineInfo.getMonitorDir(), "/");
            String output = XcShellUtils.doLinuxShellRemote(ip, "df -BG " + dir);
            if (output != null) {
                for (MachineDfInfo df : parseDf(output)) {
                    if (df.getUseParent().intValue() >= MAX_DISK_USE) {
                        warnings.add("服务器,磁盘利用率过高," + ip + " " + df.getMountedOn() + " 磁盘使用率" + df.getUseParent() + "%");
                    }
                }
            }
        }
        Map<String, List<String>> rs = new HashMap<>();
        rs.put("error", errors);
        rs.put("warning", warnings);
        return rs;
    }
}
