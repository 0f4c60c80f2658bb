/*
 * Periodically measures memory usage and stores it through HostMetricsDbService. In a container
 * deployment, process runs kubectl to read each pod's current memory and its memory limit,
 * converts both to bytes with parseK8sMemoryToBytes, and inserts one usage row per enabled machine
 * whose machine name matches a pod name. Otherwise setMem measures the local host, reading
 * /proc/meminfo plus a top-process shell script on non-Windows, or OSHI plus WMI on Windows. It
 * also appends a tab-separated line to a daily log file, and process inserts that usage under the
 * local intranet IP. A static block tries once per class load to create the MEM_INFO table.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import cn.hutool.core.collection.CollectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.k8s.BaseTools;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.rule.warning.serverLocalCollectRule.entity.EntityMemory;
import weaver.monitor.rule.warning.serverLocalCollectRule.util.SystemLogCollectUtil;
import weaver.monitor.rule.warning.serverLocalCollectRule.util.WMIProcessMonitor;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class MemCollectLocalRule extends CronScheduledExecutableTemplate{

	private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
	/**
	 * Static, so one WMI monitor is shared by every instance; it is used only on the Windows
	 * branch of setMem.
	 */
	private static WMIProcessMonitor wmiProcessMonitor = new WMIProcessMonitor();
	
	static {
		// Runs when the class loads; catching Throwable means a failed CREATE TABLE, for example
		// when the table already exists, cannot break class initialisation.
		try {
			SpringContextUtil.getBean(JdbcTemplate.class).execute("CREATE TABLE MEM_INFO ("
					+ "ID INTEGER PRIMARY KEY AUTO_INCREMENT,"
					+ " INFO_TIME DATETIME,"
					+ " MEMUSAGE FLOAT,"
					+ " SWAPUSAGE FLOAT,"
					+ "IP VARCHAR(50))");
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Chooses the pod-based path or the local-host path on each scheduled run; both end by writing
	 * rows through HostMetricsDbService.insertMem.
	 */
	public void process() {
	    if (ContainerUtil.isNewContainerDeploy()) {
            Map<String, String> nameToMemory = new HashMap<>();
            Map<String, Double> podMemUsage = new HashMap<>();

            // kubectl top pod prints NAME, CPU and MEMORY columns, so parts[2] below is the memory
            // value, such as "512Mi".
            String mem = weaver.monitor.util.UtilShell.getInstance().doLinuxShellAddNByJava("kubectl top pod -n " + BaseTools.getNamespace(), 0, null, null);
            try {
                if (mem != null) {
                    String[] lines = mem.split("\\r?\\n");
                    for (String line : lines) {
                        if (line == null) continue;
                        line = line.trim();
                        if (line.length() == 0) continue;
                        // Skips the header row; lines with fewer than three columns are also
                        // ignored below.
                        if (line.startsWith("NAME")) continue;
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 3) {
                            String name = parts[0];
                            String memory = parts[2];
                            nameToMemory.put(name, memory);
                        }
                    }

                    if (!nameToMemory.isEmpty()) {
                        logger.info("kubectl top pod memory map: {}", JsonUtil.toJson(nameToMemory));
                    }
                }
            } catch (Exception ignore) {
            }

            try {
                for (Map.Entry<String, String> entry : nameToMemory.entrySet()) {
                    String podName = entry.getKey();
                    String usedStr = entry.getValue();

                    // The jsonpath uses containers[*], so a multi-container pod can return several
                    // space-separated limits; parseK8sMemoryToBytes keeps only the first.
                    String limitMem = weaver.monitor.util.UtilShell.getInstance().doLinuxShellByJava("kubectl get pod " + podName + " -o=jsonpath='{.spec.containers[*].resources.limits.memory}' -n " + BaseTools.getNamespace(), 0, null, null);
                    if (limitMem != null) {
                        limitMem = limitMem.trim();
                    }

                    long usedBytes = parseK8sMemoryToBytes(usedStr);
                    long limitBytes = parseK8sMemoryToBytes(limitMem);

                    // A pod with no limit, or an unparsable one, keeps a usage of 0 instead of
                    // dividing by zero.
                    double usage = 0d;
                    if (limitBytes > 0) {
                        usage = usedBytes / (double) limitBytes;
                    }

                    // Rounds the ratio to two places, e.g. 805306368 used over a 2147483648 limit
                    // is 0.375, which becomes 0.38.
                    usage = new BigDecimal(usage)
                            .setScale(2, RoundingMode.HALF_UP)
                            .doubleValue();

                    podMemUsage.put(podName, usage);
                }
                if (!podMemUsage.isEmpty()) {
                    logger.info("pod memory usage percent: {}", JsonUtil.toJson(podMemUsage));
                }
            } catch (Exception ignore) {
            }

            // Pods are matched to machines by exact machine name; a machine with no matching pod
            // is recorded as "0.00".
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                EntityMemory entityMemory = new EntityMemory();
                DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                String time = SIMPLE_DATE_FORMAT.format(System.currentTimeMillis());
                // The EntityMemory here is freshly built and never filled, so the swap value is
                // whatever that class holds by default, not a measurement.
                double swapUsage = entityMemory.getSwapUsage();
                
                Double podUsage = podMemUsage.get(machineInfo.getMachineName());
                // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale
                // is.
                String usageStr = podUsage == null ? "0.00" : String.format(Locale.ROOT, "%.2f", podUsage);

                HostMetricsDbService.insertMem(time, usageStr, "" + swapUsage, machineInfo.getIp());
            }
        } else {
	        EntityMemory entityMemory = setMem();
	        if (entityMemory != null) {
	            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
	            DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	            // setMem stores the time in seconds, so it is multiplied back to milliseconds
	            // before formatting.
	            String time = SIMPLE_DATE_FORMAT.format(entityMemory.getTime() * 1000L);
	            double memUsage = entityMemory.getMemUsage();
	            double swapUsage = entityMemory.getSwapUsage();
	            // memUsage is a fraction between 0 and 1, not a percentage; nothing is inserted
	            // when setMem returns null.
	            HostMetricsDbService.insertMem(time, "" + memUsage, "" + swapUsage, ip);
	            
	        }
	    }
	}
	
	/**
     * 获取当前内存使用信息(使用率)
     */
    public EntityMemory setMem() {
        // Filled by one of the two OS branches, then written to the daily log; any early return of
        // null skips both the log line and the database row.
        EntityMemory entityMemory = new EntityMemory();
        if (!SystemUtils.IS_OS_WINDOWS) {
            /*获取memUsage*/
            File fileProcMemInfo = new File("/proc/meminfo");
            if (!fileProcMemInfo.exists()) {
                String msg = "get memory info failed: /proc/meminfo file not exists";
                logger.error(msg);
                return null;
            }
            Map<String, Object> map = new HashMap<String, Object>();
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
                    // Each /proc/meminfo line looks like "MemFree:   123456 kB"; the key is the
                    // text before the first colon and the value is the rest with "kB" removed, so
                    // all figures are in kB.
                    int endIndex = line.indexOf(":");
                    if (endIndex != -1) {
                        String key = line.substring(beginIndex, endIndex);
                        beginIndex = endIndex + 1;
                        endIndex = line.length();
                        String rawValue = line.substring(beginIndex, endIndex);
                        String value = rawValue.replace("kB", "").trim();
                        map.put(key, value);
                    }
                }
                //计算内存使用百分比
                long memTotal = Long.parseLong(map.get("MemTotal").toString());
                // A missing key makes map.get return null and toString throw, which the catch
                // below turns into a null result.
                long memFree = Long.parseLong(map.get("MemFree").toString());
                //去掉2个占用很大的缓存（Buffers， 属于比较老的内核实现、 Cached， 属于内核缓存），SReclaimable(属于slab的一部分，可回收)
                long memused = memTotal - memFree;
                long buffers = Long.parseLong(map.get("Buffers").toString());
                long cached = Long.parseLong(map.get("Cached").toString());
                long sreclaimable = Long.parseLong(map.get("SReclaimable").toString());
                // Buffers, Cached and SReclaimable count as free, e.g. total 16000000, free
                // 2000000, buffers 500000, cached 6000000, reclaimable 500000 gives (14000000 -
                // 7000000) / 16000000 = 0.4375.
                double memUsage = (double) (memused - buffers - cached - sreclaimable) / memTotal;
                //计算swap使用百分比
                long swapTotal = Long.parseLong(map.get("SwapTotal").toString());
                long swapFree = Long.parseLong(map.get("SwapFree").toString());
                double swapUsage = 0d;
                // Hosts without swap report SwapTotal 0, so usage stays 0 instead of dividing by
                // zero.
                if (swapTotal != 0) {
                    swapUsage = (double) (swapTotal - swapFree) / swapTotal;
                }

                logger.debug("get memory info from /proc/meninfo file");
                logger.debug("get memory info mem usage {}", memUsage);
                logger.debug("get memory info swap usage {}", swapUsage);
                entityMemory.setMemUsage(memUsage);
                entityMemory.setSwapUsage(swapUsage);
                // Time is kept in seconds; process multiplies it by 1000 when formatting.
                entityMemory.setTime(System.currentTimeMillis() / 1000);

                // The script is looked up under the web app root at cmd/maxMemPid.sh; if it is
                // missing, the usage already computed is discarded and null is returned.
                String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "maxMemPid.sh");
                if (!new File(shellPath).exists()) {
                    logger.error("get mem info result error , shellPath not exists : {} ", shellPath);
                    return null;
                }
                String result = UtilShell.getInstance().doLinuxShell(CollectionUtil.newArrayList("sh", shellPath), null, "", 3000, "get max mem pid");
                if (StringUtils.isEmpty(result)) {
                    return null;
                }
                result = result.trim();
                String[] strs = result.split("\\s+");
                // Output fields are whitespace-separated: pid, user, usage rate, command name,
                // then parameters and total memory.
                int len = strs.length;//0 pid 1 user 2 usageRate 3 commandName 4 commandParam 5 totalMemValue

                // Fewer than five fields means the script output cannot be trusted, so the whole
                // sample is dropped.
                if (len < 5) {
                    return null;
                }
                entityMemory.setMaxPid(strs[0]);
                SystemLogCollectUtil.ProcessInfo processInfo = SystemLogCollectUtil.parseProcessInfoRobust(result);
                entityMemory.setMaxProcessName(processInfo.getProcessName());
                entityMemory.setMaxProcessPath(processInfo.getFullPath());
                // Field 2 is already a percentage number, so only a "%" sign is appended.
                entityMemory.setMaxUsage(strs[2] + "%");
                SystemLogCollectUtil.addMemServerInfo(entityMemory);
            } catch (Exception e) {
                String msg = "get memory info from /proc/meninfo file error";
                logger.error(msg, e);
                return null;
            } finally {
                // Closes the reader even on failure; errors while closing are ignored.
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                    if (inputs != null) {
                        inputs.close();
                    }
                } catch (Exception e) {

                }
            }
        } else {
        	// On Windows OSHI gives byte counts, which are cut to whole MiB by integer division
        	// before the ratio is taken.
        	SystemInfo systemInfo = new SystemInfo();
    		GlobalMemory memory = systemInfo.getHardware().getMemory();
    		entityMemory.setTime(System.currentTimeMillis() / 1000);
    		//可用物理内存
    		Long available = memory.getAvailable();
    		Long availablemb = available/(1024*1024);
    		//总物理内存
    		Long total = memory.getTotal();
    		Long totalmb = total/(1024*1024);
    		// Rounded to two places, e.g. total 16384 MiB with 4096 available gives 12288 / 16384
    		// = 0.75.
    		BigDecimal divide = new BigDecimal(totalmb-availablemb).divide(new BigDecimal(totalmb),2, RoundingMode.HALF_UP);
    		entityMemory.setMemUsage(Double.parseDouble(divide.toString()));
    		// Swap is not measured on Windows and is always recorded as 0.
    		entityMemory.setSwapUsage(0d);
    		// The memProcessInfo setting defaults to "1", so the top-process lookup runs unless it
    		// is set to something else.
    		if (SystemSetting.getProperty("memProcessInfo", "1").equals("1")) {
    			try {
					WMIProcessMonitor.ProcessInfo processInfo = wmiProcessMonitor.getTopMemProcessByWMI();
					if (processInfo != null) {
						entityMemory.setMaxPid(processInfo.getPid()+"");
						entityMemory.setMaxProcessName(processInfo.getProcessName());
						entityMemory.setMaxProcessPath(processInfo.getPath());
						// The process memory is divided by the total in MiB and scaled to a
						// percentage, e.g. 2048 over 16384 gives "12.50%".
						double useMem = processInfo.getMem() * 100.0 / totalmb;
						String formatted = String.format("%.2f", useMem) + "%";
						entityMemory.setMaxUsage(formatted);
						SystemLogCollectUtil.addMemServerInfo(entityMemory);
					}
				} catch (Exception e) {
					logger.error("获取CPU进程信息异常",e);
				}
			}
		
        }
        // Reached by both branches once a sample has been built; the log uses the current time,
        // not the sample's time field.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String infoTime = sdf.format(date);
		StringBuilder sb = new StringBuilder();
		sb.append(infoTime).append("\t");
		// The usage fraction is truncated to a whole percent, e.g. 0.4375 is written as 43%.
		sb.append((int)(entityMemory.getMemUsage()*100)).append("%").append("\t");
		sb.append(entityMemory.getMaxPid()).append("\t");
		sb.append(entityMemory.getMaxUsage()).append("\t");
		sb.append(entityMemory.getMaxProcessName()).append("\t");
		sb.append(entityMemory.getMaxServer()).append("\t");
		sb.append(entityMemory.getMaxProcessPath()).append("\t");
		sb.append(entityMemory.getIsOA()).append("\r\n");
		// One file per calendar day, named from the yyyyMMdd date.
		String fileName = "system_mem_"+sdfDay.format(date)+".log";
		wirteMemLog(sb,fileName);
        return entityMemory;
    }
    
    /**
     * 写日志到磁盘文件
     * @param line 日志内容
     */
    private void wirteMemLog(StringBuilder line,String fileName) {
	    // Log files live under the web app root at data/system_mem/, and the directory is created
	    // on first use.
	    String dirPath = String.format("%s%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "data", File.separator, "system_mem", File.separator);
	    File dir = new File(dirPath);
	    if (!dir.exists()) {
	    	dir.mkdirs();
	    }
	    String filePath = dirPath+fileName;
	    File file = new File(filePath);
	    StringBuilder sb = null;
	    // The column header is written only when the file is newly created, so each daily file
	    // begins with exactly one header row.
	    if (!file.exists()) {
    		try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("wirtePoolLog " + filePath + " error ", e);
                return;
            }
    		sb = new StringBuilder("INFO_TIME\tTOTAL_MEM_USAGE\tMAX_USE_PID\tMAX_USE_MEM_USAGE\tMAX_USE_PNAME\tMAX_USE_SERVER\tMAX_USE_PROCESS_PATH\tIS_OA\r\n");
    		sb.append(line);
	    }else {
    		sb = new StringBuilder(line);
    	}
	    // The line, or the header followed by the line, is appended to the end of the file.
	    writeFile(filePath, sb.toString(), true);
	}
    
    /**
     * 写内容到文件中
     * @param filePath 文件路径
     * @param content 写入内容
     * @param isAppend 是否追加模式
     */
    private void writeFile(String filePath, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // The stream is always opened in append mode.
            fos = new FileOutputStream(new File(filePath), true);
            // Content is encoded as UTF-8 whatever the platform's default charset is.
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
     * Converts a Kubernetes memory quantity to bytes and returns 0 for null, empty or unparsable
     * input.
     */
    private long parseK8sMemoryToBytes(String raw) {
        if (raw == null) return 0L;
        String s = raw.trim();
        if (s.length() == 0) return 0L;

        // Strips surrounding braces so a wrapped value such as "{512Mi}" parses like "512Mi".
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1).trim();
        }

        // When several values are present, only the first is kept.
        if (s.contains(" ")) {
            s = s.split("\\s+")[0];
        }

        try {
            // Digits and dots become the number and the remaining letters become the unit, e.g.
            // "512Mi" gives 512 and "MI", so 536870912 bytes.
            String numPart = s.replaceAll("[^0-9.]", "");
            if (numPart.length() == 0) return 0L;
            double val = Double.parseDouble(numPart);
            String unit = s.replaceAll("[0-9.]", "").toUpperCase();

            if (unit.equals("GI")) return (long) (val * 1024L * 1024L * 1024L);
            if (unit.equals("MI")) return (long) (val * 1024L * 1024L);
            if (unit.equals("KI")) return (long) (val * 1024L);
            // Decimal suffixes G, M and K use the same 1024 multipliers as Gi, Mi and Ki.
            if (unit.equals("G")) return (long) (val * 1024L * 1024L * 1024L);
            if (unit.equals("M")) return (long) (val * 1024L * 1024L);
            if (unit.equals("K")) return (long) (val * 1024L);

            // Any other unit, or none, is read as a plain byte count.
            return (long) val;
        } catch (Exception e) {
            return 0L;
        }
    }
}
