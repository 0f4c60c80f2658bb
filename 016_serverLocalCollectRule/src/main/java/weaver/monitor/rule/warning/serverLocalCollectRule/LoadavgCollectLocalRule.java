/*
 * Reads the Linux load averages and process counts from /proc/loadavg and stores them through
 * HostMetricsDbService.insertLoadavg. On the first process call in the JVM it tries to create the
 * LOADAVG_INFO table. In a new container deployment it reads /proc/loadavg inside each enabled
 * machine's pod and inserts a row under that machine's IP. It then reads the local file through
 * setLoadAvg and inserts a row under the local intranet IP. Both paths parse the same five-field
 * line, such as 0.18 0.49 0.89 1/644 19409.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityLoadAvg;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class LoadavgCollectLocalRule extends CronScheduledExecutableTemplate{

    /**
     * Static, so the table creation is tried once per JVM across all instances.
     */
    private static boolean initd = false;

    @Override
    public void process() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        if(!initd){
            try {
                jdbcTemplate.execute("CREATE TABLE LOADAVG_INFO(ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, LOADAVG1 FLOAT , LOADAVG5 FLOAT , LOADAVG15 FLOAT ,ACTIVE INTEGER, TOTAL INTEGER,LASTPID INTEGER,IP VARCHAR(50))");
            } catch (Throwable ignored){}
            // The flag is set even when CREATE TABLE fails, for example because the table exists,
            // so the attempt is never repeated.
            initd = true;
        }

        // The formatter is created on each call, so concurrent runs never share it.
        DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        if (ContainerUtil.isNewContainerDeploy()) {
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                EntityLoadAvg entityLoadAvg = new EntityLoadAvg();
                String line = null;
                try {
                   // An exception from the pod command is printed and leaves line null, which
                   // skips this machine.
                   line = K8s.K8S_COMMON_TOOLS.doCommandInPod(
                            "cat /proc/loadavg ",
                            machineInfo.getMachineName(),
                            10000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(line == null){
                    continue;
                }
                // Java's split drops trailing empty strings, so a trailing newline still yields
                // five fields; any other count skips the machine.
                String[] strs = line.split("\\s+");
                int len = strs.length;
                if(len != 5){
                    continue;
                }
                entityLoadAvg.setCurrentTime(System.currentTimeMillis()/1000);
                // Parse errors here are not caught inside process, so a malformed number ends the
                // call before the local sample is taken.
                entityLoadAvg.setLoadAvg1(Double.parseDouble(strs[0]));
                entityLoadAvg.setLoadAvg5(Double.parseDouble(strs[1]));
                entityLoadAvg.setLoadAvg15(Double.parseDouble(strs[2]));
                // The fifth field is stored as the last PID, 19409 in the example line.
                entityLoadAvg.setLastPid(Integer.parseInt(strs[4]));
                // The fourth field, such as 1/644, gives active 1 and total 644; if it does not
                // split into two parts, both are left unset.
                String[] tmps = strs[3].split("/");
                if(tmps.length==2){
                    entityLoadAvg.setActive(Integer.parseInt(tmps[0]));
                    entityLoadAvg.setTotal(Integer.parseInt(tmps[1]));
                }
                if(entityLoadAvg != null){
                    String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                    // The stored time is in seconds, so it is multiplied by 1000 for the
                    // formatter.
                    String time = SIMPLE_DATE_FORMAT.format(entityLoadAvg.getCurrentTime()*1000);
                    double loadAvg1 = entityLoadAvg.getLoadAvg1();
                    double loadAvg5 = entityLoadAvg.getLoadAvg5();
                    double loadAvg15 = entityLoadAvg.getLoadAvg15();
                    int active = entityLoadAvg.getActive();
                    int total = entityLoadAvg.getTotal();
                    int lastPid = entityLoadAvg.getLastPid();
                    // Rows from pods carry the machine's own IP rather than the local one.
                    HostMetricsDbService.insertLoadavg(time, loadAvg1, loadAvg5, loadAvg15, active, total, lastPid, machineInfo.getIp());
                }
            }
        }
        // This runs in both modes; a null from setLoadAvg skips the local insert.
        EntityLoadAvg entityLoadAvg = setLoadAvg();
        if(entityLoadAvg != null){
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            String time = SIMPLE_DATE_FORMAT.format(entityLoadAvg.getCurrentTime()*1000);
            double loadAvg1 = entityLoadAvg.getLoadAvg1();
            double loadAvg5 = entityLoadAvg.getLoadAvg5();
            double loadAvg15 = entityLoadAvg.getLoadAvg15();
            int active = entityLoadAvg.getActive();
            int total = entityLoadAvg.getTotal();
            int lastPid = entityLoadAvg.getLastPid();
            HostMetricsDbService.insertLoadavg(time, loadAvg1, loadAvg5, loadAvg15, active, total, lastPid, ip);
        }
    }

    /**
     * Returns null when /proc/loadavg is absent (as on Windows), when its first line is empty or
     * does not have five fields, or when a field fails to parse. Otherwise it returns an entity
     * stamped with the current time in seconds.
     */
    public EntityLoadAvg setLoadAvg() {
        File fileProcMemInfo = new File("/proc/loadavg");
        if (!fileProcMemInfo.exists()) {
            String msg = "get loadAvg info failed: /proc/loadavg file not exists";
            logger.error(msg);
            return null;
        }
        EntityLoadAvg entityLoadAvg = new EntityLoadAvg();
        InputStreamReader inputs = null;
        BufferedReader buffer = null;
        try {
            inputs = new InputStreamReader(new FileInputStream(fileProcMemInfo));
            buffer = new BufferedReader(inputs);
            // Only the first line is read, because /proc/loadavg holds the whole record on one
            // line.
            String line = buffer.readLine(); //0.18 0.49 0.89 1/644 19409
            logger.debug("setEntityLoadAvg /proc/loadavg {} ",line);
            if(StringUtils.isEmpty(line)){
                return null;
            }
            String[] strs = line.split("\\s+");
            int len = strs.length;
            if(len != 5){
                return null;
            }
            entityLoadAvg.setCurrentTime(System.currentTimeMillis()/1000);
            entityLoadAvg.setLoadAvg1(Double.parseDouble(strs[0]));
            entityLoadAvg.setLoadAvg5(Double.parseDouble(strs[1]));
            entityLoadAvg.setLoadAvg15(Double.parseDouble(strs[2]));
            entityLoadAvg.setLastPid(Integer.parseInt(strs[4]));
            String[] tmps = strs[3].split("/");
            if(tmps.length==2){
                entityLoadAvg.setActive(Integer.parseInt(tmps[0]));
                entityLoadAvg.setTotal(Integer.parseInt(tmps[1]));
            }
            return entityLoadAvg;
        } catch (Exception e) {
            logger.error("setEntityLoadAvg error ",e);
            return null;
        } finally {
            // Closing the BufferedReader also closes the reader it wraps; the second close and any
            // close error are ignored.
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if(inputs != null){
                    inputs.close();
                }
            } catch (Exception ex) {
            }
        }


    }

}
