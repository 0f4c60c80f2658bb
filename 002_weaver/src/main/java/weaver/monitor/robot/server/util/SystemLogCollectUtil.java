package weaver.monitor.robot.server.util;

import cn.hutool.system.SystemUtil;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.robot.server.entity.EntityMemory;

/**
 * Labels the top CPU or memory process found by the robot: isOA is 1 with the server name when the
 * pid is this robot's JVM ("e-monitor-robot") or one of the servers on this machine, else 0.
 * Also parses the process name and path out of a ps line.
 */
public class SystemLogCollectUtil {

    private static String robotPid;

    private static String getLocalPid() {
        if (robotPid == null) {
            try {
                robotPid = String.valueOf(SystemUtil.getCurrentPID());
            } catch (Exception e) {
                return null;
            }
        }
        return robotPid;
    }

    /** Name of the local server running the given pid, or null. */
    private static String findServerName(String pid) {
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getLocalServerInfos().stream()
                .filter(serverInfo -> StringUtils.equalsIgnoreCase(String.valueOf(serverInfo.getPid()), pid))
                .collect(Collectors.toList());
        return serverInfos.isEmpty() ? null : serverInfos.get(0).getServerName();
    }

    public static void addCpuServerInfo(EntityCpu entityCpu) {
        if (StringUtils.equalsIgnoreCase(getLocalPid(), entityCpu.getMaxUsePid())) {
            entityCpu.setIsOA(1);
            entityCpu.setMaxUseServer("e-monitor-robot");
            return;
        }
        String serverName = findServerName(entityCpu.getMaxUsePid());
        if (serverName != null) {
            entityCpu.setMaxUseServer(serverName);
            entityCpu.setIsOA(1);
        } else {
            entityCpu.setIsOA(0);
        }
    }

    public static void addMemServerInfo(EntityMemory entityMemory) {
        if (StringUtils.equalsIgnoreCase(getLocalPid(), entityMemory.getMaxPid())) {
            entityMemory.setIsOA(1);
            entityMemory.setMaxServer("e-monitor-robot");
            return;
        }
        String serverName = findServerName(entityMemory.getMaxPid());
        if (serverName != null) {
            entityMemory.setMaxServer(serverName);
            entityMemory.setIsOA(1);
        } else {
            entityMemory.setIsOA(0);
        }
    }

    /**
     * Takes the first whitespace-separated token starting with '/' as the executable:
     * "101 0.5 /usr/bin/java -jar x" gives name "java", path "/usr/bin/", fullPath "/usr/bin/java".
     * Without such a token all three are empty strings.
     */
    public static ProcessInfo parseProcessInfoRobust(String psLine) {
        if (psLine == null || psLine.trim().isEmpty()) {
            return new ProcessInfo("", "", "");
        }
        for (String part : psLine.trim().split("\\s+")) {
            if (part.startsWith("/")) {
                int lastSlashIndex = part.lastIndexOf('/');
                return new ProcessInfo(part.substring(lastSlashIndex + 1), part.substring(0, lastSlashIndex + 1), part);
            }
        }
        return new ProcessInfo("", "", "");
    }

    @Data
    @AllArgsConstructor
    public static class ProcessInfo {
        private String processName;
        private String processPath;
        private String fullPath;
    }
}
