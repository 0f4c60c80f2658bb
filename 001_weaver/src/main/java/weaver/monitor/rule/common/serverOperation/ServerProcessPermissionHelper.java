/*
 * Decides whether service processes and the monitoring agents on each machine run as the same
 * operating-system user, and returns a pass or fail result with a message. Each comparison first
 * scans a machine's processes through OshiScanHelper. It then finds the monitor's own process id,
 * read locally through OSHI on the master node or asked of the robot service over HTTP on other
 * nodes, and takes that process's user. Services are picked out by their recorded pid and a java
 * name, or, for weaver-im services, by path and name. Many skipped or undeterminable cases return
 * the shared passing result, and the loops over machines and services stop at their first
 * mismatch.
 */
package weaver.monitor.rule.common.serverOperation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import oshi.SystemInfo;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.vo.FilePermissionInfoVO;

/**
 * 检查服务进程权限
 *
 */
public final class ServerProcessPermissionHelper {
    private final static Logger logger = Logger.getLogger(ServerProcessPermissionHelper.class);

    /**
     * Cached pid of the process running this code. getMonitorPid fills it on its first master-node
     * call and reuses it afterwards; other machines report their own pid instead.
     */
    private static Integer masterPid = null;

    /**
     * 跳过检查部分服务
     */
    static List<String> specialServer = new ArrayList<String>() {
        {
            // Names are matched exactly by specialServer.contains. In the per-server checks
            // ecode-ide and weaver-serverless always pass, the two weaver-im entries are found by
            // path instead of pid, and compareMasterMonitorAndE10 drops all four.
            add("ecode-ide");
            add("weaver-serverless");
            add("weaver-im");
            add("weaver-im-leveldb");
        }
    };

    /**
     * 检查服务进程权限
     */
    public static ProcessPermissionCheckResult compareProcessPermissionWithMonitor(String serverId) throws RobotStatusException {
        // Precondition: the id must match at least one server, because get(0) on an empty list
        // throws IndexOutOfBoundsException. Only the first match is used.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(machineInfo);
        // The monitor user is resolved on the same machine as the service, so both users come from
        // one process scan.
        String monitorUser = getMonitorUser(machineInfo, osProcessSimples);
        // Null or blank means the monitor pid or process was not found. getMonitorUser has already
        // logged this, and the check passes instead of failing.
        if (StringUtils.isBlank(monitorUser)) {
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        List<OSProcessSimple> serverProcesses = new ArrayList<>();
        if (specialServer.contains(serverInfo.getServerName())) { //特殊服务检查逻辑
            // Only weaver-im and weaver-im-leveldb reach this branch; the other special names go
            // to the else branch and pass.
            if (serverInfo.getServerName().contains("weaver-im")) {
                if (SystemUtils.IS_OS_WINDOWS) { //linux才检查java服务权限
                    return ProcessPermissionCheckResult.SAME_PERMISSION;
                }
                // These services are found by executable path under the server directory rather
                // than by a recorded pid. Only running processes whose name contains weaver-im are
                // kept, so several processes may match.
                serverProcesses = OshiScanHelper.getInstance()
                        .getProcessByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, null)
                        .stream()
                        .filter(OSProcessSimple::isRunning)
                        .filter(osProcessSimple -> osProcessSimple.getName().contains("weaver-im"))
                        .collect(Collectors.toList());
            } else {
                return ProcessPermissionCheckResult.SAME_PERMISSION;
            }
        } else {
            // Ordinary services match on three things: the pid stored in ServerInfo, a process
            // name containing java, and running state.
            serverProcesses = osProcessSimples.stream()
                    .filter(osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid())
                            && osProcessSimple.getName().contains("java")
                            && osProcessSimple.isRunning())
                    .collect(Collectors.toList());
        }
        logger.debug("serverProcesses:{}", serverProcesses);
        if (CollectionUtils.isEmpty(serverProcesses)) {
            // The new RuntimeException only makes the logger print a stack trace; nothing is
            // thrown.
            logger.debug("服务" + serverInfo.getIpPortServerName() + "进程不存在，检查进程权限跳过", new RuntimeException());
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        // An unreadable monitor user also passes, but it is logged as an error, and only after a
        // service process has been found.
        if (monitorUser.equals("unknown")) {
            logger.error("未查到monitor进程用户权限", new RuntimeException());
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        // The comparison here ignores surrounding whitespace and case, like the equalsIgnoreCase
        // used in the other checks. Processes whose user reads "unknown" are ignored. Each mismatch renders as
        // "pid(user)", for example [1234(root)].
        List<String> er = serverProcesses.stream()
                .filter(osProcessSimple -> !osProcessSimple.getUser().trim().equals("unknown") && !osProcessSimple.getUser().trim().equalsIgnoreCase(monitorUser))  //unknown 忽略
                .map(osProcessSimple -> osProcessSimple.getProcessID() + "(" + osProcessSimple.getUser() + ")")
                .collect(Collectors.toList());
        // The list is also empty when every service process reported unknown as its user.
        if (CollectionUtils.isEmpty(er)) { //进程权限与monitor一致
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        // Example: with monitor user app and process 1234 owned by root, the message lists
        // [1234(root)] and names app as the platform user.
        return ProcessPermissionCheckResult.builder()
                .isSame(false)
                .msg("进程ID:" + er + "权限与运维平台进程权限(" + monitorUser + ")不一致,请检查！")
                .build();
    }

    public static Integer getMonitorPid(MachineInfo machineInfo) {
        Integer pid = null;
        // The master node asks OSHI for its own process id once and caches it in masterPid, so
        // later calls skip building a SystemInfo.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            if (masterPid == null) {
                SystemInfo systemInfo = new SystemInfo();
                masterPid = systemInfo.getOperatingSystem().getProcessId();
            }
            pid = masterPid;
        } else {
            Map<String, Object> paramMap = new HashMap<>();
            // Other nodes ask their robot service for its pid, sending an empty parameter map. The
            // two numeric arguments are passed to HttpClient unchanged.
            String robotResponse = HttpClient.doPostSecurityByIp("getRobotPID", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 600000, 5000);
            if (StringUtils.isNotBlank(robotResponse)) {
                JSONObject jsonObject = JSON.parseObject(robotResponse);
                // A reply counts only if it parses to an object whose status is exactly 1. The
                // null check on status comes first because == 1 unboxes the Integer. Any other
                // reply leaves pid null.
                if (jsonObject != null && jsonObject.getInteger("status") != null
                        && jsonObject.getInteger("status") == 1) {
                    pid = jsonObject.getInteger("data");
                }
            }
        }
        logger.debug("monitorpid:{}", pid);
        return pid;
    }

    public static String getMonitorUser(MachineInfo machineInfo, List<OSProcessSimple> osProcessSimples) throws RobotStatusException {
        // The pid must belong to the machine whose process list was passed in, because the lookup
        // below searches only that list.
        Integer pid = getMonitorPid(machineInfo);
        if (pid == null) {
            logger.error("未查到monitor进程id", new RuntimeException());
            return null;
        }
        // Matching by pid rather than by name lets the same code find the monitor on the master
        // node and the robot on agent nodes.
        List<OSProcessSimple> monitorProcesses = osProcessSimples.stream()
                .filter(osProcessSimple -> osProcessSimple.getProcessID().equals(pid))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(monitorProcesses)) {
            logger.error("未查到monitor进程", new RuntimeException());
            return null;
        }
        logger.debug("monitorProcesses:{}", monitorProcesses);
        // The user is trimmed so callers can compare it directly; only the first matching process
        // is used.
        return monitorProcesses.get(0).getUser().trim();
    }


    /**
     * 服务进程权限与nfs挂载目录所属用户对比
     *
     * @throws RobotStatusException
     */
    public static ProcessPermissionCheckResult compareProcessPermissionWithDirUser(String serverId, String dirPath) throws RobotStatusException {
        // As in compareProcessPermissionWithMonitor, the id must match at least one server, or
        // get(0) throws.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(machineInfo);
        List<OSProcessSimple> serverProcesses = new ArrayList<>();
        if (specialServer.contains(serverInfo.getServerName())) { //特殊服务检查逻辑
            if (serverInfo.getServerName().contains("weaver-im")) {
                if (SystemUtils.IS_OS_WINDOWS) { //linux才检查java服务权限
                    return ProcessPermissionCheckResult.SAME_PERMISSION;
                }
                serverProcesses = OshiScanHelper.getInstance()
                        .getProcessByProcessPath(new File(serverInfo.getServerDir()).getAbsolutePath(), machineInfo, null)
                        .stream()
                        .filter(OSProcessSimple::isRunning)
                        .filter(osProcessSimple -> osProcessSimple.getName().contains("weaver-im"))
                        .collect(Collectors.toList());
            } else {
                return ProcessPermissionCheckResult.SAME_PERMISSION;
            }
        } else {
            serverProcesses = osProcessSimples.stream()
                    .filter(osProcessSimple -> osProcessSimple.getProcessID().equals(serverInfo.getPid())
                            && osProcessSimple.getName().contains("java")
                            && osProcessSimple.isRunning())
                    .collect(Collectors.toList());
        }
        // With no running service process there is nothing to compare, so control falls through to
        // the passing result.
        if (serverProcesses.size() > 0) {
            //获取nfs挂载目录所属用户
            dirPath = new File(dirPath).getAbsolutePath();
            // Only the first matching process is compared, and its user is not trimmed here,
            // unlike the monitor user.
            String serverUser = serverProcesses.get(0).getUser();
            if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
                //主节点-直接比较
                String nfsDirUser = ServerDirPermissionHelper.getOwnerForPath(dirPath);
                // StringUtils.equalsIgnoreCase treats two nulls as equal, so a null owner together
                // with a null process user passes. A null on only one side fails.
                if (!StringUtils.equalsIgnoreCase(serverUser, nfsDirUser)) {
                    return ProcessPermissionCheckResult.builder()
                            .isSame(false)
                            .msg(serverInfo.getServerName() + "(" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + ")进程权限:" + serverUser + "与nfs挂载目录所属用户(" + nfsDirUser + ")不一致")
                            .build();
                }
            } else {
                // Agent nodes read the directory owner through the robot's getFilePermissionInfo
                // call, with the path under the key file. A blank reply, a null object or a status
                // other than 1 skips the comparison, and the check passes.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("file", dirPath);
                String robotResponse = HttpClient.doPostSecurityByIp("getFilePermissionInfo", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap,
                        600000, 5000);
                if (StringUtils.isNotBlank(robotResponse)) {
                    JSONObject jsonObject = JSON.parseObject(robotResponse);
                    if (jsonObject != null && jsonObject.getInteger("status") != null
                            && jsonObject.getInteger("status") == 1) {
                        // The data field is mapped onto FilePermissionInfoVO, and its user is the
                        // directory owner compared below.
                        FilePermissionInfoVO filePermissionInfoVO = jsonObject.getObject("data", FilePermissionInfoVO.class);
                        String nfsDirUser = filePermissionInfoVO.getUser();
                        if (!StringUtils.equalsIgnoreCase(nfsDirUser, serverUser)) {
                            return ProcessPermissionCheckResult.builder()
                                    .isSame(false)
                                    .msg(serverInfo.getServerName() + "(" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + ")进程权限:" + serverUser + "与nfs挂载目录所属用户(" + nfsDirUser + ")不一致")
                                    .build();
                        }
                    }
                }
            }
        }
        return ProcessPermissionCheckResult.SAME_PERMISSION;
    }


    //---------代理节点进程权限与运维平台主节点对比----------
    public static ProcessPermissionCheckResult compareMonitor() throws RobotStatusException {
        if (SystemUtils.IS_OS_WINDOWS) { //linux才检查monitor权限
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        List<MachineInfo> machineInfos = machineInfoManager.getAllNormalMachineInfos();
        // Drops every machine the manager reports as master, which leaves only agent nodes to
        // compare against the local master.
        machineInfos.removeIf(machineInfo -> machineInfoManager.isMasterMonitor(machineInfo.getId()));
        // No remaining agent nodes skips the whole check.
        if (machineInfos.isEmpty()) {
            logger.error("无代理节点，跳过检查");
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        MachineInfo masterMachineInfo = machineInfoManager.getLocalMachine();
        List<OSProcessSimple> localProcess = OshiScanHelper.getOsProcesses(masterMachineInfo);
        // The master user comes from the local process scan. If it is null, an agent whose user
        // was found fails, while an agent that also returns null passes, because
        // equalsIgnoreCase(null, null) is true.
        String masterMonitorUser = getMonitorUser(masterMachineInfo, localProcess);
        // Each agent machine is scanned in turn, and the loop returns at the first agent whose
        // user differs, so later agents are not checked in that call.
        for (MachineInfo machineInfo : machineInfos) {
            List<OSProcessSimple> osProcessSimples = OshiScanHelper.getOsProcesses(machineInfo);
            String monitorUser = getMonitorUser(machineInfo, osProcessSimples);
            if (!StringUtils.equalsIgnoreCase(masterMonitorUser, monitorUser)) {
                return ProcessPermissionCheckResult.builder()
                        .isSame(false)
                        .msg("节点:" + machineInfo.getIp() + "运维平台代理程序权限(" + monitorUser + ")与运维平台主节点进程权限(" + masterMonitorUser + ")不一致,请检查！")
                        .build();
            }
        }
        return ProcessPermissionCheckResult.SAME_PERMISSION;
    }

    //---------主节点进程权限与E10 Java服务权限对比----------
    public static ProcessPermissionCheckResult compareMasterMonitorAndE10() throws RobotStatusException {
        if (SystemUtils.IS_OS_WINDOWS) { //linux才检查java服务权限
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> localServerInfos = serverInfoManager.getLocalServerInfos()
                .stream()
                .filter(serverInfo -> !specialServer.contains(serverInfo.getServerName())).collect(Collectors.toList()); //过滤特殊服务
        if (localServerInfos.isEmpty()) {
            return ProcessPermissionCheckResult.SAME_PERMISSION;
        }
        // getLocalMachine is treated as the master here. One local process scan serves both the
        // monitor lookup and every service lookup below.
        MachineInfo masterMachineInfo = machineInfoManager.getLocalMachine();
        List<OSProcessSimple> localProcess = OshiScanHelper.getOsProcesses(masterMachineInfo);
        String masterMonitorUser = getMonitorUser(masterMachineInfo, localProcess);
        for (ServerInfo localServerInfo : localServerInfos) {
            List<OSProcessSimple> serverProcesses = localProcess.stream()
                    .filter(osProcessSimple -> osProcessSimple.getProcessID().equals(localServerInfo.getPid())
                            && osProcessSimple.getName().contains("java")
                            && osProcessSimple.isRunning())
                    .collect(Collectors.toList());
            // A service with no running java process at its recorded pid is skipped instead of
            // failing.
            if (serverProcesses.isEmpty()) {
                continue;
            }
            String serverUser = serverProcesses.get(0).getUser();
            // Example: with master user app, a service owned by APP passes because the comparison
            // ignores case. A service owned by root makes the method return at once, naming that
            // service.
            if (!StringUtils.equalsIgnoreCase(masterMonitorUser, serverUser)) {
                return ProcessPermissionCheckResult.builder()
                        .isSame(false)
                        .msg("服务:" + localServerInfo.getIpPortServerName() + "权限(" + serverUser + ")与运维平台主节点进程权限(" + masterMonitorUser + ")不一致,请检查！")
                        .build();
            }
        }
        return ProcessPermissionCheckResult.SAME_PERMISSION;
    }

    /**
     * 检查结果
     */
    @Data
    @NoArgsConstructor
    public static class ProcessPermissionCheckResult {
        /**
         * Boxed, so it is null after the no-args constructor; the checks in this class always set
         * it to true or false.
         */
        private Boolean isSame;
        private String msg;

        /**
         * A single shared instance, with msg null, returned by every passing or skipped check.
         */
        public static final ProcessPermissionCheckResult SAME_PERMISSION = new ProcessPermissionCheckResult(true, null);

        /**
         * Lombok generates builder() from this constructor, and the failure paths use it to set
         * isSame to false with a message.
         */
        @Builder
        public ProcessPermissionCheckResult(Boolean isSame, String msg) {
            this.isSame = isSame;
            this.msg = msg;
        }
    }

    /**
     * The constructor is private and throws, so the class is used only through its static methods.
     */
    private ServerProcessPermissionHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
