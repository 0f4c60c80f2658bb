/*
 * Samples per-device disk read and write rates from the local ioinfo.sh script and inserts one row
 * per device through HostMetricsDbService.insertIo. When the class loads it tries once to create
 * the IO_INFO table. process() tags rows with an IP and formats each sample's epoch-second time as
 * a date-time string. setIOInfo runs the script and parses its output; it returns an empty list on
 * Windows, and null when the script is missing or its output is rejected.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityIOInfo;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class IOCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        try {
            JdbcTemplate template = SpringContextUtil.getBean(JdbcTemplate.class);
            // Any failure here is ignored, so loading the class never fails on table creation.
            template.execute("CREATE TABLE IO_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME, DEVICE VARCHAR(50) ,READ FLOAT, WRITE FLOAT,IP VARCHAR(50))");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void process() {
        try {
            // A new formatter is made per run, since SimpleDateFormat instances are not
            // thread-safe.
            DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            if (ContainerUtil.isNewContainerDeploy()) {
                List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
                for (MachineInfo machineInfo : machineInfos) {
                    // Sampled by the local script only for the machine whose IP is the local one,
                    // with the rows tagged with this machine's IP.
                    if (!StringUtils.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE(), machineInfo.getIp())) {
                        continue;
                    }
                    // A null or empty result moves on to the next machine. If no machine matches
                    // the local IP, or none yields rows, control falls through to the local
                    // collection below.
                    List<EntityIOInfo> entityIOInfos = setIOInfo();
                    if (entityIOInfos == null || entityIOInfos.size() <= 0){
                        continue;
                    }
                    String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
                    int len = entityIOInfos.size();
                    for (int i = 0; i <len ; i++) {
                        EntityIOInfo entityIOInfo = entityIOInfos.get(i);
                        // getTime holds epoch seconds, so it is multiplied by 1000 for the
                        // formatter; for example, 1700000000 becomes 1700000000000 ms.
                        String time = SIMPLE_DATE_FORMAT.format(entityIOInfo.getTime()*1000);
                        String device = entityIOInfo.getDevice();
                        double read = entityIOInfo.getRead();
                        double write = entityIOInfo.getWrite();
                        HostMetricsDbService.insertIo(time, device, read, write, machineInfo.getIp());
                    }
                    // Returning after the matching machine skips the local collection below, so
                    // the same samples are not inserted twice.
                    return;

                }
            }
            // Reached outside container deployments, or when the loop above inserted nothing;
            // these rows are tagged with the local intranet IP.
            List<EntityIOInfo> entityIOInfos = setIOInfo();
            if (entityIOInfos == null || entityIOInfos.size() <= 0){
                return;
            }
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            int len = entityIOInfos.size();
            for (int i = 0; i <len ; i++) {
                EntityIOInfo entityIOInfo = entityIOInfos.get(i);
                String time = SIMPLE_DATE_FORMAT.format(entityIOInfo.getTime()*1000);
                String device = entityIOInfo.getDevice();
                double read = entityIOInfo.getRead();
                double write = entityIOInfo.getWrite();
                HostMetricsDbService.insertIo(time, device, read, write, ip);
            }
        } catch (Exception e) {
            // Failures, including a NumberFormatException from a row parsed in setIOInfo, are
            // printed and end the run.
            e.printStackTrace();
        }
    }

    /**
     * Runs ioinfo.sh with a 4000 ms timeout and turns each device row of its output table into an
     * EntityIOInfo.
     */
    public List<EntityIOInfo> setIOInfo() {
        if (SystemUtils.IS_OS_WINDOWS) {

            return new ArrayList<EntityIOInfo>();
        }
        String shellPath = RuntimeUtil.getMonitorPath() + "/app/cmd/ioinfo.sh";
        if(!new File(shellPath).exists()){
            logger.error("setIOInfo result error , shellPath not exists : {} ",shellPath);
            return null;
        }
        //Linux setIOInfo
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        long timeout = 4000;
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "#monitor#", timeout, "setIOInfo");
        // Empty output, or output mentioning iostat, is logged as an error and gives null.
        if (!StringUtils.isEmpty(result) && !result.contains("iostat")) {
            List<EntityIOInfo> entityIOInfos = new ArrayList<EntityIOInfo>();
            String[] lines = result.split("#monitor#");
            logger.debug("setIOInfo temps lines.length: {} ",lines.length);
            // All rows from one run share this timestamp in epoch seconds.
            long currentTime = System.currentTimeMillis()/1000;
            boolean start = false;
            int index = 0;
            int len = lines.length;
            for (int i = 0; i <len ; i++) {
                String line= lines[i];
                if(start&& !StringUtils.isEmpty(line)){
                    String[] temps = line.split("\\s+"); //sda  0.00  0.00  0.00  0.00  0.00
                    // Six columns are expected: column 0 is the device, column 2 is read and
                    // column 3 is write. For example, sda 0.10 2.50 3.75 100 200 gives read 2.50
                    // and write 3.75; a non-numeric value throws up to process.
                    if(temps!=null && temps.length==6){
                        EntityIOInfo entityIOInfo = new EntityIOInfo();
                        entityIOInfo.setTime(currentTime);
                        entityIOInfo.setDevice(temps[0]);
                        entityIOInfo.setRead(Double.parseDouble(temps[2]));
                        entityIOInfo.setWrite(Double.parseDouble(temps[3]));
                        entityIOInfos.add(entityIOInfo);
                    }
                }else {
                    // Rows are read only after the first line that starts with Device; everything
                    // before it is ignored.
                    if(line.startsWith("Device")){
                        index++;
                        if(index==1){
                            start = true;
                        }
                    }
                }
            }
            return entityIOInfos;
        } else {
            logger.error("setIOInfo error ,result is empty or no Permissions："+result);
        }
        return null;
    }

}
