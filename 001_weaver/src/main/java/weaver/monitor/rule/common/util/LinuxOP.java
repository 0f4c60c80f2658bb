/*
 * Helpers for planning servers on monitored machines: they delete jar and war files, estimate how
 * much memory a batch of servers needs and how much the target machines have free, and look for
 * open ports. Each per-machine operation first checks whether the machine is the master monitor.
 * If it is, the work runs locally, through the filesystem or OSHI. Otherwise a named action is
 * posted to the e-monitor-robot-server at the machine's IP, and the data field of the JSON reply
 * is read. Memory figures are in megabytes. A machine's free memory is its live available memory
 * minus what getUsedMem sums for the servers already assigned to it in the task.
 */
package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.AroundServerEnum;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

public class LinuxOP {

    private static final Logger logger = Logger.getLogger(LinuxOP.class);

    /**
     * 删除指定目录内的jar以及war文件
     */
    public static boolean deleteJarWar(String machineId, String destDir){
        // Stays false unless the remote call reports true; any exception thrown in the block is
        // logged and leaves it false.
        boolean success = false;
        try{
            File file = new File(destDir);
            // The master monitor deletes on its own filesystem, and every other machine is asked
            // to do it over HTTP.
            boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            //本地执行
            if(isMaster){
                //需要删除的文件不存在
                if(!file.exists()){
                    logger.warn("文件不存在！目录：{}", destDir);
                    return false;
                }
                // Only direct children are checked, with no recursion into subdirectories. The
                // result of each delete is not checked, so the local branch returns true even if
                // some files remain.
                File[] itemFiles = file.listFiles();
                for(File itemFile : itemFiles){
                    if(itemFile.isFile() && (itemFile.getName().endsWith(".war") || itemFile.getName().endsWith(".jar"))){
                        itemFile.delete();
                    }
                }
                return true;
            }else{
                String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("destDir", destDir);
                // Posts the DELETE_JAR_WAR action with the directory as its only parameter, and
                // the boolean data field of the reply becomes the result.
                String response = HttpClient.doPostSecurityByIp("DELETE_JAR_WAR", "e-monitor-robot-server", ip, paramMap, 600000, 5000);
                JSONObject jsonObject = JSON.parseObject(response);
                success = jsonObject.getBoolean("data");
            }
        }catch (Exception e){
            logger.error("Unexpected error occur at deleteJarWar of LinuxOP, cause: ", e);
        }
        return success;
    }

    /***
     * 计算这批服务的所需总内存
     */
    public static long getServerNeedMem(List<String> serverNames, String taskId, List<String> serverMemInfo){
        // Sizes are megabytes, matching the M suffix in the log lines.
        long needMem = 0;
        // A configured needTotalMem value replaces the whole calculation and is returned as is, so
        // serverMemInfo then gets no entries.
        String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
        if(StringUtils.isNotBlank(totalMem)){
            needMem = Long.parseLong(totalMem);
            return needMem;
        }
        for(String serverNameArrs : serverNames){
            // Each list element may hold several comma-separated server names, and each one is
            // sized separately.
            String[] serverNameArr = serverNameArrs.split(",");
            for(String serverName : serverNameArr) {
                Map<String,Object> serverMap = MicroServerManager.getInstance().queryByTidAndSName(taskId, serverName);
                Long initXmx = (Long) serverMap.get("init_xmx");
                Long directMemory = 0L;
                // weaver-im gets a fixed 8192 MB heap and no direct memory, and weaver-im-leveldb
                // keeps its init_xmx with no direct memory. Every other server adds 3072 MB of
                // direct memory to its init_xmx.
                if("weaver-im".equals(serverName)){
                    initXmx = 8192L;
                }else if(!"weaver-im-leveldb".equals(serverName)) {
                    directMemory = 3072L;
                }
                if(serverMemInfo != null){
                    // The entry is in whole gigabytes by integer division: an init_xmx of 1536
                    // plus 3072 gives 4608 MB, recorded as name=4G.
                    serverMemInfo.add(serverName+"="+(initXmx.intValue()+directMemory)/1024+"G");
                }
                needMem += initXmx.intValue() + directMemory;
                LogUtil.writeLog("checkMem", "", "服务" + serverName + "所需内存为：" + initXmx + "M,堆外内存为：" + directMemory + "M");
            }
        }
        LogUtil.writeLog("checkMem", "", "本次分配总共所需内存为" + needMem + "M");
        return needMem;
    }

    public static long getServerNeedMem(List<String> serverNames, String taskId){
        return LinuxOP.getServerNeedMem(serverNames,taskId,null);
    }

    /***
     * 计算这批机器的空闲内存(机器可用内存 - 已分配内存)
     */
    public static Long getMachineFreeMem(List<String> machineIds, String taskId, List<String> machineFreeInfo){
        // Sum over all machines of live available memory minus memory already assigned in this
        // task.
        long totalFreeMem = 0;
        for(String machineId : machineIds){
            // 机器信息
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            // 机器可用内存
            Long freeMem = getFreeMemByMachineId(machineId);
            // 已分配内存
            long usedMem = getUsedMem(machineId, taskId);
            // When needTotalMem is configured, assigned memory is ignored and each machine
            // contributes its full live free memory.
            String totalMem = PropUtil.getProperties(InstallConfigConstant.INSTALL_CONFIG_PATH, "needTotalMem");
            if(StringUtils.isNotBlank(totalMem)) {
                usedMem = 0L;
            }

            if(freeMem != null){
                // 机器空闲内存
                long canUse = freeMem - usedMem;
                // For example, 16384 MB free with 5120 MB assigned adds 11264 MB. A machine adds a
                // negative amount when its assignments exceed its free memory.
                totalFreeMem += canUse;
                LogUtil.writeLog("checkMem", "", "[" + machineInfoById.getIp() + "] 服务器实时剩余内存：" + freeMem + "M,已分配内存：" + usedMem + "M,剩余可用内存：" + canUse + "M");
                if(machineFreeInfo != null){
                    machineFreeInfo.add("[" + machineInfoById.getIp() + "]空闲内存为"+(freeMem/1024)+"G,已被分配内存"+(usedMem/1024)+"G");
                }
            }else{
                // If any machine's free memory cannot be read, the whole total is null, though
                // entries already added to machineFreeInfo stay.
                return null;
            }
        }
        return totalFreeMem;
    }

    public static Long getMachineFreeMem(List<String> machineIds, String taskId){
        return LinuxOP.getMachineFreeMem(machineIds,taskId,null);
    }

    /***
     * 端口同步 在当前端口基础上，所有机器同时存在可被使用的该端口
     * @param startPort 起始可用端口
     * @param ips 需要判断这些机器端口是否可用
     * @return 下一个使用的端口
     */
    public static int getSamePort(int startPort,List<String> ips){
        // Each round asks every IP for its first free port at or above startPort. The loop ends
        // once all of them answer the same port, or after 1000 rounds.
        Set<Integer> tmpPortSet = new HashSet<>();
        int count = 0;
        int limitCount = 1000;
        while(tmpPortSet.size() != 1 && count < limitCount){
            tmpPortSet = new HashSet<>();
            for(String ip : ips){
                int port = getAvailablePort(ip,startPort);
                tmpPortSet.add(port);
            }
            // With a start of 8000, where one host answers 8000 and another 8002, the next rounds
            // start at 8001 and then 8002, where both can answer 8002.
            startPort ++;
            count ++;
        }
        // If the round limit is reached while the ports still differ, whichever port the set
        // yields first is returned.
        return new ArrayList<>(tmpPortSet).get(0);
    }

    public static List<Integer> getAvailablePorts(int startPort,int count,String machineId){
        List<Integer> ports = new ArrayList<>();
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        // Each search resumes one above the port just found, and count is the number of ports
        // returned.
        for(int i = 0 ; i < count ; i++){
            int port = LinuxOP.getAvailablePort(ip, startPort);
            ports.add(port);
            startPort = port + 1;
        }
        return ports;
    }

    /***
     * 端口扫描
     * @param startPort 开始端口
     * @return 0 端口找不到 其他 对应可用端口
     */
    public static int getAvailablePort(String ip,int startPort){
        boolean pass = false;
        int countLimit = 2000;
        int count = 0;
        // Checks at most 2001 ports, from startPort to startPort + 2000, because count runs from 0
        // through 2000 inclusive.
        while(count <= countLimit){
            pass = CheckUtil.portCheck(ip,startPort);
            startPort ++;
            count ++;
            if(pass){
                break;
            }
        }
        // startPort has already moved past the passing port, hence the minus one: a pass at 8080
        // leaves startPort at 8081 and returns 8080. Zero means no port in the range passed
        // CheckUtil.portCheck.
        return pass ? (startPort - 1) : 0;
    }

    /***
     * 获取机器可用内存
     */
    public static Long getFreeMemByMachineId(String machineId){
        // The master monitor reads its own memory. Other machines are asked for FREE_MACHINE_MEM
        // and send a megabyte count in the data field, and a null response yields null.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        // 从本机获取内存
        if(isMaster){
            return getMachineFreeMem();
        }
        String ip = MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp();
        String response = HttpClient.doPostSecurityByIp("FREE_MACHINE_MEM", "e-monitor-robot-server", ip, new HashMap<>(), 600000, 5000);
        LogUtil.writeLog("checkMem", "", "[" + ip + "]获取内存,结果为" + response);
        if(response == null){
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(response);
        Long freeMachineMem = jsonObject.getLong("data");
        return freeMachineMem;
    }

    /**
     * 得到这台机器已分配的内存数
     *
     * @param taskId    线上微服务任务Id
     */
    public static long getUsedMem(String machineId, String taskId) {
        // Only rows for this machine and task count, and server types other than around_server and
        // E10_MICRO add nothing.
        List<Map<String, Object>> serverList = ServerMachineManager.getInstance().getByMidAndTid(machineId, taskId);
        long used = 0;
        // 列表为空，则直接返回0
        if (ObjectUtils.isEmpty(serverList)) {
            return used;
        }
        for (Map<String, Object> map : serverList) {
            String serverType = (String) map.get("server_type");
            String serverName = (String) map.get("server_name");
            // 代理服务使用量
            if ("around_server".equals(serverType)) {
                // Around servers use a fixed size from AroundServerEnum, and names it has no size
                // for add nothing.
                Long initMemory = AroundServerEnum.getInitMemory(serverName);
                if (initMemory != null) {
                    used += initMemory;
                }
            }
            // 微服务使用量
            if ("E10_MICRO".equals(serverType)) {
                Map<String, Object> micro = MicroServerManager.getInstance().queryMicroByServerName(serverName);
                Long initXmx = (Long) micro.get("init_xmx");
                if (initXmx != null) {
                    // Micro services add 3072 MB of direct memory to init_xmx, except weaver-im,
                    // which counts its init_xmx alone.
                    if(!"weaver-im".equals(serverName)){
                        initXmx += 3072L;
                    }
                    used += initXmx;
                } else {
                    LogUtil.writeLog("checkMem", "", "服务" + serverName + "获取内存为空");
                }
            }
        }
        return used;
    }
    

    public static Long getMachineFreeMem(){
        SystemInfo systemInfo = new SystemInfo();
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        // OSHI reports available bytes, and dividing by 1024 * 1024 gives whole megabytes, rounded
        // down.
        return memory.getAvailable()/(1024 * 1024);
    }

    /**
     * 根据进程pid杀进程
     * @return true代表成功
     */
    public static boolean kill(String pid){
        Runtime runtime = Runtime.getRuntime();
        InputStream inputStream;
        Process process = null;
        try {
            // Sends SIGKILL, which the target process cannot catch or ignore.
            process = runtime.exec("kill -9 " + pid);
            inputStream = process.getInputStream();
            BufferedReader br = null;
            br = new BufferedReader(new InputStreamReader(inputStream, "gb2312"));
            String line = null;
            // Only standard output is read. It is decoded as gb2312. Any output line means false,
            // and empty output means true only when kill exits with status 0.
            if ((line = br.readLine()) == null){
                return process.waitFor() == 0;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException, for example when the command cannot be started, returns false.
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // destroy also closes the process's streams.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
