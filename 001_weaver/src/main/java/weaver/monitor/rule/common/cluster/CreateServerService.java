package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;

/**
 * The machines the platform manages over ssh: their connection_hosts inventory entries, the
 * checks of a connection, and the shell commands and file copies on them.
 */
public class CreateServerService {
    private static final Logger logger = Logger.getLogger(CreateServerService.class);

    /** The ansible inventory of the managed machines, under RuntimeUtil.getAnsibleConfPath(). */
    public static final String CONNECTION_HOSTS = "connection_hosts";

    /** ip of a machine being added to the platform, to the time (ms) its adding began. */
    public static final Map<String, Long> createServerMark = new ConcurrentHashMap<>();

    /**
     * Whether ansible reached a machine, and what it said.
     */
    public static class AnsibleRs {
        private final boolean success;
        private final String msg;

        public AnsibleRs(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isFailed() {
            return !success;
        }

        public String getMsg() {
            return msg;
        }
    }

    private static Map<String, Object> toMap(XcShellResult rs, String ip, String cmd, String mark) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", Boolean.TRUE.equals(rs.getSuccess()));
        map.put("msg", rs.getResult());
        LogUtil.writeLog(mark, ip, cmd + " -> " + Boolean.TRUE.equals(rs.getSuccess()) + ": " + rs.getResult());
        return map;
    }

    /**
     * Runs a command on the machine; success and msg (its output). mark names the log it goes to.
     */
    public static Map<String, Object> remoteExeShell(String ip, String cmd, String mark) {
        return toMap(XcShellUtils.doLinuxShellRemote2(ip, cmd), ip, cmd, mark);
    }

    /**
     * Same as remoteExeShell, as root.
     */
    public static Map<String, Object> remoteExeShell2(String ip, String cmd, String mark) {
        return toMap(XcShellUtils.doLinuxShellByJava_Root(ip, cmd), ip, cmd, mark);
    }

    /**
     * Runs a shell script line (pipes, ;) on the machine.
     */
    public static Map<String, Object> remoteExeShellForShell(String ip, String cmd, String mark) {
        return remoteExeShell(ip, "sh -c '" + cmd.replace("'", "'\\''") + "'", mark);
    }

    /**
     * Same as remoteExeShell, for the warning checks: nothing is logged.
     */
    public static Map<String, Object> remoteExeShellForWarning(String ip, String cmd, String mark) {
        XcShellResult rs = XcShellUtils.doLinuxShellRemote2(ip, cmd);
        Map<String, Object> map = new HashMap<>();
        map.put("success", Boolean.TRUE.equals(rs.getSuccess()));
        map.put("msg", rs.getResult());
        return map;
    }

    /**
     * Copies src to destDir of the machine. param is the argument line of the copy
     * (src=.. dest=.. owner=.. mode=..), user the account that must own the result. Gives success and msg.
     */
    public Map<String, Object> remoteTransFile(String ip, String user, String src, String param, String destDir) {
        XcShellResult rs = XcShellUtils.sendFileRemoteWithResult(ip, src, destDir, "remoteTransFile");
        if (Boolean.TRUE.equals(rs.getSuccess()) && user != null) {
            XcShellUtils.doLinuxShellRemote_Root(ip, "chown -R " + user + ":" + user + " '" + destDir + "/" + new File(src).getName() + "'");
        }
        logger.info("remoteTransFile {} {}: {}", new Object[]{ip, param, Boolean.TRUE.equals(rs.getSuccess())});
        Map<String, Object> map = new HashMap<>();
        map.put("success", Boolean.TRUE.equals(rs.getSuccess()));
        map.put("msg", rs.getResult());
        return map;
    }

    public AnsibleRs testConnect(String ip) {
        return XcShellUtils.checkConnConfigOnly(ip);
    }

    private static File hostsFile() {
        return new File(XcShellUtils.getHostsPath());
    }

    /**
     * The inventory lines with the entry of ip set to the given account.
     */
    public List<String> buildHostsTxt(String ip, String port, String user, String passwd) {
        String entry = ip + " ansible_host='" + ip + "' ansible_port=" + port + " ansible_user='" + user + "' ansible_ssh_pass='" + passwd + "'";
        List<String> rs = new ArrayList<>();
        boolean replaced = false;
        try {
            if (hostsFile().exists()) {
                for (String line : Files.readAllLines(hostsFile().toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().split("\\s+")[0].equals(ip)) {
                        rs.add(entry);
                        replaced = true;
                    } else {
                        rs.add(line);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("buildHostsTxt", e);
        }
        if (!replaced) {
            rs.add(entry);
        }
        return rs;
    }

    /**
     * Copies the inventory to connection_hosts.bak. True when that failed.
     */
    public boolean backup() {
        try {
            if (hostsFile().exists()) {
                Files.copy(hostsFile().toPath(), new File(hostsFile().getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return false;
        } catch (IOException e) {
            logger.error("backup " + CONNECTION_HOSTS, e);
            return true;
        }
    }

    /**
     * Writes the inventory lines (delete: without the entry of ip). True when that failed.
     */
    public boolean opServer(String ip, List<String> hostsTxtList, boolean delete) {
        List<String> lines = new ArrayList<>(hostsTxtList);
        if (delete) {
            lines.removeIf(line -> line.trim().split("\\s+")[0].equals(ip));
        }
        try {
            hostsFile().getParentFile().mkdirs();
            Files.write(hostsFile().toPath(), lines, StandardCharsets.UTF_8);
            return false;
        } catch (IOException e) {
            logger.error("opServer " + ip, e);
            return true;
        }
    }
    /**
     * Takes the machine (machineId) out of the resource center: refused while services are placed
     * on it; else its inventory entry, its agent row and the machine are removed. success and msg.
     */
    public Map<String, Object> rcLogoutServer(Map<String, Object> requestBody) {
        Map<String, Object> rs = new HashMap<>();
        String machineId = requestBody.get("machineId") == null ? null : String.valueOf(requestBody.get("machineId"));
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> machines = jdbcTemplate.queryForList("select * from machine_info where id = ?", machineId);
        if (machines.isEmpty()) {
            rs.put("success", false);
            rs.put("msg", "机器不存在:" + machineId);
            return rs;
        }
        Integer inUse = jdbcTemplate.queryForObject("select count(1) from server_machine where machine_id = ? and enable = 1 and deleted = 0",
                Integer.class, machineId);
        if (inUse != null && inUse > 0) {
            rs.put("success", false);
            rs.put("msg", "机器上仍有在用的服务，无法注销");
            return rs;
        }
        String ip = (String) machines.get(0).get("ip");
        if (ip != null && !backup()) {
            opServer(ip, buildHostsTxt(ip, "22", "", ""), true);
        }
        jdbcTemplate.update("delete from monitoragent where machine_id = ?", machineId);
        jdbcTemplate.update("update machine_info set deleted = 1, enable = '0' where id = ?", machineId);
        LogUtil.writeLog("rcLogoutServer", ip, "注销机器 " + machineId);
        rs.put("success", true);
        rs.put("msg", "");
        return rs;
    }

    /** Starts the agent in monitorDir on the machine: status and path. */
    public Map<String, Object> startRobot(String ip, String monitorDir) {
        return MiddlewareContext.startRobot(ip, monitorDir);
    }

    /** Stops the agent in monitorDir on the machine. */
    public Map<String, Object> stopOldAgent(String ip, String monitorDir) {
        return remoteExeShell(ip, "cd " + MiddlewareContext.getRobotDomainPath(monitorDir) + ";" + Middleware.getRobotStopSh(), "stopOldAgent");
    }

    /** Builds the agent install packet of the platform's middleware. */
    public boolean prepareInstallPacket() {
        return MiddlewareContext.prepareInstallPacket();
    }
}
