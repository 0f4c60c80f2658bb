/*
 * Helper routines for the local collector: they tag the process using the most CPU or memory with
 * a server name, cache each machine's total memory, and pull a process name and directory out of a
 * ps output line. Both tagging methods compare the process id first with this JVM's own id, which
 * is labelled e-monitor, and then with the local server list from ServerInfoManager. They set isOA
 * to 1 on a match and 0 otherwise.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule.util;

import cn.hutool.system.SystemUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.SystemInfoService;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityCpu;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityMemory;

public class SystemLogCollectUtil {

    /**
     * This JVM's process id as text; it is filled at class load and filled again lazily by
     * getLocalPid if that first attempt failed.
     */
    private static String monitorPid;
    private static Map<String, String> memTotalCache = new ConcurrentHashMap<>();
    static {
        try {
            monitorPid = String.valueOf(SystemUtil.getCurrentPID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Ids are compared as strings, ignoring case. When several local servers match, the first
     * one's name is used; with no match the server name is left as it was and isOA becomes 0.
     */
    public static void addCpuServerInfo(EntityCpu entityCpu) {
        if (StringUtils.equalsIgnoreCase(getLocalPid(), entityCpu.getMaxUsePid())){
            entityCpu.setIsOA(1);
            entityCpu.setMaxUseServer("e-monitor");
        }
        else{
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            serverInfos = serverInfos.stream().filter(
                    (serverInfo) -> StringUtils.equalsIgnoreCase(String.valueOf(serverInfo.getPid()), entityCpu.getMaxUsePid())
            ).collect(Collectors.toList());
            if (serverInfos.size() > 0) {
                entityCpu.setMaxUseServer(serverInfos.get(0).getServerName());
                entityCpu.setIsOA(1);
            }
            else {
                entityCpu.setIsOA(0);
            }
        }
    }

    /**
     * Works the same way as addCpuServerInfo, using the memory entity's maxPid and maxServer
     * fields.
     */
    public static void addMemServerInfo(EntityMemory entityMemory) {
        if (StringUtils.equalsIgnoreCase(getLocalPid(), entityMemory.getMaxPid())){
            entityMemory.setIsOA(1);
            entityMemory.setMaxServer("e-monitor");
        }
        else{
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            serverInfos = serverInfos.stream().filter(
                    (serverInfo) -> StringUtils.equalsIgnoreCase(String.valueOf(serverInfo.getPid()), entityMemory.getMaxPid())
            ).collect(Collectors.toList());
            if (serverInfos.size() > 0) {
                entityMemory.setMaxServer(serverInfos.get(0).getServerName());
                entityMemory.setIsOA(1);
            }
            else {
                entityMemory.setIsOA(0);
            }
        }
    }

    /**
     * Returns the cached id, or retries the lookup when the class-load attempt left it null; it
     * returns null if the lookup throws again.
     */
    private static String getLocalPid(){
        try {
            if (monitorPid!=null){
                return monitorPid;
            }
            monitorPid=String.valueOf(SystemUtil.getCurrentPID());
            return  monitorPid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only non-null results are cached, so a machine whose lookup returned null is queried again
     * on the next call; cached values are never refreshed.
     */
    public static String getMemTotal(String machineId) {
        if (memTotalCache.containsKey(machineId)) {
            return memTotalCache.get(machineId);
        }
        SystemInfoService systemInfoService = new SystemInfoService();
        String memTotal = systemInfoService.getMemMB(machineId);
        if (memTotal!= null) {
            memTotalCache.put(machineId, memTotal);
        }
        return memTotal;
    }

    /**
     * Takes the first whitespace-separated token that begins with a slash as the executable. For
     * example, '1234 root /usr/bin/app -x' gives name 'app', path '/usr/bin/' and full path
     * '/usr/bin/app'. Null or blank lines, and lines with no such token, give three empty strings
     * rather than null.
     */
    public static ProcessInfo parseProcessInfoRobust(String psLine) {
        // 处理空行或空字符串
        if (psLine == null || psLine.trim().isEmpty()) {
            ProcessInfo processInfo = new ProcessInfo("", "", "");
            return processInfo;
        }

        // 按空白分割
        String[] parts = psLine.trim().split("\\s+"); // 使用正则表达式分割，处理多个空格

        // 遍历所有部分，找到以/开头的完整路径
        for (String part : parts) {
            // 查找以 / 开头的部分（Unix 绝对路径）
            if (part.startsWith("/")) {
                String processName;
                String processPath;
                // 从后向前查找最后一个斜杠
                int lastSlashIndex = part.lastIndexOf('/');

                if (lastSlashIndex != -1) {
                    // 如果找到斜杠
                    processName = part.substring(lastSlashIndex + 1);
                    processPath = part.substring(0, lastSlashIndex + 1); // 包含最后的斜杠
                } else {
                    // 如果找不到斜杠，整个部分都是进程名
                    processName = part;
                    processPath = "";
                }
                ProcessInfo processInfo = new ProcessInfo(processName, processPath, part);
                return processInfo;
            }
        }

        ProcessInfo processInfo = new ProcessInfo("", "", "");
        return processInfo;
    }

    @Data
    @AllArgsConstructor
    public static class ProcessInfo {
        private String processName;
        private String processPath;
        private String fullPath; // 可选：保存完整的原始路径
    }
}
