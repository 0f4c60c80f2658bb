/*
 * Collects per-host OS settings through remote shell commands: firewall state, an sshd host-key
 * setting on openEuler, unzip availability, vm.max_map_count and the SELinux mode. Servers are
 * grouped by the host part of their ip:port so each host is checked once, and config() calls the
 * four load methods before running getenforce itself. Every check goes through
 * ExecShellUtil.execShell and turns the output into StaticConfig rows; a check whose output is
 * missing or unrecognised adds no row instead of failing.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DataConvertUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class SELinuxCheckImpl implements Config {
    @Override
    public String groupName() {
        return "服务器SELinux检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        Map<String, ServerInfo> machineMap = new HashMap<>();
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // The key is the text before the first ':'; a later server on the same host replaces
            // an earlier one, so only the last ServerInfo per host is checked.
            machineMap.put(serverInfo.getIpPortServer().split(":")[0], serverInfo);
        }
        for (Map.Entry<String, ServerInfo> entry : machineMap.entrySet()) {
            // 添加防火墙检查
            resultList.addAll(loadFireWalldStatus(entry.getValue()));
            // 添加sshd检查
            resultList.addAll(loadSSHD(entry.getValue()));
            // 添加 解压zip文件检查
            resultList.addAll(loadUnZip(entry.getValue()));
            // 添加 虚拟内存最大数量
            resultList.addAll(loadMaxMapCount(entry.getValue()));


            String cmd = " getenforce ";
            String mark = "getenforce";
            String response = ExecShellUtil.execShell(entry.getValue(), cmd, mark);
            // No output or a missing getenforce binary means no SELinux row for that host, but the
            // rows from the four checks above are already added.
            if (response == null || response.isEmpty() || response.contains("No such file or directory")) {
                continue;
            }
            // replace removes the literal two-character sequence backslash-n, not real line
            // breaks; trim strips surrounding whitespace.
            response = response.trim().replace("\\n", "");
            // This row is keyed by the host taken from ip:port, while the load methods key their
            // rows by getMachineInfo().getIp().
            resultList.add(new StaticConfig(entry.getKey(), "-", "-", "SELinux", response));

        }
        return resultList;
    }


    /**
     * 检查防火墙是否运行
     * 通过 service iptables status 检查 iptables，通过 systemctl status firewalld 检查 firewalld
     */
    public List<StaticConfig> loadFireWalldStatus(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " service iptables status ";
        String mark = "service";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // The empty branch only skips the iptables row; the firewalld check below runs either way.
        if (response == null || response.isEmpty() || response.contains("iptables.service could not be found")) {
        } else {
            // Any output containing "running" counts as running, and anything else, such as
            // "inactive (dead)", is reported as disabled.
            if (response.contains("running")) {
                response = "running";
            } else {
                response = "disabled";
            }
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "service.iptables.status", response));
        }
        cmd = " systemctl status firewalld ";
        mark = "systemctl";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response == null || response.isEmpty() || response.contains("No such file or directory")) {
        } else {
            if (response.contains("running")) {
                response = "running";
            } else {
                response = "disabled";
            }
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "systemctl.status.firewalld", response));
        }
        return resultList;
    }

    /**
     * Adds a row only when os-release has ID_LIKE exactly "openEuler" and sshd_config sets
     * HostKeyAlgorithms without "ssh-rsa". The row carries the configured value.
     */
    public List<StaticConfig> loadSSHD(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " cat /etc/os-release ";
        String mark = "cat";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response == null || response.isEmpty() || response.contains("iptables.service could not be found")) {
            return resultList;
        }
        //检查是否openEuler系统
        Map<String, String> appProps = DataConvertUtil.stringToMap(response, "\n", "=");
        // Exact, case-sensitive match on the parsed ID_LIKE value; any other system, or a missing
        // key, ends the check with no row.
        if (!"openEuler".equals(appProps.get("ID_LIKE"))) {
            return resultList;
        }
        //检查SSHD配置
        cmd = " cat /etc/ssh/sshd_config ";
        mark = "cat";
        response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        String hostKeyAlgorithms = sshdValue(response, "HostKeyAlgorithms");
        // No row when the key is absent (null) or its value still lists ssh-rsa; a value such as
        // "rsa-sha2-512,ecdsa-sha2-nistp256" yields a row carrying that value.
        if (hostKeyAlgorithms == null || hostKeyAlgorithms.contains("ssh-rsa")) {
        } else {
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "sshd_config.ssh_rsa", hostKeyAlgorithms));
        }
        return resultList;

    }

    /**
     * Returns the value from the first line whose first token equals key ignoring case, or null.
     * Splitting on the first run of whitespace or '=' turns "HostKeyAlgorithms = a,b" into "a,b";
     * "#HostKeyAlgorithms a" does not match because its token keeps the '#', and a line holding
     * only the key is skipped.
     */
    private static String sshdValue(String config, String key) {
        if (config == null) {
            return null;
        }
        for (String line : config.split("\n")) {
            String[] parts = line.trim().split("[\\s=]+", 2);
            if (parts.length == 2 && parts[0].equalsIgnoreCase(key)) {
                return parts[1].trim();
            }
        }
        return null;
    }

    /**
     * Runs unzip with no arguments only to see whether the command exists: non-empty output gives
     * "true" unless it contains "command not found", which gives "false"; no output gives no row.
     */
    public List<StaticConfig> loadUnZip(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " unzip ";
        String mark = "unzip";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response == null || response.isEmpty()) {
            return resultList;
        }
        String flag = "true";
        if (response.contains("command not found")) {
            flag = "false";
        }
        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "unzip", flag));
        return resultList;

    }

    /**
     * Reads the value from output like "vm.max_map_count = 65530": splitting on '=' makes
     * parts[1].trim() equal "65530", and output without '=' adds no row.
     */
    public List<StaticConfig> loadMaxMapCount(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " sysctl vm.max_map_count ";
        String mark = "sysctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if (response == null || response.isEmpty()) {
            return resultList;
        }
        String[] parts = response.split("=");
        if (parts.length < 2) {
            return resultList;
        }
        String number = parts[1].trim();

        resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "vm.max_map_count", number));
        return resultList;

    }


}
