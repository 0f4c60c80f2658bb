/*
 * Lists, filters and kills operating-system processes on a monitored machine. getOsProcesses reads
 * the list locally through OSHI or from a remote agent over HTTP, and caches it per machine id in
 * an inheritable thread-local, so every lookup on the same thread reuses one snapshot. The name,
 * path, pid and command lookups each filter that snapshot, optionally with a caller predicate. The
 * running checks then test whether any match is running.
 */
package weaver.monitor.rule.common.base.scan.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.exception.RobotStatusException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.OSProcessSimple;
import weaver.monitor.rule.common.util.RemoteShellUtils;

public class OshiScanHelper {

    private static Logger logger = Logger.getLogger(OshiScanHelper.class);

    /**
     * Maps machine id to its process list. InheritableThreadLocal gives threads created later the
     * parent's map reference, so they share its cached snapshots.
     */
    public static InheritableThreadLocal<Map<String, List<OSProcessSimple>>> osProcessThreadLocal = new InheritableThreadLocal<>();

    private OshiScanHelper() {
    }

    /**
     * Holds the single instance, created on the first getInstance call.
     */
    private static class OshiScanHelperHolder {
        private final static OshiScanHelper HOLDER = new OshiScanHelper();
    }

    public static OshiScanHelper getInstance() {
        return OshiScanHelperHolder.HOLDER;
    }


    public List<OSProcessSimple> getProcessByProcessName(String processName, MachineInfo machineInfo) throws RobotStatusException {
        List<OSProcessSimple> processes = getOsProcesses(machineInfo);

        // Exact, case-sensitive name match, giving an empty list when nothing matches.
        return processes.stream().filter(osProcess -> osProcess.getName().equals(processName)).collect(Collectors.toList());
    }


    public List<OSProcessSimple> getProcessByProcessPath(String path, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        List<OSProcessSimple> processes = getOsProcesses(machineInfo);

        // Matches case-insensitively on the executable path or on the command line. Runs of
        // slashes or of backslashes in the command line collapse to one first, so "/opt//app"
        // matches "/opt/app". The path argument itself is only lower-cased. A null filter keeps
        // every match.
        return processes.stream()
                //根据processpath过滤
                .filter(ele -> (ele.getPath() != null && ele.getPath().toLowerCase().contains(path.toLowerCase()))
                        ||
                        (
                                ele.getCommandLine() != null && ele.getCommandLine().replaceAll("//+", "/").replaceAll("\\\\+", "\\\\").toLowerCase().contains(path.toLowerCase())
                        )
                )
                //根据筛选条件过滤
                .filter(filter == null ? (osProcess -> true) : filter)
                .collect(Collectors.toList());
    }

    public List<OSProcessSimple> getProcessByProcessId(Integer pid, MachineInfo machineInfo,Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        List<OSProcessSimple> processes = getOsProcesses(machineInfo);

        return processes.stream()
                //根据processID过滤
                .filter(ele -> ele.getProcessID()!=null && ele.getProcessID().equals(pid)
                )
                //根据筛选条件过滤
                .filter(filter == null ? (osProcess -> true) : filter)
                .collect(Collectors.toList());
    }

    /**
     * Reads local processes through OSHI when this machine is the master monitor, and otherwise
     * asks the remote agent over HTTP. When the agent reports status 0, a RobotStatusException
     * is thrown and nothing is cached for that machine.
     */
    public static List<OSProcessSimple> getOsProcesses(MachineInfo machineInfo) throws RobotStatusException {
        // A cached list for this machine is returned as is and stays until the thread-local is
        // reset.
        if (osProcessThreadLocal.get() != null) {
            if(osProcessThreadLocal.get().get(machineInfo.getId()) != null) {
                return osProcessThreadLocal.get().get(machineInfo.getId());
            }
        }
        List<OSProcessSimple> rs = null;
        // The master-monitor check picks the source: local OSHI for that machine, otherwise the
        // agent at the machine's IP.
        if(MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            OperatingSystem operatingSystem = getRealOperatingSystem();
            List<OSProcess> osProcess = operatingSystem.getProcesses();
            logger.debug("getProcesses:{}", osProcess);
            rs = OSProcessSimple.getOSProcessSimples(osProcess);
        }else {
            Map<String, Object> paramMap = OSProcessSimple.getProp();
            String response = HttpClient.doPostSecurityByIp("getOsProcesses", "e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 600000, 5000);
            // An empty or null response is treated as the agent being unreachable.
            if (StringUtils.isEmpty(response)) {
                logger.error(machineInfo.getIp() + "代理失联", new RuntimeException());
                throw new RobotStatusException("代理失联");
            }
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
            int status = jsonObject.getInteger("status");
            if(status==0) {
                logger.error(machineInfo.getIp() + "代理异常", new RuntimeException());
                throw new RobotStatusException("代理异常");
            }
            else {
                rs = jsonObject.getJSONArray("data").toJavaList(OSProcessSimple.class);
            }
        }
        // Reusing the thread's map keeps snapshots already cached for other machines.
        Map<String,List<OSProcessSimple>> map = osProcessThreadLocal.get();
        if(map ==null){
            map = new HashMap<>();
        }
        map.put(machineInfo.getId(),rs);
        osProcessThreadLocal.set(map);

        logger.debug("OSProcessSimple:{}",rs);
        return rs;
    }

    public void killProcesses(List<OSProcessSimple> processByProcessPath,MachineInfo machineInfo) {
        for(OSProcessSimple osProcessSimple:processByProcessPath){
            // Each process is killed separately, and a failure is printed before the loop moves to
            // the next pid.
            try {
                String command;
                // The kill syntax follows the OS of the machine the command is sent to.
                if ("windows".equalsIgnoreCase(machineInfo.getMachineType())) {
                    command = "taskkill /F /PID " + osProcessSimple.getProcessID();
                } else {
                    command = "kill -9 " + osProcessSimple.getProcessID();
                }
                logger.info("kill process:pid:{},pname:{},poath:{}",osProcessSimple.getProcessID(),osProcessSimple.getName(),osProcessSimple.getCurrentWorkingDirectory());
                // The command runs through RemoteShellUtils against the machine id with the 5000L
                // timeout argument, with no separate local path.
                RemoteShellUtils.executeCommand(command,"kill pid", 5000L,machineInfo.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<OSProcessSimple> getProcessByProcessCommand(String command, MachineInfo machineInfo,Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        List<OSProcessSimple> processes = getOsProcesses(machineInfo);
        // Plain, case-sensitive substring test without the slash collapsing used for paths.
        // Processes without a command line are skipped.
        return processes.stream().filter(osProcess -> osProcess.getCommandLine() != null && osProcess.getCommandLine().contains(command))
                .filter(filter == null ? (osProcess -> true) : filter)
                .collect(Collectors.toList());
    }

    public boolean processIsRunningByProcessPath(String path, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        // False when nothing matches, and true once any match reports running.
        return getProcessByProcessPath(path,machineInfo,filter).stream().anyMatch(OSProcessSimple::isRunning);
    }

    public boolean processIsRunningByProcessCommand(String command, MachineInfo machineInfo, Predicate<? super OSProcessSimple> filter) throws RobotStatusException {
        return getProcessByProcessCommand(command,machineInfo,filter).stream().anyMatch(OSProcessSimple::isRunning);
    }


    // 真实获取进程信息
    public static OperatingSystem getRealOperatingSystem() {
        // A new SystemInfo is built on every call rather than kept.
        SystemInfo systemInfo = new SystemInfo();
        OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
        return operatingSystem;
    }

    /**
     * Bypasses the thread-local cache and asks OSHI directly, so it reflects the process now
     * rather than the cached snapshot.
     */
    public static OSProcess getRealProcessByPid(Integer pid){
        OperatingSystem operatingSystem = getRealOperatingSystem();
        OSProcess process = operatingSystem.getProcess(pid);
        return process;
    }
}
