/*
 * Counts network connection lines for hosts on each scheduled run and writes each count through
 * HostMetricsDbService with a formatted timestamp and an IP. In a container deployment, each
 * enabled machine is counted by running netstat in its pod, and the local host is then counted as
 * well. setUsePorts does the local count with a shell script on Linux and with a netstat pipeline
 * through cmd otherwise. A static block tries once per class load to create PORT_INFO and swallows
 * any Throwable.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityUsePorts;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class PortsCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static {
        try {

            JdbcTemplate jdbcTemplateInit = SpringContextUtil.getBean(JdbcTemplate.class);

            String sql = "CREATE TABLE PORT_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,PORTS INTEGER,IP VARCHAR(50))";
            jdbcTemplateInit.execute(sql);
        } catch (Throwable e) {
        }
    }

    @Override
    public void process() {

        final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");

        // Unlike the network rule, this branch has no early return, so the local count below is
        // written as well.
        if (ContainerUtil.isNewContainerDeploy()) {

            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for (MachineInfo machineInfo : machineInfos) {
                EntityUsePorts entityUsePorts = new EntityUsePorts();
                // wc -l counts every line netstat prints, header lines included. An empty result
                // skips that machine.
                String result = K8s.K8S_COMMON_TOOLS.doCommandInPod("netstat -an|wc -l", machineInfo.getMachineName(), 10000L);
                entityUsePorts.setTime(System.currentTimeMillis() / 1000L);
                if (StringUtils.isEmpty(result)) {
                    continue;
                }
                // Newlines are stripped before parsing, so "153\n" becomes 153. Any other
                // non-digit text throws NumberFormatException out of process and ends the loop.
                entityUsePorts.setUsePorts(Integer.parseInt(result.replaceAll("\n", "")));
                String time = SIMPLE_DATE_FORMAT.format(
                        Long.valueOf(entityUsePorts.getTime() * 1000L)
                );
                int ports = entityUsePorts.getUsePorts();
                // Each pod's count is tagged with that machine's IP.
                HostMetricsDbService.insertPorts(time, ports, machineInfo.getIp());
            }
        }

        EntityUsePorts entityUsePorts = setUsePorts();


        // A null sample, from a missing script or a failed Windows command, means no local row is
        // written.
        if (entityUsePorts != null) {

            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();

            String time = SIMPLE_DATE_FORMAT.format(
                    Long.valueOf(entityUsePorts.getTime() * 1000L)
            );
            int ports = entityUsePorts.getUsePorts();
            HostMetricsDbService.insertPorts(time, ports, ip);
        }
    }


    /**
     * Returns a count with an epoch-second time, or null when the Linux script is missing or the
     * command fails with an IOException.
     */
    private EntityUsePorts setUsePorts() {
        EntityUsePorts entityUsePorts = new EntityUsePorts();
        // Only Linux runs the script; every other system, not just Windows, takes the cmd branch.
        if (SystemUtils.IS_OS_LINUX) {
            String shellPath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "userPorts.sh");
            if (!new File(shellPath).exists()) {
                logger.error("setUsePorts result error , shellPath not exists : {} ", shellPath);
                return null;
            }
            List<String> cmds = new ArrayList<String>();
            cmds.add("sh");
            cmds.add(shellPath);
            String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000, "setUsePorts");
            entityUsePorts.setTime(System.currentTimeMillis() / 1000L);
            // The result is parsed as it comes back, so a null or non-numeric result throws
            // NumberFormatException out of process.
            entityUsePorts.setUsePorts(Integer.parseInt(result));
        } else {
            Process process = null;
            BufferedReader reader = null;
            try {
                // find /i /c counts the lines that contain "Established" in any letter case, so
                // the output is a single number.
                process = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "netstat -ano | find /i /c \"Established\""});
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("GBK")));
                String line = null;
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                entityUsePorts.setTime(System.currentTimeMillis() / 1000L);
                // No output at all records 0 connections; otherwise the trimmed text is parsed,
                // and the output is decoded as GBK.
                if (StringUtils.isEmpty(sb)) {
                    entityUsePorts.setUsePorts(0);
                } else {
                    entityUsePorts.setUsePorts(Integer.parseInt(sb.toString().trim()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return entityUsePorts;
    }
}
