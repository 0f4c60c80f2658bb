/*
 * Samples CPU usage on a schedule, writes it through HostMetricsDbService and keeps a daily
 * tab-separated log. process() first tries once per JVM to create the CPU_INFO table and refreshes
 * local system info. For new container deployments it runs shell commands inside each enabled pod
 * and scales that pod's CPU percent by its CPU limit. It then samples the local host through
 * setCpu(), which either uses OSHI and WMI on Windows or runs shell scripts under the web app's
 * cmd directory. setCpu() appends each sample to data/cpu/cpu_yyyyMMdd.log, and process() inserts
 * it with the local intranet IP.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.common.system.SystemInfoService;
import weaver.monitor.rule.common.util.OshiUtil;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityCpu;
import weaver.monitor.rule.warning.serverLocalCollectRule.util.SystemLogCollectUtil;
import weaver.monitor.rule.warning.serverLocalCollectRule.util.WMIProcessMonitor;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class CpuCollectLocalRule extends CronScheduledExecutableTemplate {
    /**
     * Fetched from the Spring context when each instance is built, so the context must be ready
     * before this rule is created.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static final DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
    public static final DecimalFormat decimalFormat = new DecimalFormat("##.#");
    /**
     * Column separator for the daily CPU log; it matches the tabs in the header that wirteCPULog
     * writes.
     */
    public static final String split = "\t";
    /**
     * Static, so the table-creation attempt is shared by every instance in the JVM rather than
     * made per instance.
     */
    private static boolean inited = false;
    private static WMIProcessMonitor wmiProcessMonitor =  new WMIProcessMonitor();
    private void init(){
        try {
            if (inited) {
                return;
            }
            // Any failure here, such as the table already existing, is swallowed, and inited is
            // still set below, so the statement is tried at most once per JVM.
            jdbcTemplate.execute("CREATE TABLE CPU_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, TOTAL_CPU FLOAT, PID INT, P_CPU FLOAT,P_NAME VARCHAR(1000) ,IP VARCHAR(50))");
        } catch (Throwable ignored) {
        }
        inited = true;
    }

    @Override
    public void process() {
        try {
            init();

            SystemInfoService systemInfoService = new SystemInfoService();
            // Local system info is refreshed before any CPU sample is taken on each run.
            systemInfoService.updateLocalSystemInfo();

            // The per-pod loop runs only in this deploy mode; the local-host sample below runs in
            // every mode.
            if(ContainerUtil.isNewContainerDeploy()){
                List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                for (MachineInfo machineInfo : machineInfos) {
                    logger.info("CpuCollectLocalRule machineInfo返回:{}", machineInfo.getMachineName());
                    try{
                        EntityCpu entityCpu = new EntityCpu();
                        long currentTime = System.currentTimeMillis();
                        entityCpu.setTime(currentTime / 1000L);
                        String pid = K8s.K8S_COMMON_TOOLS.doCommandInPod("pgrep -f java", machineInfo.getMachineName(), 10000L);
                        if (pid != null) {
                            // pgrep may print several PIDs, one per line, so only the first
                            // whitespace-separated token is kept.
                            pid = pid.trim().split("\\s+")[0];
                        }
                        logger.info("CpuCollectLocalRule pid返回:{}", pid);
                        String cpuNumber = "";
                        // top in batch mode prints one snapshot, and awk keeps the ninth column of
                        // the row whose first column equals the PID, which in top's default layout
                        // is %CPU.
                        String line = K8s.K8S_COMMON_TOOLS.doCommandInPod("top -b -n 1 -p " + pid + " | awk -v pid=" + pid + " '$1==pid {print $9}'", machineInfo.getMachineName(), 10000L);
                        if (line != null) {
                            line = line.trim();
                        }

                        logger.info("CpuCollectLocalRule line返回:{}", line);

                        try{
                            weaver.monitor.util.UtilShell.getInstance();
                            // Reads the pod's CPU limit from its spec; any failure leaves
                            // cpuNumber as the empty string, which falls through to the nproc
                            // lookup below.
                            cpuNumber = weaver.monitor.util.UtilShell.doLinuxShellByJava("kubectl get pod "+machineInfo.getMachineName()+" -o=jsonpath='{.spec.containers[*].resources.limits.cpu}' -n "+ BaseTools.getNamespace(), 0L, null, null);
                        }catch (Exception e){

                        }
                        logger.info("CpuCollectLocalRule cpuNumber返回:{}", cpuNumber);

                        // A pod that gives no top value is skipped, and no row is inserted for it.
                        if (StringUtils.isEmpty(line)) continue;
                        try {
                            float cpuPercent = Float.parseFloat(line);
                            String cpuLimit = cpuNumber == null ? "" : cpuNumber.trim();
                            if (cpuLimit.isEmpty()) {
                                // No limit set: the pod may use every CPU it sees.
                                cpuLimit = K8s.K8S_COMMON_TOOLS.doCommandInPod("nproc", machineInfo.getMachineName(), 10000L).trim();
                            }
                            // A value ending in "m" is in millicores. For example, "500m" gives
                            // 0.5 CPUs, and a top reading of 40 then gives 40 / (0.5 * 100) = 0.8.
                            // A plain "2" gives 2.0, so 150 becomes 0.75.
                            float totalCpu = cpuLimit.endsWith("m") ? Float.parseFloat(cpuLimit.substring(0, cpuLimit.length() - 1)) / 1000f : Float.parseFloat(cpuLimit);
                            // Guards against dividing by zero when the limit parses to 0.
                            if (totalCpu > 0) {
                                entityCpu.setCpuUsage(cpuPercent / (totalCpu * 100));
                            } else {
                                entityCpu.setCpuUsage(0f);
                            }
                        } catch (NumberFormatException e) {
                            // A parse failure still leaves the pod in the run, but its usage is
                            // stored as 0.
                            logger.warn("解析CPU数值失败: line={}, cpuNumber={}", line, cpuNumber);
                            entityCpu.setCpuUsage(0f);
                        }
                        // The PID is parsed with Integer.parseInt a few lines below, so this value
                        // must stay numeric.
                        entityCpu.setMaxUsePid("777");
                        if (entityCpu != null) {
                            logger.info("cpu信息:{}", entityCpu);
                            DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                            String ip = machineInfo.getIp();
                            // The time was stored in whole seconds, so it is multiplied back to
                            // milliseconds for formatting, and the sub-second part is lost.
                            String time = SIMPLE_DATE_FORMAT.format(entityCpu.getTime() * 1000);
                            float cpuUsage = entityCpu.getCpuUsage();
                            int mxPid = Integer.parseInt(entityCpu.getMaxUsePid());
                            String maxUseName = entityCpu.getMaxUseName();
                            HostMetricsDbService.insertCpu(time,cpuUsage,mxPid,maxUseName,ip);
                        }
                    }catch (Exception e){
                        // An error in one pod is caught per iteration, so the remaining pods are
                        // still sampled.
                        e.printStackTrace();
                    }
                }
            }


            // setCpu() returns null when a non-Windows script is missing or gives no usable
            // output, and then nothing is inserted.
            EntityCpu entityCpu =  setCpu();
            if (entityCpu != null) {
                logger.info("cpu信息:{}", entityCpu);

                DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                // The local sample is tagged with the intranet IP from cluster config, unlike the
                // per-pod rows, which use each machine's own IP.
                String ip =  AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                String time = SIMPLE_DATE_FORMAT.format(entityCpu.getTime() * 1000);
                float cpuUsage =  entityCpu.getCpuUsage();
                // When the PID is absent or not a number, 0 is stored in its place.
                int mxPid = 0;
                try{
                    mxPid = Integer.parseInt(entityCpu.getMaxUsePid());
                }catch (Exception e) {

                }
                String maxUseName =  entityCpu.getMaxUseName();
                HostMetricsDbService.insertCpu(time,cpuUsage,mxPid,maxUseName,ip);
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("cpu信息统计异常",  e.getMessage());
        }

    }

    /**
     * Builds one local sample with usage as a fraction from 0 to 1 and details of the top process,
     * appends it to the daily log, and returns it. On non-Windows hosts it returns null before
     * logging anything if a script is missing, prints nothing, or the top-process line has fewer
     * than 11 fields.
     */
    private EntityCpu setCpu() {
        EntityCpu entityCpu = new EntityCpu();
        long currentTime = System.currentTimeMillis();
        entityCpu.setTime(currentTime / 1000);
        
        // 判断操作系统类型
        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows系统使用OSHI获取CPU使用率，设置采样间隔为1秒
            entityCpu.setCpuUsage(new Double(OshiUtil.getCpuUsage(1000L)).floatValue() / 100);
            
            // Windows系统通过WMI获取占用CPU最高的进程
            if (SystemSetting.getProperty("cpuProcessInfo", "1").equals("1")) {
                try {
                    // When WMI finds no process, the entity is marked with IsOA 0 and its process
                    // fields are left unset.
                    WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopCpuProcessByWMI();
                    if (processInfo != null) {
                        entityCpu.setMaxUsePid(String.valueOf(processInfo.getPid()));
                        entityCpu.setMaxUseName(processInfo.getProcessName());
                        entityCpu.setMaxUseProcessPath(processInfo.getPath());
                        entityCpu.setMaxUseCpuUsage(processInfo.getCpuUsage() + "%");
                        SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                    }else {
                        entityCpu.setIsOA(0);
                    }
                } catch (Exception e) {
                    logger.error("获取CPU进程信息异常", e);
                }
            }else  {
                entityCpu.setIsOA(0);
            }
            
        } else {
            // 非Windows系统使用shell脚本方式
            String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath() , File.separator , "cmd" , File.separator , "getCpuPercent.sh");
            // The script lives at <webapp root>/cmd/getCpuPercent.sh.
            if (!new File(shellPath).exists()) {
                logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                return null;
            }
            List<String> cmds = new ArrayList();
            cmds.add("sh");
            cmds.add(shellPath);
            // Runs the script with a 3000 timeout argument. Its output must be a bare percentage,
            // and a non-numeric value throws NumberFormatException up to process().
            String line = UtilShell.getInstance().doLinuxShell(cmds, null, "", (long) 3000, "get cpu percent");
            if (StringUtils.isEmpty(line)) return null;

            // The script reports a percentage, so for example "37.5" is stored as 0.375.
            entityCpu.setCpuUsage(Float.parseFloat(line) / 100);

            shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath() , File.separator , "cmd" , File.separator , "maxCpuPid.sh");
            if (!new File(shellPath).exists()) {
                logger.error("get cpu info result error , shellPath not exists : {} ", shellPath);
                return null;
            }
            // The same command list is reused for the second script.
            cmds.clear();
            cmds.add("sh");
            cmds.add(shellPath);
            line = UtilShell.getInstance().doLinuxShell(cmds, null, "", (long) 3000, "get max cpu pid");
            if (StringUtils.isEmpty(line)) return null;

            // The line is split on whitespace like a ps row; field 1 is read as the PID and field
            // 2 as its CPU percent, and fewer than 11 fields means the line is rejected.
            String[] strs = line.split("\\s+");
            int len = strs.length;
            if (len < 11) {
                return null;
            }
            entityCpu.setMaxUsePid(strs[1]);
            entityCpu.setMaxUseCpuUsage(strs[2] +"%");
            // The cpuProcessInfo setting defaults to "1"; any other value skips the name and path
            // lookup.
            if (SystemSetting.getProperty("cpuProcessInfo", "1").equals("1")) {
                try {
                    // If parsing the name and path fails, the error is logged and the entity is
                    // still logged and returned with its PID and CPU percent.
                    SystemLogCollectUtil.ProcessInfo processInfo = SystemLogCollectUtil.parseProcessInfoRobust(line);
                    entityCpu.setMaxUseName(processInfo.getProcessName());
                    entityCpu.setMaxUseProcessPath(processInfo.getFullPath());
                    SystemLogCollectUtil.addCpuServerInfo(entityCpu);
                } catch (Exception e) {
                    logger.error("get cpu info result error , parse process info error : {} ", line, e);
                }
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date(currentTime);
        String infoTime = sdf.format(date);
        StringBuilder sb = new StringBuilder();
        sb.append(infoTime).append(split);
        // Converts the fraction back to a whole percent by truncation, so 0.375 is written as 37%.
        sb.append((int)(entityCpu.getCpuUsage() * 100)).append("%").append(split);
        sb.append(entityCpu.getMaxUsePid()).append(split);
        sb.append(entityCpu.getMaxUseCpuUsage()).append(split);
        sb.append(entityCpu.getMaxUseName()).append(split);
        sb.append(entityCpu.getMaxUseServer()).append(split);
        sb.append(entityCpu.getMaxUseProcessPath()).append(split);
        sb.append(entityCpu.getIsOA()).append("\r\n");

        // One file per calendar day, so a new file, and with it a new header, starts each day.
        String fileName = "cpu_" + sdfDay.format(date) + ".log";
        wirteCPULog(sb, fileName);
        return entityCpu;
    }


    private int[] toInts(String str, int i0, int i1, int i2) {
        String[] strs = null;
        if (str != null) {
            strs = str.split("@");
        }
        if (strs == null || strs.length != 3) {
            return new int[] {i0, i1, i2};
        }
        return new int[] {toInt(strs[0], i0), toInt(strs[1], i1), toInt(strs[2], i2)};
    }

    private int toInt(String str, int i) {
        int value = i;
        try {
            value = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return value;
    }

    private void wirteCPULog(StringBuilder line, String fileName) {
        // The log directory is <webapp root>/data/cpu/, and it is created with any missing parents
        // on first use.
        String dirPath = String.format("%s%s%s%s%s%s", RuntimeUtil.getWebAppRootPath() , File.separator, "data", File.separator ,"cpu" , File.separator);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = dirPath + fileName;
        File file = new File(filePath);
        StringBuilder sb = null;
        // The header row is written only when the file is newly created, so later samples of the
        // same day are appended without it.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog "  + filePath + " error " , e);
                // If the file cannot be created, the sample is dropped and only the error is
                // logged.
                return;
            }
            sb = new StringBuilder("INFO_TIME\tTOTAL_CPU_USE\tMAX_USE_PID\tMAX_USE_CPU_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
            sb.append(line);
        } else {
            sb = new StringBuilder(line);
        }
        writeFile(filePath, sb.toString(), true);
    }

    private Map<String, String>  buildKeyMap(String keymapStr){
        String[] keyValues = keymapStr.split(",");
        if (keyValues == null || keyValues.length == 0) {
            return null;
        }
        Map<String, String> keyMap = new HashMap<String, String>();
        for (String keyValue : keyValues) {
            String[] tmps = keyValue.split(":");
            if (tmps == null || tmps.length != 2 ) {
                continue;
            }
            keyMap.put(tmps[0], tmps[1]);
        }
        return keyMap;
    }

    /**
     * Opens the file in append mode, writes the content as UTF-8 and flushes it. Write errors are
     * logged with the path and content and are not rethrown, and errors while closing are ignored.
     */
    private void writeFile(String filePath, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(new File(filePath), true);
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


}
