package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.entity.ConnResult;
import weaver.monitor.rule.common.entity.XcShellResult;
import weaver.monitor.rule.common.request.UpdateConnectionReq;
import weaver.monitor.rule.common.ui.util.LogUtil;

/**
 * Shell commands on the platform's machine and, through ansible and the connection_hosts
 * inventory (one line a machine: ip ansible_host=.. ansible_port=.. ansible_user=..
 * ansible_ssh_pass=..), on the managed machines; files are sent and fetched the same way.
 */
public class XcShellUtils {
    private static final Logger logger = Logger.getLogger(XcShellUtils.class);

    private static final long TIMEOUT_MINUTES = 30;

    public static String getHostsPath() {
        return RuntimeUtil.getAnsibleConfPath() + File.separator + CreateServerService.CONNECTION_HOSTS;
    }

    // ---------------------------------------------------------------- processes

    private static XcShellResult run(List<String> command) {
        return run(command, false);
    }

    /**
     * Runs the command. ansible runs without its host-key prompt (a machine is trusted on the
     * account the user gives, so a first login to a new machine is the same as later ones); with
     * noSharing it opens its own ssh connection, not one kept from an earlier login to the host.
     */
    private static XcShellResult run(List<String> command, boolean noSharing) {
        XcShellResult rs = new XcShellResult();
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (!command.isEmpty() && "ansible".equals(command.get(0))) {
            builder.environment().put("ANSIBLE_HOST_KEY_CHECKING", "False");
            if (noSharing) {
                builder.environment().put("ANSIBLE_SSH_ARGS", "-C -o ControlMaster=no -o ControlPath=none");
            }
        }
        try {
            Process process = builder.start();
            String out;
            try (InputStream in = process.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean ended = process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            if (!ended) {
                process.destroyForcibly();
            }
            rs.setSuccess(ended && process.exitValue() == 0);
            rs.setResult(out.trim());
        } catch (IOException | InterruptedException e) {
            rs.setSuccess(false);
            rs.setResult(e.getMessage());
        }
        return rs;
    }

    private static XcShellResult local(String cmd, boolean root) {
        List<String> command = new ArrayList<>();
        if (root && !"root".equals(System.getProperty("user.name"))) {
            command.addAll(Arrays.asList("sudo", "-n"));
        }
        command.addAll(Arrays.asList("sh", "-c", cmd));
        return run(command);
    }

    /**
     * An ansible module call on one machine of the inventory. The output of an ad-hoc call holds
     * a line "ip | STATUS | rc=N &gt;&gt;" (after any warnings); the result is what follows it. No such
     * line (no host matched) is a failure.
     */
    private static XcShellResult ansible(String ip, String module, String args, boolean root) {
        List<String> command = new ArrayList<>(Arrays.asList("ansible", ip, "-i", getHostsPath(), "-m", module, "-a", args));
        if (root) {
            command.add("--become");
        }
        XcShellResult rs = run(command);
        String out = rs.getResult() == null ? "" : rs.getResult();
        int at = ("\n" + out).indexOf("\n" + ip + " |");
        int nl = at < 0 ? -1 : out.indexOf('\n', at);
        String head = at < 0 ? "" : nl < 0 ? out.substring(at) : out.substring(at, nl);
        rs.setSuccess(head.contains("SUCCESS") || head.contains("CHANGED"));
        if (at >= 0) {
            rs.setResult(nl < 0 ? "" : out.substring(nl + 1).trim());
        }
        return rs;
    }

    private static XcShellResult remote(String ip, String cmd, boolean root, String mark) {
        XcShellResult rs = isLocal(ip) ? local(cmd, root) : ansible(ip, "shell", cmd, root);
        if (StringUtils.isNotBlank(mark)) {
            LogUtil.writeLog(mark, ip, cmd + " -> " + Boolean.TRUE.equals(rs.getSuccess()) + ": " + rs.getResult());
        }
        return rs;
    }

    private static boolean isLocal(String ip) {
        if (StringUtils.isEmpty(ip)) {
            return true;
        }
        HashMap<String, String> info = getServerInfo(ip, false);
        return info.isEmpty() ? MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip) : "local".equals(info.get("connection"));
    }

    private static String ipOf(String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        return machineInfo == null ? null : machineInfo.getIp();
    }

    // ---------------------------------------------------------------- on the platform's machine

    public static XcShellResult doLinuxShell(String cmd) {
        return local(cmd, false);
    }

    public static XcShellResult doLinuxShell(String cmd, String mark) {
        XcShellResult rs = local(cmd, false);
        LogUtil.writeLog(mark, "", cmd + " -> " + Boolean.TRUE.equals(rs.getSuccess()) + ": " + rs.getResult());
        return rs;
    }

    public static XcShellResult doLinuxShell_Root(String cmd) {
        return local(cmd, true);
    }

    public static String doLinuxShellLocal(String cmd) {
        return local(cmd, false).getResult();
    }

    public static String doLinuxShellLocal(String cmd, String mark) {
        return doLinuxShell(cmd, mark).getResult();
    }

    public static String doLinuxShellLocal_Root(String cmd) {
        return local(cmd, true).getResult();
    }

    public static String doLinuxShellLocal_Root(String cmd, String mark) {
        XcShellResult rs = local(cmd, true);
        LogUtil.writeLog(mark, "", cmd + " -> " + Boolean.TRUE.equals(rs.getSuccess()) + ": " + rs.getResult());
        return rs.getResult();
    }

    // ---------------------------------------------------------------- on a managed machine

    public static String doLinuxShellRemote(String ip, String cmd) {
        return remote(ip, cmd, false, null).getResult();
    }

    public static String doLinuxShellRemote(String ip, String cmd, String mark) {
        return remote(ip, cmd, false, mark).getResult();
    }

    public static XcShellResult doLinuxShellRemote2(String ip, String cmd) {
        return remote(ip, cmd, false, null);
    }

    public static XcShellResult doLinuxShellRemote2(String ip, String cmd, String mark) {
        return remote(ip, cmd, false, mark);
    }

    public static String doLinuxShellRemote_Root(String ip, String cmd) {
        return remote(ip, cmd, true, null).getResult();
    }

    public static String doLinuxShellRemote_Root(String ip, String cmd, String mark) {
        return remote(ip, cmd, true, mark).getResult();
    }

    public static boolean doLinuxShellRemote_TorF(String ip, String cmd) {
        return Boolean.TRUE.equals(remote(ip, cmd, false, null).getSuccess());
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd) {
        return doLinuxShellRemote(ipOf(machineId), cmd);
    }

    public static String doLinuxShellRemoteWithMachineId(String machineId, String cmd, String mark) {
        return doLinuxShellRemote(ipOf(machineId), cmd, mark);
    }

    public static XcShellResult doLinuxShellByJava(String ip, String cmd) {
        return remote(ip, cmd, false, null);
    }

    public static XcShellResult doLinuxShellByJava(String ip, String cmd, String mark) {
        return remote(ip, cmd, false, mark);
    }

    public static XcShellResult doLinuxShellByJava_Root(String ip, String cmd) {
        return remote(ip, cmd, true, null);
    }

    public static XcShellResult doLinuxShellByJava_Root(String ip, String cmd, String mark) {
        return remote(ip, cmd, true, mark);
    }

    /**
     * Runs the commands one after the other; true when all succeeded.
     */
    public static boolean doLinuxShellBatch(String ip, List<String> cmds) {
        return doLinuxShellBatch(ip, cmds, null);
    }

    public static boolean doLinuxShellBatch(String ip, List<String> cmds, String mark) {
        for (String cmd : cmds) {
            if (!Boolean.TRUE.equals(remote(ip, cmd, false, mark).getSuccess())) {
                return false;
            }
        }
        return true;
    }

    public static boolean doLinuxShellBatch_Root(String ip, List<String> cmds, String mark) {
        for (String cmd : cmds) {
            if (!Boolean.TRUE.equals(remote(ip, cmd, true, mark).getSuccess())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether ansible reaches the machine.
     */
    public static boolean checkConn(String ip) {
        return isLocal(ip) || !checkConnConfigOnly(ip).isFailed();
    }

    public static boolean isRemoteFileExist(String ip, String path) {
        return doLinuxShellRemote_TorF(ip, "test -e '" + path + "'");
    }

    public static String whoAmI(String ip) {
        return doLinuxShellRemote(ip, "whoami");
    }

    public static boolean isRoot(String ip) {
        return "root".equals(StringUtils.trim(whoAmI(ip)));
    }

    /**
     * Gives the path to the user ansible logs in as.
     */
    public static void chownDir(String ip, String path) {
        String user = StringUtils.trim(whoAmI(ip));
        remote(ip, "chown -R " + user + ":" + user + " '" + path + "'", true, null);
    }

    /**
     * Gives the path to that user and group.
     */
    public static void chownDir(String ip, String path, String user, String group) {
        remote(ip, "chown -R " + user + ":" + group + " '" + path + "'", true, null);
    }

    /**
     * Kills the processes whose command line contains the install path.
     */
    public static void killProcessByPath(String machineId, String path) {
        doLinuxShellRemoteWithMachineId(machineId, "ps -ef | grep '" + path + "' | grep -v grep | awk '{print $2}' | xargs -r kill -9");
    }

    // ---------------------------------------------------------------- files

    private static XcShellResult copyTo(String ip, String src, String destDir, boolean root) {
        if (isLocal(ip)) {
            return local("mkdir -p '" + destDir + "' && cp -rf '" + src + "' '" + destDir + "'", root);
        }
        String dest = destDir.endsWith("/") ? destDir : destDir + "/";
        return ansible(ip, "copy", "src=" + src + " dest=" + dest, root);
    }

    /**
     * Copies a local file or folder into a folder of the machine.
     */
    public static String sendFileRemote(String ip, String src, String destDir) {
        return copyTo(ip, src, destDir, false).getResult();
    }

    public static String sendFileRemote(String ip, String src, String destDir, String mark) {
        return sendFileRemoteWithResult(ip, src, destDir, mark).getResult();
    }

    public static XcShellResult sendFileRemoteWithResult(String ip, String src, String destDir) {
        return copyTo(ip, src, destDir, false);
    }

    public static XcShellResult sendFileRemoteWithResult(String ip, String src, String destDir, String mark) {
        XcShellResult rs = copyTo(ip, src, destDir, false);
        LogUtil.writeLog(mark, ip, "send " + src + " -> " + destDir + ": " + Boolean.TRUE.equals(rs.getSuccess()) + " " + rs.getResult());
        return rs;
    }

    public static void sendFileRemoteWithMachineId(String machineId, String src, String destDir) {
        copyTo(ipOf(machineId), src, destDir, false);
    }

    /**
     * Copies into a folder that only root may write.
     */
    public static void sendFileToRemoteRootDir(String ip, String src, String destDir) {
        copyTo(ip, src, destDir, true);
    }

    /**
     * Fetches a file of the machine into a local folder.
     */
    public static XcShellResult getFileFromRemote(String ip, String remotePath, String localDir) {
        new File(localDir).mkdirs();
        if (isLocal(ip)) {
            return local("cp -rf '" + remotePath + "' '" + localDir + "'", false);
        }
        String dest = localDir.endsWith("/") ? localDir : localDir + "/";
        return ansible(ip, "fetch", "src=" + remotePath + " dest=" + dest + " flat=yes", false);
    }

    // ---------------------------------------------------------------- the inventory

    private static List<String> hostLines() {
        File file = new File(getHostsPath());
        if (!file.exists()) {
            return new ArrayList<>();
        }
        return FileUtil.getLineContend(file, "UTF-8");
    }

    private static HashMap<String, String> parse(String line) {
        HashMap<String, String> rs = new LinkedHashMap<>();
        String[] parts = line.trim().split("\\s+");
        rs.put("ip", parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = parts[i].substring(eq + 1).replaceAll("^['\"]|['\"]$", "");
            switch (parts[i].substring(0, eq)) {
                case "ansible_user":
                case "ansible_ssh_user":
                    rs.put("user", value);
                    break;
                case "ansible_ssh_pass":
                case "ansible_password":
                    rs.put("pass", value);
                    break;
                case "ansible_port":
                case "ansible_ssh_port":
                    rs.put("port", value);
                    break;
                case "ansible_connection":
                    rs.put("connection", value);
                    break;
                default:
                    rs.put(parts[i].substring(0, eq), value);
            }
        }
        return rs;
    }

    private static boolean isHostLine(String line) {
        String t = line.trim();
        return !t.isEmpty() && !t.startsWith("#") && !t.startsWith("[") && t.split("\\s+").length > 1;
    }

    /**
     * The connection of a machine: ip, user, pass, port (and connection=local for the platform's
     * own machine). Empty when the machine is not in the inventory.
     */
    public static HashMap<String, String> getServerInfo(String ip) {
        return getServerInfo(ip, true);
    }

    /**
     * withLocal: the platform's own machine counts even when the inventory doesn't list it.
     */
    public static HashMap<String, String> getServerInfo(String ip, boolean withLocal) {
        for (String line : hostLines()) {
            if (isHostLine(line) && line.trim().split("\\s+")[0].equals(ip)) {
                return parse(line);
            }
        }
        HashMap<String, String> rs = new HashMap<>();
        if (withLocal && MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            rs.put("ip", ip);
            rs.put("user", System.getProperty("user.name"));
            rs.put("port", "22");
            rs.put("connection", "local");
        }
        return rs;
    }

    public static List<HashMap<String, String>> getServerInfo() {
        List<HashMap<String, String>> rs = new ArrayList<>();
        for (String line : hostLines()) {
            if (isHostLine(line)) {
                rs.add(parse(line));
            }
        }
        return rs;
    }

    /**
     * The machines of the inventory without their passwords, for the install pages.
     */
    public static List<HashMap<String, String>> getServerInfoList() {
        List<HashMap<String, String>> rs = getServerInfo();
        rs.forEach(m -> m.remove("pass"));
        return rs;
    }

    /**
     * Whether ansible reaches the machine with its inventory entry.
     */
    public static CreateServerService.AnsibleRs checkConnConfigOnly(String ip) {
        XcShellResult rs = ansible(ip, "ping", "", false);
        return new CreateServerService.AnsibleRs(Boolean.TRUE.equals(rs.getSuccess()), rs.getResult());
    }

    /**
     * Tries to log in with the given account (before it is written to the inventory), on a
     * connection of its own, so that only this account decides.
     */
    public static ConnResult loginAccount(String ip, String user, Integer port, String passwd) {
        XcShellResult rs = run(Arrays.asList("ansible", "all", "-i", ip + ",", "-m", "ping",
                "-e", "ansible_user=" + user, "-e", "ansible_port=" + port, "-e", "ansible_ssh_pass=" + passwd), true);
        ConnResult connResult = new ConnResult();
        connResult.setSuccess(Boolean.TRUE.equals(rs.getSuccess()));
        connResult.setErrmsg(Boolean.TRUE.equals(rs.getSuccess()) ? "" : rs.getResult());
        return connResult;
    }

    /**
     * Tries the account of the request and, when it logs in, writes it as the machine's inventory
     * entry (the old inventory is kept as connection_hosts.bak). success and msg.
     */
    public static Map<String, Object> updateConnectionHost(UpdateConnectionReq req) {
        Map<String, Object> rs = new HashMap<>();
        ConnResult login = loginAccount(req.getIp(), req.getUser(), req.getPort(), req.getPass());
        if (!login.isSuccess()) {
            rs.put("success", false);
            rs.put("msg", login.getErrmsg());
            return rs;
        }
        CreateServerService service = new CreateServerService();
        List<String> lines = service.buildHostsTxt(req.getIp(), String.valueOf(req.getPort()), req.getUser(), req.getPass());
        boolean failed = service.backup() || service.opServer(req.getIp(), lines, false);
        rs.put("success", !failed);
        rs.put("msg", failed ? "写入" + CreateServerService.CONNECTION_HOSTS + "失败" : "");
        return rs;
    }

    /**
     * Reachability of every machine of the inventory: ip to true/false.
     */
    public static Map<String, Boolean> checkAll() {
        Map<String, Boolean> rs = new LinkedHashMap<>();
        for (HashMap<String, String> info : getServerInfo()) {
            rs.put(info.get("ip"), !checkConnConfigOnly(info.get("ip")).isFailed());
        }
        return rs;
    }

    /**
     * Drops the kept ssh connections (ansible's control sockets) and checks every machine again.
     */
    public static Map<String, Boolean> reFreshAllSession() {
        local("rm -rf ~/.ansible/cp/*", false);
        return checkAll();
    }
}
