package weaver.monitor.rule.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;

/**
 * Checks made before an install: ports and install folders.
 */
public class CheckUtil {

    /**
     * Whether something listens on ip:port.
     */
    public static boolean isPortOpen(String ip, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the port of that machine is free (nothing listens on it).
     */
    public static boolean portCheck(String ip, Integer port) {
        return !isPortOpen(ip, port);
    }

    public static boolean portCheck(String ip, int port) {
        return portCheck(ip, Integer.valueOf(port));
    }

    /**
     * Whether the install folder may be used on every machine: it must be missing or empty.
     * status true/false and msg, which names the machines where it is not.
     */
    public static Map<String, Object> dirsCheck(List<String> machineIds, String installPath) {
        List<String> used = new ArrayList<>();
        for (String machineId : machineIds) {
            if (RemoteFileUtil.existsForMachineId(installPath, machineId) && !RemoteFileUtil.fileList(installPath, machineId).isEmpty()) {
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
                used.add(machineInfo == null ? machineId : machineInfo.getIp());
            }
        }
        Map<String, Object> rs = new HashMap<>();
        rs.put("status", used.isEmpty());
        rs.put("msg", used.isEmpty() ? "" : "安装目录" + installPath + "不为空：" + String.join(",", used));
        return rs;
    }
    /** Memory (MB) a machine keeps for itself beyond the services placed on it. */
    private static final long RESERVED_MEM = 2048L;

    /**
     * Whether the machine still has the memory the service needs (its free memory less what the
     * install task already placed on it, less the reserve). False when it cannot be read.
     */
    public static boolean memCheck(String serverName, String machineId, String taskId) {
        List<String> machines = new ArrayList<>();
        machines.add(machineId);
        Long free = LinuxOP.getMachineFreeMem(machines, taskId);
        if (free == null) {
            return false;
        }
        List<String> servers = new ArrayList<>();
        servers.add(serverName);
        return free - LinuxOP.getServerNeedMem(servers, taskId) >= RESERVED_MEM;
    }
}
