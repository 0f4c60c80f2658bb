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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.common.request.CheckModelReq;
import weaver.monitor.rule.common.request.MachineInfoDTO;
import weaver.monitor.rule.common.request.PreInstallCheckResult;
import weaver.monitor.rule.common.util.FileUtil;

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
     * Copies a file to the machine. param is the argument line of the copy (src=.. dest=.. owner=.. mode=..):
     * its src and dest, where given, stand before src and destDir; a dest that keeps the name of src is
     * the file itself, else the folder it goes into. user is the account that must own the result.
     * Gives success and msg.
     */
    public Map<String, Object> remoteTransFile(String ip, String user, String src, String param, String destDir) {
        src = argOf(param, "src", src);
        String dest = argOf(param, "dest", null);
        if (dest != null) {
            destDir = new File(dest).getName().equals(new File(src).getName()) ? new File(dest).getParent() : dest;
        }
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

    private static String argOf(String param, String key, String otherwise) {
        for (String part : param == null ? new String[0] : param.trim().split("\\s+")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return otherwise;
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
        jdbcTemplate.update("update machine_info set enable = '0' where id = ?", machineId);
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

    // ---------------------------------------------------------------- adding Linux machines

    private static final String INSERT_MACHINE = "insert into machine_info (id, machine_name, machine_type, ip, enable, monitor_dir)"
            + " values (?, ?, 'linux', ?, '1', ?)";

    /**
     * Adds a Linux machine (ip, port, account, password, path: the agent directory,
     * machineName) to the resource center: it is checked over ssh, its account goes into the
     * inventory and the machine is recorded. Windows machines (type windows) go to
     * CreateServerWindowsService. success, msg and the machine's id.
     */
    public Map<String, Object> rcCreateServer(Map<String, Object> requestBody, String token) {
        if ("windows".equalsIgnoreCase(CreateMachineCheck.str(requestBody.get("type")))) {
            return new CreateServerWindowsService().rcCreateServer(requestBody, token);
        }
        String ip = CreateMachineCheck.str(requestBody.get("ip"));
        createServerMark.put(String.valueOf(ip), System.currentTimeMillis());
        try {
            Map<String, Object> rs = new CreateMachineCheck().CreateSingleMachineCheck(requestBody, token);
            if (!Boolean.TRUE.equals(rs.get("success"))) {
                return rs;
            }
            String port = StringUtils.defaultIfBlank(CreateMachineCheck.str(requestBody.get("port")), "22");
            if (backup() || opServer(ip, buildHostsTxt(ip, port, CreateMachineCheck.str(requestBody.get("account")),
                    CreateMachineCheck.str(requestBody.get("password"))), false)) {
                return CreateMachineCheck.result(false, "写入服务器连接配置失败:" + ip);
            }
            String id = UUID.randomUUID().toString();
            String name = StringUtils.defaultIfBlank(CreateMachineCheck.str(requestBody.get("machineName")), ip);
            String path = CreateMachineCheck.str(requestBody.get("path"));
            SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_MACHINE, id, name, ip, path);
            LogUtil.writeLog("rcCreateServer", ip, "新增机器 " + id);
            rs.put("id", id);
            rs.put("robot", installRobot(ip, CreateMachineCheck.str(requestBody.get("account")), path));
            return rs;
        } finally {
            createServerMark.remove(String.valueOf(ip));
        }
    }

    /**
     * Installs the agent of a machine just added: the platform's copy of the robot
     * (e-monitor/e-monitor-robot) is copied to path, the agent directory; there its scripts keep their
     * run bit, app/WEB-INF/classes/netty.properties and the master.ips of app/conf/robot.properties
     * name this platform (the address of its own machine, its netty port server.tcp.port), and it is
     * started (MonitorAgentService.startAgent).
     * "1" when it was started, else why not; the robot is recorded when it logs in.
     */
    private String installRobot(String ip, String user, String path) {
        File robot = new File(AnsibleConfig.E_MONITOR_ROOT_PATH, "e-monitor-robot");
        if (StringUtils.isBlank(path) || !robot.isDirectory() || !prepareInstallPacket()) {
            return "运维平台上没有代理程序:" + robot;
        }
        File home = new File(path);
        String param = String.format("src=%s dest=%s owner=%s mode=0755", robot, home.getParent(), user);
        if (!Boolean.TRUE.equals(remoteTransFile(ip, user, robot.getPath(), param, home.getParent()).get("success"))) {
            return "代理程序传输失败:" + ip;
        }
        if (!robot.getName().equals(home.getName())) {
            remoteExeShell(ip, "mv '" + new File(home.getParentFile(), robot.getName()) + "' '" + home + "'", "installRobot");
        }
        String master = MachineInfoManager.getInstance().getLocalMachine().getIp();
        remoteExeShell(ip, "cd '" + home + "' && chmod 755 *.sh bin/*.sh && mkdir -p app/WEB-INF/classes"
                + " && echo server.tpc.address=" + master + " > app/WEB-INF/classes/netty.properties"
                + " && echo server.tcp.port=" + System.getProperty("server.tcp.port", "40003") + " >> app/WEB-INF/classes/netty.properties"
                + " && sed -i 's/^weaver.monitor.robot.master.ips=.*/weaver.monitor.robot.master.ips=" + master + "/' app/conf/robot.properties", "installRobot");
        return new MonitorAgentService().startAgent(ip);
    }

    private static Map<String, Object> toRequest(MachineCheckInfo machine) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("ip", machine.getIp());
        rq.put("port", machine.getPort());
        rq.put("account", machine.getAccount());
        rq.put("password", machine.getPassword());
        rq.put("path", machine.getPath());
        rq.put("type", machine.getMachineType());
        return rq;
    }

    /**
     * Adds each machine not yet in the resource center (one already there counts as added):
     * per machine ip, success and msg.
     */
    public List<Map<String, Object>> batchCreateServer(String targetPage, List<MachineCheckInfo> machines, String token) {
        List<Map<String, Object>> rs = new ArrayList<>();
        for (MachineCheckInfo machine : machines) {
            MachineInfo exist = MachineInfoManager.getInstance().getMachineInfoByIp(machine.getIp());
            Map<String, Object> item = exist != null && !Integer.valueOf(1).equals(exist.getDeleted())
                    ? CreateMachineCheck.result(true, "机器已存在") : rcCreateServer(toRequest(machine), token);
            item.put("ip", machine.getIp());
            rs.add(item);
        }
        return rs;
    }

    // ---------------------------------------------------------------- the batch list

    /** The machines of a batch upload: one a line, ip,port,account,password,path[,type]. */
    private static File batchFile() {
        return new File(AnsibleConfig.E_MONITOR_ROOT_PATH + File.separator + "batchServer" + File.separator + "servers.csv");
    }

    private static List<MachineCheckInfo> readBatch() {
        List<MachineCheckInfo> machines = new ArrayList<>();
        if (!batchFile().isFile()) {
            return machines;
        }
        try {
            for (String line : Files.readAllLines(batchFile().toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.replace("\uFEFF", "").split(",", -1);
                if (f.length < 5 || !f[0].trim().matches("[0-9a-fA-F:.]+")) {
                    continue;
                }
                MachineCheckInfo machine = new MachineCheckInfo();
                machine.setIp(f[0].trim());
                machine.setPort(StringUtils.defaultIfBlank(f[1].trim(), "22"));
                machine.setAccount(f[2].trim());
                machine.setPassword(f[3].trim());
                machine.setPath(f[4].trim());
                machine.setMachineType(f.length > 5 && StringUtils.isNotBlank(f[5]) ? f[5].trim().toLowerCase() : "linux");
                machines.add(machine);
            }
        } catch (IOException e) {
            logger.error("read " + batchFile(), e);
        }
        return machines;
    }

    private static void writeBatch(List<MachineCheckInfo> machines) {
        List<String> lines = new ArrayList<>();
        for (MachineCheckInfo m : machines) {
            lines.add(String.join(",", m.getIp(), StringUtils.defaultString(m.getPort()), StringUtils.defaultString(m.getAccount()),
                    StringUtils.defaultString(m.getPassword()), StringUtils.defaultString(m.getPath()), StringUtils.defaultString(m.getMachineType())));
        }
        try {
            batchFile().getParentFile().mkdirs();
            Files.write(batchFile().toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("写入批量服务器列表失败", e);
        }
    }

    /** Removes the machine list of an earlier batch upload. */
    public void clearBatchFile() {
        File[] files = batchFile().getParentFile().listFiles(File::isFile);
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Reads the uploaded machine list (csv: ip,port,account,password,path[,type]) as the batch;
     * "上传成功", else why not.
     */
    public Object uploadBatchServer(HttpServletRequest request) {
        File dir = batchFile().getParentFile();
        dir.mkdirs();
        if (!FileUtil.uploadFile(request, dir.getPath())) {
            return "未上传服务器列表文件";
        }
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length != 1) {
            return "请上传一个服务器列表文件";
        }
        if (!files[0].equals(batchFile()) && !files[0].renameTo(batchFile())) {
            return "保存服务器列表文件失败";
        }
        List<MachineCheckInfo> machines = readBatch();
        if (machines.isEmpty()) {
            clearBatchFile();
            return "文件中没有服务器信息，每行格式：ip,端口,账号,密码,代理目录[,linux|windows]";
        }
        writeBatch(machines);
        return "上传成功";
    }

    /** The batch without the passwords. */
    private static List<Map<String, Object>> batchView(List<MachineCheckInfo> machines) {
        List<Map<String, Object>> rs = new ArrayList<>();
        for (MachineCheckInfo m : machines) {
            Map<String, Object> row = toRequest(m);
            row.remove("password");
            rs.add(row);
        }
        return rs;
    }

    /** Takes the machines of ips (or ip) out of the batch; the batch left. */
    public static List<Map<String, Object>> deleteBatchServer(Map<String, Object> requestBody) {
        List<String> ips = new ArrayList<>();
        if (requestBody.get("ips") instanceof List) {
            for (Object ip : (List<?>) requestBody.get("ips")) {
                ips.add(String.valueOf(ip));
            }
        }
        if (requestBody.get("ip") != null) {
            ips.add(String.valueOf(requestBody.get("ip")));
        }
        List<MachineCheckInfo> machines = readBatch();
        machines.removeIf(m -> ips.contains(m.getIp()));
        writeBatch(machines);
        return batchView(machines);
    }

    /** Adds a machine (ip, port, account, password, path, type) to the batch, in place of one of the same ip; the batch. */
    public static List<Map<String, Object>> createBatchServer(Map<String, Object> requestBody) {
        String ip = CreateMachineCheck.str(requestBody.get("ip"));
        List<MachineCheckInfo> machines = readBatch();
        if (StringUtils.isNotBlank(ip)) {
            machines.removeIf(m -> ip.equals(m.getIp()));
            MachineCheckInfo machine = new MachineCheckInfo();
            machine.setIp(ip.trim());
            machine.setPort(StringUtils.defaultIfBlank(CreateMachineCheck.str(requestBody.get("port")), "22"));
            machine.setAccount(CreateMachineCheck.str(requestBody.get("account")));
            machine.setPassword(CreateMachineCheck.str(requestBody.get("password")));
            machine.setPath(CreateMachineCheck.str(requestBody.get("path")));
            machine.setMachineType(StringUtils.defaultIfBlank(CreateMachineCheck.str(requestBody.get("type")), "linux"));
            machines.add(machine);
            writeBatch(machines);
        }
        return batchView(machines);
    }

    /**
     * Adds the machines of the batch (only those of ips when given) to the resource center:
     * ip to "" when added, else why not. Added machines leave the batch.
     */
    public Map<String, String> batchReportServer(Map<String, Object> requestBody, String token) {
        List<?> ips = requestBody != null && requestBody.get("ips") instanceof List ? (List<?>) requestBody.get("ips") : null;
        List<MachineCheckInfo> machines = readBatch();
        List<MachineCheckInfo> left = new ArrayList<>();
        Map<String, String> rs = new java.util.LinkedHashMap<>();
        for (MachineCheckInfo machine : machines) {
            if (ips != null && !ips.contains(machine.getIp())) {
                left.add(machine);
                continue;
            }
            Map<String, Object> one = rcCreateServer(toRequest(machine), token);
            boolean ok = Boolean.TRUE.equals(one.get("success"));
            rs.put(machine.getIp(), ok ? "" : StringUtils.defaultString(CreateMachineCheck.str(one.get("msg")), "添加失败"));
            if (!ok) {
                left.add(machine);
            }
        }
        writeBatch(left);
        return rs;
    }

    // ---------------------------------------------------------------- accounts other than root

    /** What root must run on a machine so that its account may act as root (sudo without a password). */
    private static String sudoGrant(String user) {
        return "echo '" + user + " ALL=(ALL) NOPASSWD: ALL' > /etc/sudoers.d/" + user + " && chmod 440 /etc/sudoers.d/" + user;
    }

    /**
     * Whether machines with an account other than root need preparing on this Linux platform, and
     * what root must run on each of them.
     */
    public static PreInstallCheckResult getPreInstallDesc(CheckModelReq req) {
        StringBuilder text = new StringBuilder();
        if (org.apache.commons.lang3.SystemUtils.IS_OS_LINUX && req != null && req.getMachineInfos() != null) {
            for (MachineInfoDTO machine : req.getMachineInfos()) {
                if (StringUtils.isNotBlank(machine.getUser()) && !"root".equals(machine.getUser())) {
                    text.append(machine.getIp()).append("：请以root用户执行 ").append(sudoGrant(machine.getUser())).append("\n");
                }
            }
        }
        return new PreInstallCheckResult(text.length() > 0, text.toString());
    }

    /** Whether the account of the machine ip may now act as root (sudo without a password). */
    public static boolean restartAndCheckPreInstall(String targetPage, String ip) {
        return Boolean.TRUE.equals(remoteExeShell(ip, "sudo -n true", "checkPreInstall").get("success"));
    }
}
