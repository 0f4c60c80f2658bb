/*
 * Handles app and server maintenance requests: renaming and disabling APP_INFO rows, changing a
 * machine's IP, and reading the SSH user stored for an IP. On the master node, an IP change only
 * updates the local IP setting. On an agent node, the IP change rewrites the ansible
 * connection_hosts file, optionally with a new user and password. It then tests the connection and
 * restores the old file if the test fails. Only after that does it update the machine, agent and
 * setting records, edit the remote robot.properties, and restart the agent. Both ansible readers
 * use ipPattern, so one address is never matched inside a longer one.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.manager.MonitorAgentManager;
import weaver.monitor.manager.MonitorSettingManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.util.IPUtil;
import weaver.monitor.util.SpringContextUtil;

public class AppService {
    private static final Logger logger = Logger.getLogger(AppService.class);

    /**
     * Taken from the Spring context at construction time.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * 编辑应用名称
     */
    public Object rename(Map<String, Object> requestBody) {
        String appId = (String) requestBody.get("appId");
        String appName = (String) requestBody.get("appName");
        // Returns true only if at least one row changed, so an unknown id gives false rather than
        // an error.
        boolean success = jdbcTemplate.update("update APP_INFO set app_name =? where id=?",new Object[]{appName, appId}) > 0;
        return success;
    }

    /**
     * 删除应用
     */
    public Object remove(Map<String, Object> requestBody) {
        String appId = (String) requestBody.get("appId");
        // Disables the row by setting enable to 0; the row itself stays in the table.
        boolean success = jdbcTemplate.update("update APP_INFO set enable =0 where id=?",new Object[]{appId}) > 0;
        return success;
    }

    /**
     * 修改ip
     */
    public Object resetIp(Map<String, Object> requestBody) {
        String oldIp = (String) requestBody.get("oldIp");
        String newIp = (String) requestBody.get("newIp");
        // String.valueOf turns a missing key into "null", so pc is true only for "1" or a numeric
        // 1.
        String passChange = String.valueOf(requestBody.get("passChange"));
        boolean pc = passChange.equals("1");
        String newUser = (String) requestBody.get("newUser");
        String newPassword = (String) requestBody.get("newPassword");

        logger.info("修改Ip:oldIp:{},newIp:{}",oldIp,newIp);

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(oldIp);
        boolean success;
        //主节点
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // For the master node, the IP is stored only when IPUtil.decideIp accepts the new
            // value.
            if (IPUtil.decideIp(newIp)) {
                success = MonitorSettingManager.getInstance().setLocalIp(newIp, true);
            } else {
                throw new BaseException("500", "主节点未查询到此ip,请确认输入的ip是否正确！");
            }
        } else {
            //agent
            if (SystemUtils.IS_OS_WINDOWS) {
                throw new BaseException("500", "Windows环境暂不支持修改代理节点服务器ip功能！");
            }
            if (!isIpLiteral(oldIp) || !isIpLiteral(newIp)) {
                throw new BaseException("500", "ip格式不正确，请确认输入的ip是否正确！");
            }
            // 修改ansible ip 并测试连接
            CreateServerService createServerService = testConnect(oldIp, newIp, pc, newUser, newPassword);
            //machine_info
            machineInfo.setIp(newIp);
            MachineInfoManager.getInstance().updateMachine(machineInfo);
            //monitor_agent
            MonitorAgentManager.getInstance().updateIp(oldIp, newIp);
            MonitorAgentManager.getInstance().setLocalAgent();
            //monitor_setting
            MonitorSettingManager.getInstance().setIpOtherChange(newIp, oldIp);
            File robotConfig = new File(machineInfo.getMonitorDir(), "/app/conf/robot.properties");
            // Runs on the new IP and replaces every occurrence of the old IP text in the agent's
            // robot.properties.
            CreateServerService.remoteExeShell(newIp,
                    "sed -i 's/" + oldIp + "/" + newIp + "/g' " + robotConfig.getAbsolutePath()
                    , "修改ip");

            //重启代理节点
            createServerService.stopOldAgent(newIp, machineInfo.getMonitorDir());
            createServerService.startRobot(newIp, machineInfo.getMonitorDir());
            success = true;
        }
        return success;
    }

    /**
     * 判断是否为IPv4/IPv6地址字面量
     */
    private static boolean isIpLiteral(String ip) {
        return ip != null && ip.matches("[0-9a-fA-F.:]+");
    }

    /**
     * 匹配完整ip（前后不能紧邻其他ip字符）
     */
    private static Pattern ipPattern(String ip) {
        return Pattern.compile("(?<![0-9a-fA-F.:])" + Pattern.quote(ip) + "(?![0-9a-fA-F.:])");
    }

    /**
     * 修改ansible配置并测试连接，失败时还原配置
     */
    private static CreateServerService testConnect(String oldIp, String newIp, boolean passChange, String newUser, String newPassword) {
        File ansibleConfig = new File(RuntimeUtil.getMonitorAppConf(), "/ansible/connection_hosts");
        List<String> lines = FileUtil.readLines(ansibleConfig, "utf-8");
        List<String> reasultlinse = new ArrayList<>();
        Pattern oldIpPattern = ipPattern(oldIp);
        // Throws before anything is written if no line contains the old IP.
        if (lines.stream().noneMatch(item -> oldIpPattern.matcher(item).find())) {
            throw new BaseException("500", "ansible配置未找到此ip");
        }
        for (String line : lines) {
            if (oldIpPattern.matcher(line).find()) {
                // quoteReplacement keeps characters such as $ in newIp literal in the replacement.
                String temp = oldIpPattern.matcher(line).replaceAll(Matcher.quoteReplacement(newIp));
                if (passChange) {
                    // When passChange is set, each matching line must contain ansible_user= and
                    // ansible_ssh_pass=. The value runs to the next whitespace. Quotes are
                    // stripped only for the comparison; for example, ansible_user='root' with
                    // newUser admin becomes ansible_user='admin'.
                    String rawUser = line.split("ansible_user=")[1].split("\\s")[0];
                    String oldUser = rawUser.replace("'", "");
                    if (oldUser.equals(newUser)) {
                        logger.info("修改Ip:服务器用户未改变");
                    } else {
                        logger.info("修改Ip:服务器密码已用户，旧用户：{}", oldUser);
                        temp = temp.replace("ansible_user=" + rawUser, "ansible_user=" + rawUser.replace(oldUser, newUser));
                    }
                    String rawPassword = line.split("ansible_ssh_pass=")[1].split("\\s")[0];
                    String oldPassword = rawPassword.replace("'", "");
                    if (oldPassword.equals(newPassword)) {
                        logger.info("修改Ip:服务器密码未改变");
                    } else {
                        logger.info("修改Ip:服务器密码已改变");
                        temp = temp.replace("ansible_ssh_pass=" + rawPassword, "ansible_ssh_pass=" + rawPassword.replace(oldPassword, newPassword));
                    }
                }
                reasultlinse.add(temp);
            } else {
                reasultlinse.add(line);
            }
        }
        // The rewritten file is saved before the test; the original lines stay in memory so they
        // can be restored.
        FileUtil.writeLines(reasultlinse, ansibleConfig, "utf-8");
        //测试连接
        CreateServerService createServerService = new CreateServerService();
        if (createServerService.testConnect(newIp).isFailed()) {
            // The original content is written back, so a failed test leaves the ansible file as it
            // was.
            FileUtil.writeLines(lines, ansibleConfig, "utf-8");
            throw new BaseException("500", "测试连接不通过，请检查");
        }
        return createServerService;
    }

    /**
     * 查询配置文件服务器用户
     */
    public Object queryUser(Map<String, Object> requestBody){
        // Returns "" when the file is missing or no line matches. If several lines match, the last
        // one wins.
        String oldIp = (String) requestBody.get("oldIp");
        String oldUser="";
        File ansibleConfig = new File(RuntimeUtil.getMonitorAppConf(), "/ansible/connection_hosts");
        if(!ansibleConfig.exists()){
            return oldUser;
        }
        List<String> lines = FileUtil.readLines(ansibleConfig, "utf-8");
        for (String line : lines) {
            if (ipPattern(oldIp).matcher(line).find()) {
                oldUser=line.split("ansible_user=")[1].split("\\s")[0].replace("'", "");
            }
        }
        return oldUser;
    }
}
