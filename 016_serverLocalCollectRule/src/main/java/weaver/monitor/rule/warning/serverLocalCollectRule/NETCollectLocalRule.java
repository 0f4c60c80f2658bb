/*
 * Samples per-interface network receive and transmit rates in kilobytes per second on each
 * scheduled run and writes one row per interface through HostMetricsDbService, stamped with the
 * sample time and an IP. process decides which IP tags the rows and whether the container path or
 * the plain path writes them. setNetInfo does the sampling: on Windows it takes two OSHI counter
 * readings, and elsewhere it parses a shell script's output. A static block tries once per class
 * load to create the NET_INFO table and swallows any Throwable, so a failing CREATE TABLE never
 * stops the class from loading.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityNetInfo;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class NETCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    
    static {
    	try {
    		JdbcTemplate jdbcTemplateInit = SpringContextUtil.getBean(JdbcTemplate.class);
    		
            // The statement has no IF NOT EXISTS clause, so it fails whenever NET_INFO already
            // exists, and the empty catch absorbs that.
            String sql = "CREATE TABLE NET_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,IFFACE VARCHAR(50), RXKB FLOAT,TXKB FLOAT,IP VARCHAR(50))";
            jdbcTemplateInit.execute(sql);
        } catch (Throwable e) {
        }
    }

    @Override
    public void process() {

        // A fresh SimpleDateFormat per call keeps this non-thread-safe formatter confined to one
        // run; it formats in the JVM's default time zone.
        final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

        // In a container deployment, the local sample is written only for the enabled machine
        // whose IP is the local one, tagged with that machine's IP.
        if(ContainerUtil.isNewContainerDeploy()){
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                // Machines whose IP differs from the configured local intranet IP are skipped, so
                // only a matching entry receives the local sample.
                if (!StringUtils.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), machineInfo.getIp())) {
                    continue;
                }
                HashSet<EntityNetInfo> data = setNetInfo();
                // If sampling yields null or nothing, the loop moves on; with no later match, the
                // plain path below samples a second time.
                if (data != null && data.size() > 0) {

                    AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();

                    for (EntityNetInfo json : data) {
                        // getTime holds epoch seconds, so it is multiplied by 1000 to give the
                        // milliseconds the formatter expects, e.g. 1700000000 becomes
                        // 1700000000000.
                        String time = SIMPLE_DATE_FORMAT.format(
                                Long.valueOf(json.getTime() * 1000L)
                        );
                        String ifFace = json.getIfFace();
                        double txkb = json.getTxkB();
                        double rxkb = json.getRxkB();
                        // A failed insert is logged, and the remaining interfaces are still
                        // written.
                        try {
                            HostMetricsDbService.insertNet(time, ifFace, rxkb, txkb, machineInfo.getIp());
                        } catch (Throwable e) {
                            logger.info("error setNetInfo .......................", e);
                        }
                    }
                    // Returning here keeps the plain path below from writing a second copy of the
                    // same local sample.
                    return;
                }
            }
        }
        // Otherwise the local sample is written, tagged with this host's intranet IP.
        HashSet<EntityNetInfo> data = setNetInfo();
        if (data != null && data.size() > 0) {

            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();

            for (EntityNetInfo json : data) {
                String time = SIMPLE_DATE_FORMAT.format(
                        Long.valueOf(json.getTime() * 1000L)
                );
                String ifFace = json.getIfFace();
                double txkb = json.getTxkB();
                double rxkb = json.getRxkB();
                try {
                    HostMetricsDbService.insertNet(time, ifFace, rxkb, txkb, ip);
                } catch (Throwable e) {
                    logger.info("error setNetInfo .......................", e);
                }
            }
        }
    }

    /**
     * Builds one entry per interface holding receive and transmit rates and an epoch-second time.
     * It returns null when the Linux script is missing or prints nothing, and process treats that
     * the same as an empty set.
     */
    private HashSet<EntityNetInfo> setNetInfo() {
        HashSet<EntityNetInfo> entityNetInfos = new HashSet<>();

        if (SystemUtils.IS_OS_WINDOWS) {
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();
            // getNetworkIFs already reads each interface's counters and timestamp, and those
            // values serve as the first sample.
            List<NetworkIF> networkIFs = hardware.getNetworkIFs();
            try {
                // Waiting one second between that first reading and updateAttributes below gives
                // the counters a measurable interval. An interrupt restores the flag and carries
                // on with a shorter interval.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            HashSet<String> addedInterfaces = new HashSet<>(); // 用於存儲已添加的網絡接口名稱

            for (NetworkIF net : networkIFs) {
                // 如果該網絡接口已添加，則跳過
                if (addedInterfaces.contains(net.getName())) {
                    continue;
                }
                addedInterfaces.add(net.getName()); // 記錄已添加的網絡接口
                EntityNetInfo entityNetInfo = new EntityNetInfo();
                entityNetInfo.setIfFace(net.getName());
                // Byte counters are sampled twice and the difference is turned into kilobytes per
                // second, rounded to two decimals.
                long rx0 = net.getBytesRecv();
                long tx0 = net.getBytesSent();
                long t0 = net.getTimeStamp();
                net.updateAttributes();
                // The elapsed time comes from OSHI's own millisecond timestamps, and Math.max
                // keeps the divisor positive, so an unchanged timestamp gives 0.001 s instead of a
                // division by zero. For example, 512,000 more bytes received over 1,000 ms gives
                // 512000 / 1024 / 1.0 = 500.00 KB/s.
                double secs = Math.max(1L, net.getTimeStamp() - t0) / 1000d;
                // Locale.ROOT forces a dot as the decimal separator, so Double.parseDouble can
                // read the rounded string back whatever the default locale is.
                entityNetInfo.setRxkB(Double.parseDouble(
                        String.format(Locale.ROOT, "%.2f", (net.getBytesRecv() - rx0) / 1024d / secs) + "")
                );
                entityNetInfo.setTxkB(Double.parseDouble(
                        String.format(Locale.ROOT, "%.2f", (net.getBytesSent() - tx0) / 1024d / secs) + "")
                );
                // Time is taken separately for each interface, after its update, in epoch seconds.
                entityNetInfo.setTime(System.currentTimeMillis() / 1000L);
                entityNetInfos.add(entityNetInfo);
            }
        } else {
            // The script is expected at the web root under cmd/netInfo.sh; without it, nothing is
            // sampled.
            String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "netInfo.sh");
            if (!new File(shellPath).exists()) {
                logger.error("setNetInfo result error , shellPath not exists : {} ", shellPath);
                return null;
            }
            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);

            String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", 4000, "setNetInfo");
            if (StringUtils.isEmpty(result)) {
                logger.error("setNetInfo error ,result is empty");
                return null;
            }
            // The output is split on the "#monitor#" marker, and each piece is handled as one
            // output line.
            String[] lines = result.split("#monitor#");
            logger.debug("setIOInfo temps lines.length: {} ", lines.length);
            // One timestamp is shared by every entry from this run.
            long currentTime = System.currentTimeMillis() / 1000L;
            // Lines are ignored until one that starts with "Average" or "平均". That line itself is
            // not parsed, and every later line is a candidate row.
            boolean start = false;
            for (int i = 0, len = lines.length; i < len; i++) {
                String line = lines[i].trim();
                if (start) {
                    // Rows that split on whitespace into exactly 9 or 10 fields are kept, with the
                    // interface from field 1 and receive and transmit kB/s from fields 4 and 5;
                    // all other rows are skipped. For example, "Average: eth0 12.00 10.00 3.50
                    // 1.20 0.00 0.00 0.00" has 9 fields and gives eth0 with 3.50 received and 1.20
                    // sent. A non-numeric field 4 or 5 throws NumberFormatException out of
                    // process.
                    String[] temps = line.split("\\s+");
                    if (temps == null || temps.length != 9) {
                    }else {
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

                    // The 10-field layout reads the same field positions as the 9-field one.
                    if (temps == null || temps.length != 10) {
                    }else {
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

                } else {
                    if (!StringUtils.isEmpty(line) && (line.startsWith("Average") || line.startsWith("平均"))) {
                        start = true;
                    }
                }
            }
        }

        return entityNetInfos;
    }
}
