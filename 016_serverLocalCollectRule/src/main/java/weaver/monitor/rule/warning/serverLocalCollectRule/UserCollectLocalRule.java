/*
 * On Linux hosts, counts login sessions and stores each count with a formatted timestamp and an IP
 * through HostMetricsDbService.insertUsers. In new-container deployments, it first runs "who | wc
 * -l" in the pod of each enabled machine and stores one row per machine. It then always runs the
 * local loginUsers.sh script and stores one row tagged with the local intranet IP. A static block
 * tries once, at class load, to create the USER_INFO table.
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
import weaver.monitor.k8s.K8s;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.robot.server.entity.EntityLoginUsers;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.db.HostMetricsDbService;
import weaver.monitor.rule.template.CronScheduledExecutableTemplate;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class UserCollectLocalRule extends CronScheduledExecutableTemplate {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    static{
        // Any error is swallowed, such as when the table already exists, so that loading the class
        // never fails here.
        try {
            // 数据库建表
            SpringContextUtil.getBean(JdbcTemplate.class).execute("CREATE TABLE USER_INFO (ID INTEGER PRIMARY KEY AUTO_INCREMENT, INFO_TIME DATETIME,USERS INTEGER,IP VARCHAR(50))");
        }
        catch (Throwable t){
            // ignore
        }
    }

    public void process(){
        // On other systems nothing is collected, including the pod counts.
        if(!SystemUtils.IS_OS_LINUX){
            return ;
        }
        if(ContainerUtil.isNewContainerDeploy()){
            List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getEnableMachineInfo();
            for(MachineInfo machineInfo:machineInfos){
                EntityLoginUsers entityLoginUsers = new EntityLoginUsers();
                // The pod is addressed by machine name, with a 10000 ms timeout, and the output is
                // expected to be a single number.
                String result = K8s.K8S_COMMON_TOOLS.doCommandInPod(" who |wc -l",machineInfo.getMachineName(),10000L);
                if (StringUtils.isEmpty(result)) {
                    continue;
                }
                DateFormat SIMPLE_DATE_FORMAT =
                        new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
                // Time is kept in whole seconds and multiplied back for formatting, so
                // 1700000000123 ms becomes 1700000000000 ms and the milliseconds are dropped.
                entityLoginUsers.setTime(System.currentTimeMillis() / 1000L);
                // Only newlines are stripped, so spaces or other text make parseInt throw, which
                // ends the whole run.
                entityLoginUsers.setLoginUsers(Integer.parseInt(result.replaceAll("\n","")));
                String time = SIMPLE_DATE_FORMAT.format(entityLoginUsers.getTime() * 1000L);
                int users = entityLoginUsers.getLoginUsers();
                HostMetricsDbService.insertUsers(time, users, machineInfo.getIp());
            }
        }

        // The local count is taken in both deployment modes, after the pod loop.
        EntityLoginUsers entityLoginUsers = setLoginUsers();
        if (entityLoginUsers != null) {
            DateFormat SIMPLE_DATE_FORMAT =
                    new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
            String ip = AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE();
            String time = SIMPLE_DATE_FORMAT.format(entityLoginUsers.getTime() * 1000L);
            int users = entityLoginUsers.getLoginUsers();
            HostMetricsDbService.insertUsers(time, users, ip);
        }

        return;
    }

    /**
     * Returns null, after logging the path, when webroot/cmd/loginUsers.sh is missing.
     */
    public EntityLoginUsers setLoginUsers() {

        String shellPath = String.format("%s%s%s%s%s", new Object[]{RuntimeUtil.getWebAppRootPath(),
                File.separator, "cmd", File.separator, "loginUsers.sh"});

        if (!new File(shellPath).exists()) {
            logger.error("setLoginUsers result error , shellPath not exists : {} ", new Object[]{shellPath});
            return null;
        }


        EntityLoginUsers entityLoginUsers = new EntityLoginUsers();
        List<String> cmds = new ArrayList<String>();
        cmds.add("sh");
        cmds.add(shellPath);
        String result = UtilShell.getInstance().doLinuxShell(cmds, null, "", 3000L, "setLoginUsers");

        entityLoginUsers.setTime(System.currentTimeMillis() / 1000L);
        // The script output is parsed as it is, so it must be exactly the digits; null or a
        // trailing newline throws.
        entityLoginUsers.setLoginUsers(Integer.parseInt(result));

        return entityLoginUsers;
    }

}
