/*
 * Scheduled check that finds monitored agent nodes in trouble and restarts them, at most once per
 * node every 15 minutes. process() stops early when the closeRestartRobot setting is "1" or when
 * the monitor check table returns any rows. Otherwise it walks the first page of up to 100 nodes.
 * A node with normal status is probed over HTTP, and if the probe code is not 200 and the
 * websocket check gives 0 or 2, it is restarted. A node with any other status has its
 * netty.properties address line read over a remote shell and logged, then is stopped and
 * restarted. Before each restart createCatalinash may place a catalina.sh script on the node, and
 * the ipList map holds the cooldown deadlines that both branches share.
 */
package weaver.monitor.rule.common.scanRobot;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.NettyStatusEnum;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MonitorCheck;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchAgentDTO;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.imservice.service.MonitorRuleService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.SpringContextUtil;

// 代理巡检自启动
public class ScanAutoRestartRobot extends CronScheduleRuleTemplate {

    /**
     * Static, so the mapper is looked up from the Spring context once, when the class is
     * initialised rather than per instance.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper =  SpringContextUtil.getBean(MonitorVersionLogsMapper.class);
    // ip -> 下次允许重启的时间
    HashMap<String,LocalDateTime> ipList = new HashMap<>();

    /**
     * server and monitorAgentService are separate instances: server lists the nodes and sends the
     * restarts, while monitorAgentService only runs the websocket check.
     */
    private MonitorAgentService server = new MonitorAgentService();
    private MonitorAgentService monitorAgentService = new MonitorAgentService();

    private static MonitorCheckMapper monitorCheckMapper =  SpringContextUtil.getBean(MonitorCheckMapper.class);

    protected final Logger logger = Logger.getLogger(ScanAutoRestartRobot.class);
    public void process() {
        LogUtil.writeLog("robot","","代理巡检自启动");
        // Any value other than "1", including a missing setting, lets the scan run.
        if("1".equals(SystemSetting.getProperty("closeRestartRobot"))){
            LogUtil.writeLog("robot","","关闭重启标识开启");
            return;
        }
        // 互斥过滤
        List<MonitorCheck> monitorChecks = monitorCheckMapper.selectList(null);
        // Any row in the monitor check table, whatever its contents, skips the whole run; only an
        // empty or null result lets it go on.
        if(!CollectionUtils.isEmpty(monitorChecks)){
            LogUtil.writeLog("robot","","" + " 互斥过滤");
            return;
        }
        // Only the first page of 100 nodes is scanned, so nodes beyond that are not checked in
        // this run.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);

        for (MonitorInfo monitorInfo: pageMS.getContent()) {
            if (NettyStatusEnum.NORML.getType().equals(monitorInfo.getMonitorStatus())) {
                MonitorAgentService service = new MonitorAgentService();
                Map<String, Object> monitoragent = service.getAgentDataByIp(monitorInfo.getIp());
                // The port comes from the agent record for this IP; the health URL is fetched with
                // a 3000 ms timeout, and the code in the returned map decides whether the node
                // counts as healthy.
                Map<String, Object> map = HttpClient.doGetAndTimeOut("http://" + monitorInfo.getIp() + ":" + monitoragent.get("port") + "/robotHttpHealth.json", "utf-8", "9999", 3000);
                if((Integer)map.get("code") != 200){
                    Integer integer = monitorAgentService.checkWebsocket(monitorInfo);
                    // Only websocket results 0 and 2 (the log below calls them lost contact and
                    // not started) lead to a restart; any other value leaves the node alone this
                    // run.
                    if(integer == 2 || integer == 0){
                        LogUtil.writeLog("robot","",monitorInfo.getIp() + " 节点状态：" + integer);
                        String ip = monitorInfo.getIp();
                        if (ipList.containsKey(ip)) {
                            LocalDateTime date = ipList.get(ip);
                            // compareTo <= 0 means now is not yet past the stored deadline.
                            // Example: restarted at 10:00, deadline 10:15; a run at 10:10 skips
                            // the node, a run at 10:16 restarts it again.
                            if(LocalDateTime.now().compareTo(date) <=0 ){
                                LogUtil.writeLog("robot","",ip + " 节点未到重启时间-到期时间："+ date.toString());
                                continue;
                            }
                        }
                        // 下次重启时间
                        LocalDateTime now = LocalDateTime.now();
                        LocalDateTime future = now.plusMinutes(15);
                        // The deadline is stored before the restart is tried, so a restart that
                        // throws still blocks retries for 15 minutes.
                        ipList.put(ip,future);
                        LogUtil.writeLog("robot","",ip + " 节点下次重启时间-到期时间：" + future.toString());

                        BatchAgentReq batchStartReq = new BatchAgentReq();
                        batchStartReq.setServer(Collections.singletonList(BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()));
                        batchStartReq.setTargetPage("xxx");
                        LogUtil.writeLog("robot","",ip + " 节点0失联或2未启动已重启" + integer);
                        try {
                            // Runs before the restart so the start script is in place; its
                            // failures are only printed and the restart is still sent.
                            createCatalinash(monitorInfo,ip);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Exceptions from the restart are logged.
                            server.batchReStartAgent(batchStartReq);
                        } catch (Exception e) {
                            LogUtil.writeLog("robot","",ip + " 节点重启异常：" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LogUtil.writeLog("robot","",monitorInfo.getIp() + " 节点状态：失联");
                // Builds the node's monitor path and a shell command that greps the
                // server.tpc.address line out of its netty.properties.
                String monitorDir = XcUtils.transToDomainsPath(MachineInfoManager.getInstance().getMonitorDir(monitorInfo.getIp()));
                String unzipCommond = " cat  " + monitorDir + "/app/WEB-INF/classes/netty.properties | grep server.tpc.address= ";
                LogUtil.writeLog("robot","",monitorInfo.getIp() + unzipCommond);
                String data = "";
                try {
                    // If the remote call throws, data stays an empty string, so the comparison
                    // below does not match.
                    data = XcShellUtils.doLinuxShellRemote(monitorInfo.getIp(), unzipCommond);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    data = data.trim(); // 删除多余的空格
                    LogUtil.writeLog("robot","","命令返回结果" + monitorInfo.getIp() + "   " + data); // 打印命令执行结果
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
                // A match with the local machine's IP only writes a log line; the node still goes
                // on to the cooldown check, the stop and the restart.
                if (("server.tpc.address=" + localMachine.getIp()).equals(data)) {
                    LogUtil.writeLog("robot","",monitorInfo.getIp() + "检测正常");
                }

                String ip = monitorInfo.getIp();
                // Same 15-minute cooldown as the normal-status branch, using the same ipList, so a
                // node restarted from either branch waits out one shared deadline.
                if (ipList.containsKey(ip)) {
                    LocalDateTime date = ipList.get(ip);
                    if(LocalDateTime.now().compareTo(date) <=0 ){
                        LogUtil.writeLog("robot","",ip + " 节点未到重启时间-到期时间："+ date.toString());
                        continue;
                    }
                }
                // 停止代理
                CreateServerService createServerService = new CreateServerService();
                // The stop runs after the cooldown check, so a node still in cooldown is left as it
                // is until a later run.
                createServerService.remoteExeShell(monitorInfo.getIp() + "",monitorInfo.getMonitorDir(),"stopAgent");
                // 15分钟后的时间
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime future = now.plusMinutes(15);
                // Set only after the stop has been sent; from here the restart attempt counts
                // toward the cooldown whether it succeeds or not.
                ipList.put(ip,future);
                LogUtil.writeLog("robot","",ip + " 节点下次重启时间-到期时间：" + future.toString());
                try {
                    createCatalinash(monitorInfo,ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    BatchAgentReq batchStartReq = new BatchAgentReq();
                    batchStartReq.setServer(Collections.singletonList(BatchAgentDTO.builder().ip(monitorInfo.getIp()).build()));
                    batchStartReq.setTargetPage("xxx");
                    LogUtil.writeLog("robot","",monitorInfo.getIp() + "netty失联");
                    // Restart failures in this branch are only printed, not written to the robot
                    // log.
                    server.batchReStartAgent(batchStartReq);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ensures a catalina.sh start script exists on the node, but only when the newest MASTER_ROBOT
     * version log (by update_time descending) holds one of the two listed versions, the platform
     * runs on Tomcat and the local OS is not Windows.
     */
    private void createCatalinash(MonitorInfo monitorInfo,String ip) throws Exception {
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type","MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);

        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);
        String version = monitorVersionLog.getVersion();
        if (("V5.0.9.320240814-RC".equals(version) || "V5.0.9.320240813-RC".equals(version)) && PlatformConfigHelper.isTomcat() && !SystemUtils.IS_OS_WINDOWS) {
            // 检查catalina.sh是否存在
            String chmodCommond = " find  " + monitorInfo.getMonitorDir() + "/bin/catalina.sh";

            CreateServerService createServerService = new CreateServerService();
            // The success flag from running find on the script path is taken as the answer to
            // whether catalina.sh already exists on the node.
            Map<String, Object> resultChmodMap = createServerService.remoteExeShell(ip, chmodCommond, "catalinaLog");
            Boolean success = (Boolean)resultChmodMap.get("success");
            if(!success){
                MonitorRuleService monitorRuleService = new MonitorRuleService();

                // 生成catalina.sh文件
                monitorRuleService.builderSH(monitorInfo);
                // Local source of the script: <web app root>/cmd/catalina.sh on this machine.
                String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "catalina.sh");
                // Key=value arguments naming the local source, the remote destination
                // <monitorDir>/bin/catalina.sh, root as owner and group, and mode 0755.
                String param = String.format("src=%s dest=%s owner=root group=root mode=0755",
                        filePath, monitorInfo.getMonitorDir() + "/bin/catalina.sh");
                // 将catalina.sh传到远程节点
                createServerService.remoteTransFile(ip, "root", RuntimeUtil.getWebAppRootPath()+ File.separator+"cmd", param, monitorInfo.getMonitorDir() + "/bin/");
                // Sets execute permission on the remote script after the transfer, so the restart
                // can run it.
                createServerService.remoteExeShell(ip, "chmod 755 " + monitorInfo.getMonitorDir() + "/bin/catalina.sh","catalinaLog");
            }
        }
    }
}
