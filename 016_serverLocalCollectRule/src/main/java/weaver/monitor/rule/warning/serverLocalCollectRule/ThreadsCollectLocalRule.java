/*
 * Counts processes for hosts on each scheduled run and writes each count through
 * HostMetricsDbService.insertThreads with a formatted timestamp and an IP. In a container
 * deployment, each enabled machine's pod runs "ps -ef | wc -l", and the local host is then counted
 * too. setThreads uses OSHI's process count on Windows and a shell script on every other system. A
 * static block tries once per class load to create THREAD_INFO and swallows any Throwable.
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

import oshi.SystemInfo;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityThreads;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ThreadsCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        try {
            JdbcTemplate jdbcTemplateInit = SpringContextUtil.getBean(JdbcTemplate.class);

            String sql = "CREATE TABLE THREAD_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,THREADS INTEGER,IP VARCHAR(50))";
            jdbcTemplateInit.execute(sql);
        } catch (Throwable e) {
        }
    }

    @Override
    public void process() {

        if(ContainerUtil.isNewContainerDeploy()){
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                EntityThreads entityThreads = new EntityThreads();
                // wc -l counts every line ps prints, including its header line.
                String result = K8s.K8S_COMMON_TOOLS.doCommandInPod("ps -ef | wc -l", machineInfo.getMachineName(),10000L);
                // An empty answer skips that machine. Otherwise newlines are stripped before
                // parsing, and any other stray text throws NumberFormatException out of process.
                if(StringUtils.isEmpty(result)){
                    continue;
                }
                entityThreads.setThreads(Integer.parseInt(result.replaceAll("\n","")));
                entityThreads.setTime(System.currentTimeMillis() / 1000L);
                // A new formatter is made per machine. getTime holds epoch seconds, which are
                // multiplied by 1000 for the formatter.
                final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                String time = SIMPLE_DATE_FORMAT.format(
                        Long.valueOf(entityThreads.getTime() * 1000L)
                );
                int threads = entityThreads.getThreads();
                HostMetricsDbService.insertThreads(time, threads, machineInfo.getIp());
            }
        }


        EntityThreads entityThreads = setThreads();
        // Null comes only from a missing script, and then no local row is written.
        if (entityThreads != null) {
            final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();

            String time = SIMPLE_DATE_FORMAT.format(
                    Long.valueOf(entityThreads.getTime() * 1000L)
            );
            int threads = entityThreads.getThreads();
            HostMetricsDbService.insertThreads(time, threads, ip);
        }
    }

    /**
     * Returns a process count with an epoch-second time, or null only when the non-Windows script
     * is missing.
     */
    public EntityThreads setThreads() {
        EntityThreads entityThreads = new EntityThreads();
        // The branch tests Windows against everything else, unlike PortsCollectLocalRule, which
        // tests for Linux.
        if (SystemUtils.IS_OS_WINDOWS) {
            int threads = new SystemInfo().getOperatingSystem().getProcessCount();
            entityThreads.setThreads(threads);
            entityThreads.setTime(System.currentTimeMillis() / 1000L);
            return entityThreads;
        } else {
            // The script is expected at the web root under cmd/userThreads.sh.
            String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "userThreads.sh");
            if (!new File(shellPath).exists()) {
                logger.error("setThreads result error , shellPath not exists : {} ", shellPath);
                return null;
            }
            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);
            String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "setThreads");
            // The result is parsed as it comes back, so a null or non-numeric result throws
            // NumberFormatException out of process.
            entityThreads.setThreads(Integer.parseInt(result));
            entityThreads.setTime(System.currentTimeMillis() / 1000L);
        }
        return entityThreads;
    }
}
