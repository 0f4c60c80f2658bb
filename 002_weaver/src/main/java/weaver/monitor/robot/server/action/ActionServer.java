package weaver.monitor.robot.server.action;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.helper.OshiScanHelper;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.helper.HelperRobot;
import weaver.monitor.robot.core.util.FileUtil;
import weaver.monitor.robot.core.util.IPUtil;
import weaver.monitor.robot.core.util.ModifyConfigUtil;
import weaver.monitor.robot.core.util.PropUtil;
import weaver.monitor.robot.core.util.RuntimeUtil;
import weaver.monitor.robot.core.util.UtilFile;
import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.core.util.UtilString;
import weaver.monitor.robot.core.util.YamlUtil;
import weaver.monitor.robot.server.entity.EntityCpu;
import weaver.monitor.robot.server.entity.EntityDisk;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.robot.server.entity.EntityLoadAvg;
import weaver.monitor.robot.server.entity.EntityLoginUsers;
import weaver.monitor.robot.server.entity.EntityMemory;
import weaver.monitor.robot.server.entity.EntityNetInfo;
import weaver.monitor.robot.server.entity.EntityThreads;
import weaver.monitor.robot.server.entity.EntityUsePorts;
import weaver.monitor.robot.server.entity.ProcessCpuInfo;
import weaver.monitor.robot.server.entity.ProcessMemInfo;
import weaver.monitor.robot.server.util.OshiUtil;
import weaver.monitor.robot.server.util.SystemLogCollectUtil;
import weaver.monitor.robot.server.util.WMIProcessMonitor;

public class ActionServer {

    /**
     * 日志对象
     */
    private static Logger logger = LogManager.getLogger(ActionServer.class.getName());

    /**
     * 机器人助手，用于获取一下基本信息
     */
    private HelperRobot helperRobot = HelperRobot.getInstance();

    /**
     * shell工具类，用于执行一些shell操作
     */
    private UtilShell utilShell = UtilShell.getInstance();

    static Properties properties = new Properties();

    private ActionServer() {
        String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";
        File cpuPercentShell = new File(shellPath);
        if (cpuPercentShell.exists()) {
            return;
        }

        //脚本：linux CPU使用率，根据vmstat命令
        String cpuPercentShellCont = "vmstat 1 |head -n 4 |tail -n 1 |awk '{print $13}'";
        UtilShell.getInstance().buildShellFile(cpuPercentShellCont, shellPath);
    }

    /**
     * 向jvm添加lib库位置，用于jvm动态加载lib文件
     *
     * @param s 需要添加的lib路径
     * @throws Exception
     */
    private static void addLibraryDir(String s) throws Exception {
        String separator = ";";
        if (SystemUtils.IS_OS_LINUX) {
            separator = ":";
        }
        Field field = ClassLoader.class.getDeclaredField("usr_paths");
        field.setAccessible(true);
        String[] paths = (String[]) field.get(null);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < paths.length; i++) {
            if (s.equals(paths[i])) {
                continue;
            }
            sb.append(paths[i]).append(separator);
        }
        sb.append(s);
        System.setProperty("java.library.path", sb.toString());
        field = ClassLoader.class.getDeclaredField("sys_paths");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static EntityCpu entityCpu = new EntityCpu();
    private static WMIProcessMonitor wmiProcessMonitor = new WMIProcessMonitor();

    /**
     * 设置CPU信息
     */
    public void setCpu() {

        try {

            long currentTime = System.currentTimeMillis();

            entityCpu.setTime(currentTime / 1000);

            if (SystemUtils.IS_OS_WINDOWS) {
                entityCpu.setCpuUsage(new Double(OshiUtil.getCpuUsage(1000)).floatValue() / 100);
                if (UtilProperties.getInstance().get("cpuProcessInfo", "1").equals("1")) {
                    try {
                        WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopCpuProcessByWMI();
                        if (processInfo != null) {
                            entityCpu.setMaxUsePid(String.valueOf(processInfo.getPid()));
                            entityCpu.setMaxUseName(processInfo.getProcessName());
                            entityCpu.setMaxUseProcessPath(processInfo.getPath());
                            entityCpu.setMaxUseCpuUsage(processInfo.getCpuUsage() + "%");

                            //cpu占用率极高的时候要做检查.
                            SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                        } else {
                            entityCpu.setIsOA(0);
                        }
                    } catch (Exception exception) {
                        logger.error("获取CPU进程信息异常", exception);
                    }

                } else {
                    entityCpu.setIsOA(0);
                }

                //落地本地记录cpu信息
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
                    Date date = new Date(currentTime);
                    String infoTime = sdf.format(date);
                    StringBuilder sb = new StringBuilder();
                    sb.append(infoTime).append("\t");
                    sb.append((int) (entityCpu.getCpuUsage() * 100)).append("%").append("\t");
                    sb.append(entityCpu.getMaxUsePid()).append("\t");
                    sb.append(entityCpu.getMaxUseCpuUsage()).append("\t");
                    sb.append(entityCpu.getMaxUseName()).append("\t");
                    sb.append(entityCpu.getMaxUseServer()).append("\t");
                    sb.append(entityCpu.getMaxUseProcessPath()).append("\t");
                    sb.append(entityCpu.getIsOA()).append("\r\n");
                    String fileName = "cpu_" + sdfDay.format(date) + ".log";
                    wirteCPULog(sb, fileName);
                } catch (Exception e) {
                }


                String time = SIMPLE_DATE_FORMAT.format(Long.valueOf(entityCpu.getTime() * 1000));
                System.out.println("---CPU采集时间---" + time);

                SendMsgProcessor.getInstance().sendDataToServer("server", "CpuPacketHandler", entityCpu);
                return;
            }

            //cpu使用率
            String shellPath = helperRobot.getRobotRootPath() + "/shell/getCpuPercent.sh";

            File cpuPercentShell = new File(shellPath);
            if (!cpuPercentShell.exists()) {
                logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                return;
            }

            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);
            String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000L, "get cpu percent");
            if (UtilString.isEmpty(line)) {
                return;
            }
            entityCpu.setCpuUsage(UtilString.toFloat(line) / 100);
            if (SystemUtils.IS_OS_LINUX) {

                //占用Cpu 最大的进程的pid,pname,pusage

                shellPath = helperRobot.getRobotRootPath() + "/shell/maxCpuPid.sh";
                cpuPercentShell = new File(shellPath);
                if (!cpuPercentShell.exists()) {
                    logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                    return;
                }

                cmds = new ArrayList<String>();
                cmds.add("sh");
                cmds.add(shellPath);
                line = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000L, "get max cpu pid");

                if (UtilString.isEmpty(line)) {
                    return;
                }
                String[] strs = line.split("\\s+");
                int len = strs.length;
                if (len < 11) {
                    return;
                }
                entityCpu.setMaxUsePid(strs[1]);
                entityCpu.setMaxUseCpuUsage(strs[2] + "%");
                if (UtilProperties.getInstance().get("cpuProcessInfo", "1").equals("1")) {
                    try {
                        ProcessInfo processInfo = parseProcessInfoRobust(line);
                        entityCpu.setMaxUseName(processInfo.getProcessName());
                        entityCpu.setMaxUseProcessPath(processInfo.getFullPath());

                        //cpu占用率极高的时候要做检查.
                        SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                    } catch (Exception exception) {
                        logger.error("get cpu info result error , parse process info error : {} ", line, exception);

                    }
                } else {
                    entityCpu.setIsOA(0);
                }
            }

            //落地本地记录cpu信息
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date(currentTime);
            String infoTime = sdf.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(infoTime).append("\t");
            sb.append((int) (entityCpu.getCpuUsage() * 100)).append("%").append("\t");
            sb.append(entityCpu.getMaxUsePid()).append("\t");
            sb.append(entityCpu.getMaxUseCpuUsage()).append("\t");
            sb.append(entityCpu.getMaxUseName()).append("\t");
            sb.append(entityCpu.getMaxUseServer()).append("\t");
            sb.append(entityCpu.getMaxUseProcessPath()).append("\t");
            sb.append(entityCpu.getIsOA()).append("\r\n");
            String fileName = "cpu_" + sdfDay.format(date) + ".log";
            wirteCPULog(sb, fileName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String time = SIMPLE_DATE_FORMAT.format(Long.valueOf(entityCpu.getTime() * 1000));
        System.out.println("---CPU采集时间---" + time);

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "CpuPacketHandler", entityCpu);
    }

    public static ProcessInfo parseProcessInfoRobust(String psLine) {
        if (psLine == null || psLine.trim().isEmpty()) {
            return new ProcessInfo("", "", "");
        }

        String[] parts = psLine.trim().split("\\s+");

        // 从前往后遍历，找到第一个以'/'开头的部分作为可执行文件路径
        for (String part : parts) {
            if (part.startsWith("/")) {
                String fullPath = part;
                String processName = "";
                String processPath = "";

                int lastSlashIndex = fullPath.lastIndexOf('/');
                if (lastSlashIndex != -1) {
                    processName = fullPath.substring(lastSlashIndex + 1);
                    processPath = fullPath.substring(0, lastSlashIndex + 1);
                } else {
                    processName = fullPath;
                    processPath = "";
                }

                return new ProcessInfo(processName, processPath, fullPath);
            }
        }

        return new ProcessInfo("", "", "");
    }

    @Data
    @AllArgsConstructor
    static class ProcessInfo {
        private String processName;  // 进程名称 (如: abrtd)
        private String processPath;  // 进程路径 (如: /usr/sbin/)
        private String fullPath;     // 完整路径 (如: /usr/sbin/abrtd)
    }

    /**
     * CPU使用情况落地标准日志
     */
    private void wirteCPULog(StringBuilder line, String fileName) {
        //创建文件夹
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/cpu/";
        UtilFile.createDirs(dirPath);

        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("INFO_TIME\tTOTAL_CPU_USE\tMAX_USE_PID\tMAX_USE_CPU_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder(line);
        }
        writeFile(filePath, sb.toString(), true);
    }

    /**
     * 系统内存情况落地标准日志
     */
    private void wirteMemLog(StringBuilder line, String fileName) {
        //创建文件夹
        String dirPath = helperRobot.getRobotRootPath() + "/collect/monitor-robot-server/system_mem/";
        UtilFile.createDirs(dirPath);

        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
            sb = new StringBuilder("INFO_TIME\tTOTAL_MEM_USAGE\tMAX_USE_PID\tMAX_USE_MEM_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder(line);
        }
        writeFile(filePath, sb.toString(), true);
    }

    public Map<String, Object> getCpu() {
        return buildResult(1, "get cpu info success", entityCpu);
    }

    private static EntityMemory entityMemory = new EntityMemory();

    private static boolean memSigar = false;

    /**
     * 设置内存信息
     */
    public void setMem() {
        if (SystemUtils.IS_OS_WINDOWS) {
            memSigar = false;
            SystemInfo si = new SystemInfo();
            GlobalMemory memory = si.getHardware().getMemory();
            entityMemory.setTime(System.currentTimeMillis() / 1000);
            Long available = memory.getAvailable();
            Long availablemb = available / (1024 * 1024);
            Long total = memory.getTotal();
            Long totalmb = total / (1024 * 1024);
            BigDecimal divide = new BigDecimal(totalmb - availablemb).divide(new BigDecimal(totalmb), 2, RoundingMode.HALF_UP);
            entityMemory.setMemUsage(Double.parseDouble(divide.toString()));
            entityMemory.setSwapUsage(0d);

            if (UtilProperties.getInstance().get("memProcessInfo", "1").equals("1")) {
                try {
                    WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopMemProcessByWMI();
                    if (processInfo != null) {
                        entityMemory.setMaxPid(String.valueOf(processInfo.getPid()));
                        entityMemory.setMaxProcessName(processInfo.getProcessName());
                        entityMemory.setMaxProcessPath(processInfo.getPath());
                        double useMem = processInfo.getMem() * 100.0 / totalmb;
                        String formatted = String.format("%.2f", useMem) + "%";
                        entityMemory.setMaxUsage(formatted);

                        //内存占用率极高的时候要做检查.
                        SystemLogCollectUtil.addMemServerInfo(entityMemory);
                    } else {
                        entityMemory.setIsOA(0);
                    }
                } catch (Exception exception) {
                    logger.error("获取CPU进程信息异常", exception);
                }

            } else {
                entityMemory.setIsOA(0);
            }
        } else {
            File fileProcMemInfo = new File("/proc/meminfo");
            if (!fileProcMemInfo.exists()) {
                String msg = "get memory info failed: /proc/meminfo file not exists";
                logger.error(msg);
                memSigar = true;
                return;
            }
            Map<String, Object> map = new HashMap<>();
            InputStreamReader inputs = null;
            BufferedReader buffer = null;
            try {
                inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
                buffer = new BufferedReader(inputs);
                String line = "";
                while (true) {
                    line = buffer.readLine();
                    if (line == null) {
                        break;
                    }
                    int beginIndex = 0;
                    int endIndex = line.indexOf(":");
                    if (endIndex != -1) {
                        String key = line.substring(beginIndex, endIndex);
                        beginIndex = endIndex + 1;
                        endIndex = line.length();
                        String memory = line.substring(beginIndex, endIndex);
                        String value = memory.replace("kB", "").trim();
                        map.put(key, value);
                    }
                }
                long memTotal = Long.parseLong(map.get("MemTotal").toString());
                long memFree = Long.parseLong(map.get("MemFree").toString());
                long memused = memTotal - memFree;
                long buffers = Long.parseLong(map.get("Buffers").toString());
                long cached = Long.parseLong(map.get("Cached").toString());
                long sreclaimable = Long.parseLong(map.get("SReclaimable").toString());
                double memUsage = (double) (memused - buffers - cached - sreclaimable) / memTotal;
                long swapTotal = Long.parseLong(map.get("SwapTotal").toString());
                long swapFree = Long.parseLong(map.get("SwapFree").toString());
                double swapUsage = 0;
                if (swapTotal != 0) {
                    swapUsage = (double) (swapTotal - swapFree) / swapTotal;
                }
                logger.info("get memory info from /proc/meninfo file");
                logger.info("get memory info mem usage {}", memUsage);
                logger.info("get memory info swap usage {}", swapUsage);

                entityMemory.setMemUsage(memUsage);
                entityMemory.setSwapUsage(swapUsage);
                entityMemory.setTime(System.currentTimeMillis() / 1000);

                //获取使用内存占用高的pid,pname,pusage
                String shellPath = helperRobot.getRobotRootPath() + "/shell/maxMemPid.sh";
                File cpuPercentShell = new File(shellPath);
                if (!cpuPercentShell.exists()) {
                    logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                    return;
                }
                line = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("sh", shellPath), null, "", 3000L, "get max mem pid");
                if (UtilString.isEmpty(line)) {
                    return;
                }
                line = line.trim();
                String[] strs = line.split("\\s+");
                int len = strs.length;
                if (len < 5) {
                    return;
                }
                entityMemory.setMaxPid(strs[0]);

                SystemLogCollectUtil.ProcessInfo processInfo = SystemLogCollectUtil.parseProcessInfoRobust(line);
                entityMemory.setMaxProcessName(processInfo.getProcessName());
                entityMemory.setMaxProcessPath(processInfo.getFullPath());

                entityMemory.setMaxUsage(strs[2] + "%");

                //内存占用率极高的时候要做检查.
                SystemLogCollectUtil.addMemServerInfo(entityMemory);
            } catch (Exception e) {
                String msg = "get memory info from /proc/meninfo file error";
                logger.error(msg, e);
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                    if (inputs != null) {
                        inputs.close();
                    }
                } catch (Exception ne) {
                }
            }

        }

        //落地记录内存日志信息
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            String infoTime = sdf.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(infoTime).append("\t");
            sb.append((int) (entityMemory.getMemUsage() * 100)).append("%").append("\t");
            sb.append(entityMemory.getMaxPid()).append("\t");
            sb.append(entityMemory.getMaxUsage()).append("\t");
            sb.append(entityMemory.getMaxProcessName()).append("\t");
            sb.append(entityMemory.getMaxServer()).append("\t");
            sb.append(entityMemory.getMaxProcessPath()).append("\t");
            sb.append(entityMemory.getIsOA()).append("\r\n");
            String fileName = "system_mem_" + sdfDay.format(date) + ".log";
            wirteMemLog(sb, fileName);
        } catch (Exception e) {
        }

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "MemPacketHandler", entityMemory);
    }

    public Map<String, Object> getMem() {
        return buildResult(1, "get memory info success", entityMemory);
    }

    private static List<EntityIOInfo> entityIOInfos = new ArrayList<>();

    private static boolean ioSigar = false;

    /**
     * 磁盘IO情况
     */
    public void setIOInfo() {

        if (org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        String shellPath = helperRobot.getRobotRootPath() + "/shell/ioinfo.sh";
        File ioinfoShell = new File(shellPath);
        if (!ioinfoShell.exists()) {
            logger.error("setIOInfo result error , shellPath not exists : {} ", shellPath);
            ioSigar = true;
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);

        String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000L, "setIOInfo");

        if (UtilString.isEmpty(result) || result.contains("iostat")) {
            logger.error("setIOInfo error ,result is empty or no Permissions：" + result);
            ioSigar = true;
            return;
        }
        String[] lines = result.split("#monitor#");
        logger.debug("setIOInfo temps lines.length: {} ", lines.length);
        boolean start = false;
        entityIOInfos.clear();
        long currentTime = System.currentTimeMillis() / 1000;
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String line = lines[i];
            if (start && !StringUtils.isEmpty(line)) {
                String[] temps = line.split("\\s+");
                if (temps == null || temps.length != 6) {
                    continue;
                }
                EntityIOInfo entityIOInfo = new EntityIOInfo();
                entityIOInfo.setTime(currentTime);
                entityIOInfo.setDevice(temps[0]);
                entityIOInfo.setRead(UtilString.toDouble(temps[2]));
                entityIOInfo.setWrite(UtilString.toDouble(temps[3]));
                if (entityIOInfo.getRead() > 1000000 || entityIOInfo.getWrite() > 1000000) {
                    logger.info("dev:>1000000,read:{},write:{}", entityIOInfo.getRead(), entityIOInfo.getWrite());
                } else {
                    entityIOInfos.add(entityIOInfo);
                }
            } else if (line.startsWith("Device")) {
                start = true;
            }
        }

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "IoPacketHandler", entityIOInfos);
    }

    public Map<String, Object> getIOInfo() {
        return buildResult(1, "get io info success", entityIOInfos);
    }

    private static long maxCache = 0l;
    private static long curCache = 0l;

    private long getMaxFileHandler() {

        File fileProcMemInfo = new File("/proc/sys/fs/file-max");
        if (!fileProcMemInfo.exists()) {
            String msg = "get MaxFileHandler info failed: /proc/sys/fs/file-max";
            logger.warn(msg);
        }
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("get MaxFileHandler info {}", line);
            return UtilString.toLong(line.trim());
        } catch (Exception e) {
            String msg = "get MaxFileHandler info from /proc/meninfo file error";
            logger.error(msg, e);
            return 0l;
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception ne) {
            }
        }
    }

    private long getCurFileHandler() {

        String shellPath = helperRobot.getRobotRootPath() + "/shell/currentFileHandlers.sh";
        File currentFileHandlersShell = new File(shellPath);
        if (!currentFileHandlersShell.exists()) {
            logger.error("getCurFileHandler result error , shellPath not exists : {} ", shellPath);
            return 0l;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "", 10000L, "getCurFileHandler");
        return UtilString.toLong(result);
    }

    private static EntityLoginUsers entityLoginUsers = new EntityLoginUsers();

    public Map<String, Object> getLoginUsers() {
        return buildResult(1, "get login users info success", entityLoginUsers);
    }

    public void setLoginUsers() {
        String shellPath = helperRobot.getRobotRootPath() + "/shell/loginUsers.sh";
        File loginUsersShell = new File(shellPath);
        if (!loginUsersShell.exists()) {
            logger.error("setLoginUsers result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "", 3000L, "setLoginUsers");
        entityLoginUsers.setTime(System.currentTimeMillis() / 1000);
        entityLoginUsers.setLoginUsers(UtilString.toInt(result));

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "UserPacketHandler", entityLoginUsers);
    }

    private static EntityUsePorts entityUsePorts = new EntityUsePorts();

    public Map<String, Object> getUsePorts() {
        return buildResult(1, "get ports info success", entityUsePorts);
    }

    /**
     * 连接的端口数
     */
    public void setUsePorts() {

        String shellPath = helperRobot.getRobotRootPath() + "/shell/userPorts.sh";
        File userPortsShell = new File(shellPath);
        if (!userPortsShell.exists()) {
            logger.error("setUsePorts result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);

        String result = utilShell.doLinuxShell(cmds, null, "", 3000L, "setUsePorts");
        entityUsePorts.setTime(System.currentTimeMillis() / 1000);
        entityUsePorts.setUsePorts(UtilString.toInt(result));

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "PortsPacketHandler", entityUsePorts);
    }

    private static EntityThreads entityThreads = new EntityThreads();

    public Map<String, Object> getThreads() {
        return buildResult(1, "get thread total info success", entityThreads);
    }

    private static boolean threadSigar = false;


    public void setThreads() {
        if (SystemUtils.IS_OS_WINDOWS) {
            EntityThreads entityThreads = new EntityThreads();
            SystemInfo si = new SystemInfo();
            if (SystemUtils.IS_OS_WINDOWS) {
                OperatingSystem osw = si.getOperatingSystem();
                int processCount = osw.getProcessCount();
                entityThreads.setThreads(processCount);
                entityThreads.setTime(System.currentTimeMillis() / 1000);
                //发送到服务器
                SendMsgProcessor.getInstance().sendDataToServer("server", "ThreadsPacketHandler", entityThreads);
                return;
            }
        }
        String shellPath = helperRobot.getRobotRootPath() + "/shell/userThreads.sh";
        File userThreadsShell = new File(shellPath);
        if (!userThreadsShell.exists()) {
            logger.error("setThreads result error , shellPath not exists : {} ", shellPath);
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);

        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000L, "setThreads");
        entityThreads.setThreads(Integer.parseInt(result));
        entityThreads.setTime(System.currentTimeMillis() / 1000);

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "ThreadsPacketHandler", entityThreads);
    }

    private static List<EntityNetInfo> entityNetInfos = new ArrayList<>();

    private static boolean netSigar = false;

    public void setNetInfo() {

        if (SystemUtils.IS_OS_WINDOWS) {
            netSigar = false;
            return;
        }
        String shellPath = helperRobot.getRobotRootPath() + "/shell/netInfo.sh";
        File netInfoShell = new File(shellPath);
        if (!netInfoShell.exists()) {
            logger.error("setNetInfo result error , shellPath not exists : {} ", shellPath);
            netSigar = true;
            return;
        }
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = utilShell.doLinuxShell(cmds, null, "#monitor#", 4000L, "setNetInfo");
        if (UtilString.isEmpty(result)) {
            logger.error("setNetInfo error ,result is empty");
            netSigar = true;
            return;
        }

        String[] lines = result.split("#monitor#");
        logger.debug("setIOInfo temps lines.length: {} ", lines.length);
        long currentTime = System.currentTimeMillis() / 1000;
        boolean start = false;
        entityNetInfos.clear();
        int len = lines.length;
        for (int i = 0; i < len; i++) {
            String line = lines[i].trim();
            if (start) {
                String[] temps = line.split("\\s+");
                if (temps != null && temps.length == 9) {
                    logger.debug("temps: {} ", line);
                    String iface = temps[1];
                    double rxkB = UtilString.toDouble(temps[4]);
                    double txkB = UtilString.toDouble(temps[5]);
                    EntityNetInfo entityNetInfo = new EntityNetInfo();
                    entityNetInfo.setTime(currentTime);
                    entityNetInfo.setIfFace(iface);
                    entityNetInfo.setRxkB(rxkB);
                    entityNetInfo.setTxkB(txkB);
                    entityNetInfos.add(entityNetInfo);
                    logger.debug("temps: rxkB {} txkB {} ", rxkB, txkB);
                }


                if (temps != null && temps.length == 10) {
                    logger.debug("temps: {} ", line);
                    String iface = temps[1];
                    double rxkB = Double.parseDouble(temps[4]);
                    double txkB = Double.parseDouble(temps[5]);
                    EntityNetInfo entityNetInfo = new EntityNetInfo();
                    entityNetInfo.setTime(currentTime);
                    entityNetInfo.setIfFace(iface);
                    entityNetInfo.setRxkB(rxkB);
                    entityNetInfo.setTxkB(txkB);
                    entityNetInfos.add(entityNetInfo);
                    logger.debug("temps: rxkB {} txkB {} ", rxkB, txkB);
                }
            } else if (!UtilString.isEmpty(line) && (line.startsWith("Average") || line.startsWith("平均"))) {
                start = true;
            } else if (entityNetInfos.isEmpty()) {
                netSigar = true;
            }
        }

        //发送到服务器
        SendMsgProcessor.getInstance().sendDataToServer("server", "NETPacketHandler", entityNetInfos);
    }

    public Map<String, Object> getNetInfo() {
        return buildResult(1, "get net interface info success", entityNetInfos);
    }

    private static EntityLoadAvg entityLoadAvg = new EntityLoadAvg();

    /**
     * 设置loadavg
     */
    public void setLoadAvg() {
        File fileProcMemInfo = new File("/proc/loadavg");
        if (!fileProcMemInfo.exists()) {
            String msg = "get loadAvg info failed: /proc/loadavg file not exists";
            logger.error(msg);
            return;
        }

        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
            buffer = new BufferedReader(inputs);
            String line = buffer.readLine();
            logger.debug("setEntityLoadAvg /proc/loadavg {} ", line);
            if (UtilString.isEmpty(line)) {
                return;
            }

            String[] strs = line.split("\\s+");
            int len = strs.length;
            if (len != 5) {
                return;
            }
            entityLoadAvg.setCurrentTime(System.currentTimeMillis() / 1000);
            entityLoadAvg.setLoadAvg1(UtilString.toDouble(strs[0]));
            entityLoadAvg.setLoadAvg5(UtilString.toDouble(strs[1]));
            entityLoadAvg.setLoadAvg15(UtilString.toDouble(strs[2]));
            entityLoadAvg.setLastPid(UtilString.toInt(strs[4]));
            String[] tmps = strs[3].split("/");
            if (tmps.length == 2) {
                entityLoadAvg.setActive(UtilString.toInt(tmps[0]));
                entityLoadAvg.setTotal(UtilString.toInt(tmps[1]));
            }

        } catch (Exception e) {
            logger.error("setEntityLoadAvg error ", e);
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (inputs != null) {
                    inputs.close();
                }
            } catch (Exception ne) {
            }
        }
        SendMsgProcessor.getInstance().sendDataToServer("server", "LoadavgPacketHandler", entityLoadAvg);
        return;
    }

    /**
     * 获取磁盘空间:无需分割
     *
     * @return
     */
    public Map<String, Object> getDiskSpace() {

        logger.info("检测磁盘空间");

        List<EntityDisk> entityDisks = new ArrayList<>();
        Map<String, String> map = new HashMap<>(1);

        StringBuffer diskInfo = new StringBuffer();
        //参数使用，空间单位换算参数
        int b = 1024;
        int m = b * 1024;

        int total = 0;
        int free = 0;

        //获取所有磁盘根目录
        File[] roots = File.listRoots();


        for (File root : roots) {
            String devName = root.toPath().toString().split(":")[0];
            //获得磁盘空间总数大小
            total = Integer.parseInt(String.valueOf(root.getTotalSpace() / m));

            //获得磁盘可用空间
            free = Integer.parseInt(String.valueOf(root.getFreeSpace() / m));

            if (total != 0) {
                int used = total - free;

                diskInfo.append(devName + ":" + total + ":" + used + ":" + free);
                diskInfo.append("@");

                EntityDisk entityDisk = new EntityDisk();
                entityDisk.setUsed(used);
                entityDisk.setTotal(total);
                entityDisk.setUnused(free);
                entityDisk.setShellPath(devName);
                entityDisks.add(entityDisk);
            }
        }
        logger.info("DISKINFO:" + JSONObject.toJSONString(entityDisks));

        SendMsgProcessor.getInstance().sendDataToServer("server", "DiskSpacePacketHandler", entityDisks);
        return buildResult(1, "get diskSpace succeed", diskInfo.toString());
    }

    private void createShell(String path, String cont) {
        File shell = new File(path);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(shell));
            bw.write(cont);
            bw.flush();
            bw.close();
        } catch (IOException e) {
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public String getConfigValue(String configMatch, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit, String filePath, int fileType) {
        File configFileEntity = new File(filePath);

        if (fileType == 1) {
            return PropUtil.getProperties(filePath, configMatch);
        } else if (fileType == 2) {
            return (String) YamlUtil.getProperty(filePath, configMatch);
        } else if (fileType == 3) {
            return ModifyConfigUtil.getXmlConfigValue(filePath, configMatch);
        } else if (fileType == 4) {
            List<String> lines = FileUtil.getLineContend(configFileEntity, null);
            for (String line : lines) {
                String rs = matchingToString(line, configMatch);
                if (rs != null) {
                    return rs;
                }
            }
        }
        return null;
    }

    private Map<String, Object> toRs(String msg, Boolean status) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("msg", msg);
        rs.put("status", status);
        return rs;
    }

    public Map<String, Object> modifyConfig(String value, String configMatch, Map<String, String> configMatchReplace,
                                            Map<String, String> configMatchSplit, String filePath, int fileType, String configVerify) {
        File configFileEntity = new File(filePath);
        File configFileEntityBak = new File(RuntimeUtil.getAppPath() + File.separator + "configTmp" + File.separator + configFileEntity.getAbsolutePath().replace("/", "_").replace("\\", "_") + "." + System.currentTimeMillis());
        try {
            FileUtils.copyFile(configFileEntity, configFileEntityBak);
        } catch (IOException e) {
            logger.error("{} 备份失败", configFileEntity);
            e.printStackTrace();
            return toRs("修改配置失败,备份失败", false);
        }
        try {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(configVerify) && !matching(value, configVerify)) {
                logger.error("修改配置失败,数据验证错误");
                return toRs("修改配置失败,数据验证错误", false);
            }

            if (fileType == 1) {
                PropUtil.writeProperties(filePath, configMatch, value);
            } else if (fileType == 2) {
                YamlUtil.setProperty(filePath, configMatch, value);

            } else if (fileType == 3) {
                ModifyConfigUtil.setXmlConfigValue(filePath, configMatch, value);

            } else if (fileType == 4) {
                List<String> lines = FileUtil.getLineContend(configFileEntity, null);
                List<String> writeLines = new ArrayList<>();
                for (String line : lines) {
                    Matcher m = matchingToMatch(line, configMatch);
                    if (m != null) {
                        String matched = m.group();
                        String oldValue = m.group(1);
                        String replacement = matched.replace(oldValue, value);
                        String rsLine = line.replace(matched, replacement);
                        writeLines.add(rsLine);
                    } else {
                        writeLines.add(line);
                    }
                }
                FileUtil.writeToFile(filePath, writeLines);
            }
            FileUtil.power(configFileEntity);
            return toRs("", true);
        } catch (Exception e) {
            logger.error("{} 修改失败,还原", configFileEntity);
            e.printStackTrace();
            try {
                FileUtils.copyFile(configFileEntityBak, configFileEntity);
            } catch (Exception e1) {
                logger.error("{} 还原失败", configFileEntity);
                e1.printStackTrace();
                return toRs("修改配置失败,还原失败", false);
            }
            return toRs("修改配置失败,已还原", false);
        }
    }

    /**
     * 收集本机各服务 lib 目录下 e-monitor-api 包的信息
     *
     * @return
     */
    public String collectLocalData() {

        StringBuffer rs = new StringBuffer();

        DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance().getAllServerInfos();
        if (serverInfos == null) {
            return rs.toString();
        }

        for (ServerInfo serverInfo : serverInfos) {

            String filePath = serverInfo.getRootdir() + File.separator + "WEB-INF" + File.separator +
                    "lib" + File.separator;

            File libPath = new File(filePath);

            File[] jars;
            if (!libPath.exists() || !libPath.isDirectory()) {
                continue;
            }

            // 查找lib目录下的jar包
            jars = libPath.listFiles();
            if (jars == null) {
                continue;
            }
            for (File jarFile : jars) {
                if (jarFile.getName().contains("e-monitor-api")) {

                    rs.append(serverInfo.getMachineInfo().getIp())
                            .append(",")
                            .append(serverInfo.getServerDir())
                            .append(",")
                            .append(jarFile.getName())
                            .append(",")
                            .append(SIMPLE_DATE_FORMAT.format(Long.valueOf(jarFile.lastModified())))
                            .append(",")
                            .append(jarFile.length())
                            .append("\\n");
                }
            }

        }
        return rs.toString();
    }


    public boolean doClear(Long timeDiff, String fileName, String logPath, String serverName,String warringClear) {
        LocalDate timeDiffLocalDate = LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(timeDiff), DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        if("性能".equals(fileName)){
            //日志文件的删除
            String systemSettingFileName = helperRobot.getRobotRootPath() + File.separator + "conf" + File.separator + "systemSetting.properties";
            File file = new File(systemSettingFileName);
            if (file.exists()) {
                Properties properties = PropUtil.getProperties(new File(systemSettingFileName));
                String appLogPath = properties.getProperty("appLogPath");
                logPath = appLogPath + File.separator + "applog";
            }
            String memlog = logPath + "/mem/";
            File directory = new File(memlog);
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    Arrays.stream(files)
                            .filter(File::isFile)
                            .forEach(file1 -> {
                                String fileName1 = file1.getName();
                                String fileDate = fileName1.substring(4, 14);
                                LocalDate fileLocalDate = LocalDate.parse(fileDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                if (fileLocalDate.isBefore(timeDiffLocalDate)) {
                                    file1.delete();
                                    System.out.println("文件 " + fileName1 + " 已删除。");
                                }
                            });
                }
            }
            //日志文件的删除
             String thread = logPath + "/thread/";
             File threadFile = new File(thread);
            if (threadFile.exists() && threadFile.isDirectory()) {
                // 获取目录下的所有文件夹
                File[] folders = threadFile.listFiles(File::isDirectory);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (folders != null) {
                    for (File folder : folders) {
                        String folderName = folder.getName();
                        LocalDate folderDate = LocalDate.parse(folderName, formatter);
                        // 若文件夹日期在时间差日期之前，则删除
                        if (folderDate.isBefore(timeDiffLocalDate)) {
                            deleteFolder(folder);
                            System.out.println("文件夹 " + folderName + " 已删除。");
                        }
                    }
                }
            }
            return true;
        }

        boolean rs = false;

        try {

            if (logPath != null && logPath.endsWith("logs")) {
                // logPath 是以logs结尾

                File parentDir = new File(logPath).getParentFile();
                if (parentDir != null) {
                    File runtimeDir = new File(parentDir, "bin" + File.separator + "runtime");

                    if (runtimeDir.exists() && runtimeDir.isDirectory()) {
                        deleteFolder(runtimeDir);
                        logger.info("删除runtime目录及其内容: " + runtimeDir.getPath());
                    }

                    File runtimeDir2 = new File(parentDir,   File.separator + "runtime");
                    if (runtimeDir2.exists() && runtimeDir2.isDirectory()) {
                        deleteFolder(runtimeDir2);
                        logger.info("删除runtime目录及其内容: " + runtimeDir2.getPath());
                    }
                }
            }

            if (logPath.contains("gateway")) {
                String newLogPath = logPath + "/logs/";

                File logPathFile = new File(newLogPath);
                // 判断目录路径是否存在且为目录
                if (!logPathFile.isDirectory()) {
                    return true;
                }

                // 获取目录下的所有文件
                File[] logFiles = logPathFile.listFiles(pathname -> {
                    FileTime t = null;
                    try {
                        // 使用NIO API获取文件创建时间
                        t = Files.readAttributes(Paths.get(pathname.getAbsolutePath()),
                                BasicFileAttributes.class).creationTime();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    boolean timeCheck = false;
                    if (t != null) {
                        long fileTime = t.toMillis();
                        timeCheck = fileTime < timeDiff;
                    }

                    String lowPathName = pathname.getName().toLowerCase();
                    if (lowPathName.endsWith("gateway.log")) {
                        return true;
                    }

                    if (pathname.getAbsolutePath().endsWith("catalina.out")) {

                        File file = new File(pathname.getAbsolutePath());
                        if (file.exists() && file.isFile()) {
                            // 获取文件大小（字节为单位）
                            long fileSizeInBytes = file.length();

                            // 换算为KB、MB、GB
                            long fileSizeInKb = fileSizeInBytes / 1024;
                            long fileSizeInMb = fileSizeInKb / 1024;
                            long fileSizeInGb = fileSizeInMb / 1024;

                            // 判断文件大小是否大于1GB
                            if (fileSizeInGb >= 1) {
                                System.out.println(lowPathName + "文件大小大于1GB");
                                return true;

                            }
                        }
                    }


                    return timeCheck && (lowPathName.contains("log") || lowPathName.contains(".zip")
                            || lowPathName.contains(".gz") || lowPathName.contains("log.gz"));
                });

                // 判断目录路径是否存在且为目录
                if (logFiles == null) {
                    return true;
                }

                // 删除或清空文件内容
                for (File logFile : logFiles) {
                    if (!logFile.isDirectory()) {
                        if (logFile.getName().endsWith("log") || logFile.getName().endsWith("out")) {
                            try {
                                FileWriter writer = new FileWriter(logFile.getPath());
                                try {
                                    writer.write("");  // 清空文件内容
                                } catch (Throwable writeError) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeError) {
                                        writeError.addSuppressed(closeError);
                                    }

                                    throw writeError;
                                }

                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (IOException e) {
                                System.out.println("清空文件内容时出现错误：" + e.getMessage());
                            }
                        } else {
                            logFile.delete();
                        }
                    }
                }
                return true;
            }


            File logPathFile = new File(logPath);

            // 判断目录路径是否存在且为目录
            if (!logPathFile.isDirectory()) {
                return rs;
            }

            if (logPath.contains("kafka")) {

                for (File file : logPathFile.listFiles()) {
                    if (file.getName().contains("log")) {
                        if (file.isFile() && file.getName().endsWith("log")) {
                            try {
                                FileWriter writer = new FileWriter(file.getPath());
                                try {
                                    writer.write("");
                                    logger.info("清空kafka日志文件: " + file.getPath());
                                } catch (Throwable writeError) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeError) {
                                        writeError.addSuppressed(closeError);
                                    }

                                    throw writeError;
                                }

                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (IOException e) {
                                logger.info("清空kafka日志文件时出现错误：" + e.getMessage());
                            }
                        } else if (file.isDirectory() && file.getName().contains("log-sys-")) {
                            deleteFolder(file);
                        }
                    }
                }
            }

            // 获取目录下的所有文件
            File[] logFiles = logPathFile.listFiles(pathname -> {
                FileTime t = null;
                try {
                    // 使用NIO API获取文件创建时间
                    t = Files.readAttributes(Paths.get(pathname.getAbsolutePath()),
                            BasicFileAttributes.class).creationTime();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                boolean timeCheck = false;
                if (t != null) {
                    long fileTime = t.toMillis();
                    timeCheck = fileTime < timeDiff;
                }

                String lowPathName = pathname.getName().toLowerCase();

                if("1".equals(warringClear)){

                    String regex = "(\\d{4}-\\d{2}-\\d{2})";

                    // 编译正则表达式
                    Pattern pattern = Pattern.compile(regex);

                    // 创建匹配器
                    Matcher matcher = pattern.matcher(lowPathName);

                    // 判断是否找到匹配
                    if (matcher.find()) {
                        // 提取日期字符串
                        String extractedDateString = matcher.group();

                        LocalDate extractedDate = LocalDate.parse(extractedDateString);

                        // 获取当前日期
                        LocalDate currentDate = LocalDate.now();

                        // 判断提取的日期是否在当前日期之前或当天
                        if (extractedDate.isBefore(currentDate) || extractedDate.isEqual(currentDate)) {
                            System.out.println("之前的日期：" + extractedDateString);
                            return true;
                        }
                    }

                }

                if (lowPathName.endsWith("gateway.log")) {
                    return true;
                }

                if (lowPathName.endsWith("e-scheduler")) {
                    return true;
                }

                if (serverName.contains("运维平台") && lowPathName.endsWith("catalina.out")) {
                    return true;
                }

                if (pathname.getAbsolutePath().endsWith("catalina.out")) {

                    File file = new File(pathname.getAbsolutePath());
                    if (file.exists() && file.isFile()) {
                        // 获取文件大小（字节为单位）
                        long fileSizeInBytes = file.length();

                        // 换算为KB、MB、GB
                        long fileSizeInKb = fileSizeInBytes / 1024;
                        long fileSizeInMb = fileSizeInKb / 1024;
                        long fileSizeInGb = fileSizeInMb / 1024;

                        // 判断文件大小是否大于1GB
                        if (fileSizeInGb >= 1) {
                            System.out.println(lowPathName + "文件大小大于1GB");
                            return true;

                        }
                    }
                }
                if("1".equals(warringClear)){
                    return false;
                }
                return timeCheck && (lowPathName.contains("log") || lowPathName.contains(".zip")
                        || lowPathName.contains(".gz") || lowPathName.contains("log.gz"));
            });

            // 判断目录路径是否存在且为目录
            if (logFiles == null) {
                return rs;
            }

            // 删除或清空文件内容
            for (File logFile : logFiles) {
                if (!logFile.isDirectory()) {
                    String regex = "(\\d{4}-\\d{2}-\\d{2})";

                    // 编译正则表达式
                    Pattern pattern = Pattern.compile(regex);

                    // 创建匹配器
                    Matcher matcher = pattern.matcher(logFile.getName());

                    // 判断日志文件名中是否存在日期格式，如果存在则删除日志
                    if (matcher.find()) {
                        // 删除文件
                        logFile.delete();
                    } else {
                        if (logFile.getName().endsWith("log") || logFile.getName().endsWith("out")) {
                            try {
                                FileWriter writer = new FileWriter(logFile.getPath());
                                try {
                                    writer.write("");  // 清空文件内容
                                } catch (Throwable writeError) {
                                    try {
                                        writer.close();
                                    } catch (Throwable closeError) {
                                        writeError.addSuppressed(closeError);
                                    }

                                    throw writeError;
                                }

                                if (writer != null) {
                                    writer.close();
                                }
                            } catch (IOException e) {
                                System.out.println("清空文件内容时出现错误：" + e.getMessage());
                            }
                        } else {
                            logFile.delete();
                        }

                        rs = true;
                    }

                } else if (logFile.getName().equals("e-scheduler")) {
                    // 获取 e-scheduler 文件夹下的所有子文件夹
                    File[] subFolders = logFile.listFiles(File::isDirectory);


                    if (subFolders != null) {
                        // 定义日期格式
                        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                        for (File subFolder : subFolders) {
                            String folderName = subFolder.getName();
                            try {
                                // 解析子文件夹名称为日期
                                LocalDate folderDate = LocalDate.parse(folderName, dateFormatter);

                                // 若文件夹日期在时间差日期之前，则删除
                                if (folderDate.isBefore(timeDiffLocalDate)) {
                                    deleteFolder(subFolder);
                                    logger.info("删除 e-scheduler 内的日期文件夹: " + subFolder.getPath());
                                    rs = true;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    // 删除指定目录及其子目录下的所有文件（保留目录本身）
    private static void clearFilesInDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.delete()) {
                        logger.info("删除文件: " + file.getPath());
                    } else {
                        logger.error("删除文件失败: " + file.getPath());
                    }
                } else if (file.isDirectory()) {
                    // 递归清理子目录
                    clearFilesInDirectory(file);
                }
            }
        }
    }

    /**
     * 递归方法：删除文件夹及其内容
     *
     * @param folder 要删除的文件夹
     */
    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * 获取对应磁盘容量
     *
     * @param path
     * @return
     */
    public String getDiskCapacity(String path) {

        try {

            File[] roots = File.listRoots();

            File file = null;
            for (File root : roots) {

                logger.info(root.getAbsolutePath());

                if (path.toLowerCase().contains(root.getAbsolutePath().toLowerCase())) {
                    file = root;
                    break;
                }
            }

            Long totalSpace = file.getTotalSpace();
            Long freeSpace = file.getFreeSpace();

            Double total = totalSpace.doubleValue() / 1024 / 1024 / 1024;
            Double free = freeSpace.doubleValue() / 1024 / 1024 / 1024;
            String format = String.format("%.2f", ((total - free) / total) * 100) + "%";

            return format;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ProcessMemInfo> getProcessMemTop10() {
        OperatingSystem operatingSystem = OshiScanHelper.getRealOperatingSystem();
        return operatingSystem.getProcesses().stream()
                .sorted(Comparator.comparingLong(OSProcess::getResidentSetSize).reversed())
                .limit(10)
                .map(ProcessMemInfo::build)
                .collect(Collectors.toList());
    }

    public List<ProcessCpuInfo> getProcessCpuTop10() {
        SystemInfo systemInfo = new SystemInfo();
        List<OSProcess> procs = systemInfo.getOperatingSystem()
                .getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 10);
        double cpuNum = systemInfo.getHardware().getProcessor().getLogicalProcessorCount();
        return procs.stream()
                .map(p -> ProcessCpuInfo.builder()
                        .pid(p.getProcessID())
                        .processName(p.getName().substring(0, Math.min(20, p.getName().length())))
                        .cpuPercent(100d * (p.getKernelTime() + p.getUserTime()) / p.getUpTime() / cpuNum)
                        .memUsage(FormatUtil.formatBytes(p.getResidentSetSize()))
                        .build()
                )
                .collect(Collectors.toList());
    }


    /**
     * 匹配目标字符串
     *
     * @param toBeMatched
     * @param verifyRegular
     * @return
     */
    private boolean matching(String toBeMatched, String verifyRegular) {
        if (org.apache.commons.lang3.StringUtils.isBlank(verifyRegular)) {
            return true;
        }
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        return m.matches();
    }

    /**
     * 按规则匹配，并且返回规则内的数据
     *
     * @param toBeMatched
     * @param verifyRegular
     * @return
     */
    private String matchingToString(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return null;
        }
        return m.group(1);
    }

    /**
     * 按规则匹配，并且返回匹配器
     *
     * @param toBeMatched
     * @param verifyRegular
     * @return
     */
    private Matcher matchingToMatch(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);

        if (!m.find()) {
            return null;
        }
        return m;
    }

    public Map<String, Object> getLoadAvg() {
        return buildResult(1, "get load avg info success", entityLoadAvg);
    }

    /**
     * 直接写文件
     *
     * @param filePath 文件路径
     * @param content  输出内容
     * @param isAppend 是否追加（当前始终追加到文件末尾）
     */
    public void writeFile(String filePath, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(new File(filePath), isAppend);
            osw = new OutputStreamWriter(fos, "UTF-8");
            osw.write(content);
            osw.flush();
        } catch (Exception e) {
            logger.error("write file : {} content : {} error ", filePath, content);
            logger.error("write file error :", e);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 构造Map格式的结果
     *
     * @param status 状态，1-处理成功，0-失败
     * @param msg    消息内容
     * @param data   数据
     * @return
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", 1);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    public static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";

    public static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);


    public static ActionServer getInstance() {
        return ActionServerHolder.instance;
    }

    public void nettyMarkOff() {
        UtilProperties.getInstance().setProperty("nettyMarkOff_" + IPUtil.getInnerIp(), "1");
        UtilProperties.saveProp();
    }

    private static class ActionServerHolder {
        private static ActionServer instance = new ActionServer();
    }

    public Map<String, Object> getTime() {
        return buildResult(1, "get server time", System.currentTimeMillis());
    }


}
