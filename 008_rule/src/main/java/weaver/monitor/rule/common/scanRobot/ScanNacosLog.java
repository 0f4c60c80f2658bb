/*
 * Runs as a cron-scheduled rule in two phases. First, for each local server it drops the server's
 * entries from the shared static maps in ServerOperationRule and force-kills any process whose PID
 * is recorded in staticPid, using taskkill on Windows and a shell kill elsewhere. Second, it loads
 * every logging-level config row and deletes through LogManagementService each one whose stored
 * time has already passed.
 */
package weaver.monitor.rule.common.scanRobot;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.LoggingLevelConfig;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.LogginfLevelConfigMapper;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.LogManagementService;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;

public class ScanNacosLog extends CronScheduleRuleTemplate {

    /**
     * Looked up once at class initialisation and shared by every instance of the rule.
     */
    private static LogginfLevelConfigMapper logginfLevelConfigMapper = SpringContextUtil.getBean(LogginfLevelConfigMapper.class);

    @Override
    public void process() {
        try {
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getLocalServerInfos();
            for (ServerInfo serverInfo : serverInfos) {
                String serverId = serverInfo.getId();
                // These two entries are removed for every local server, including ones that have
                // no recorded PID and are skipped below.
                ServerOperationRule.serverList.remove(serverId);
                ServerOperationRule.staticTime.remove(serverId);

                Long serverPid = ServerOperationRule.staticPid.get(serverId);
                // A missing, zero or negative PID means there is nothing to kill, so the server is
                // skipped and its staticPid entry is left as it is.
                if (serverPid == null || serverPid <= 0) {
                    continue;
                }

                if (SystemUtils.IS_OS_WINDOWS) {
                    try {
                        List<String> kill = new ArrayList<>();
                        // /T also ends the child processes of the PID and /F forces termination.
                        kill.add("taskkill");
                        kill.add("/T");
                        kill.add("/F");
                        kill.add("/PID");
                        kill.add(String.valueOf(serverPid));
                        Process process = new ProcessBuilder(kill).redirectErrorStream(true).start();
                        // The process's input is closed and its merged output is drained, so the
                        // child cannot block on a full pipe before waitFor returns.
                        process.getOutputStream().close();
                        try (InputStream in = process.getInputStream()) {
                            byte[] buf = new byte[1024];
                            while (in.read(buf) != -1) {
                                // discard output
                            }
                        }
                        process.waitFor();
                        process.getErrorStream().close();
                        // The PID is forgotten only once the kill command has run. If it
                        // fails, the PID stays and the next run tries again.
                        ServerOperationRule.staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                } else {
                    try {
                        List<String> killCmd = new ArrayList<>();
                        killCmd.add("/bin/sh");
                        killCmd.add("-c");
                        killCmd.add("kill -9 " + serverPid);
                        String result = UtilShell.getInstance().doLinuxShell(killCmd, null, "\n", 10000L, "kill_jstack_process");
                        logger.info("终止进程 PID:{}, 结果:{}", serverPid, result);
                        // This runs only if doLinuxShell returned without throwing; otherwise the
                        // PID stays for the next run.
                        ServerOperationRule.staticPid.remove(serverId);
                    } catch (Exception e) {
                        logger.error("终止进程失败 PID:{}, 错误:{}", serverPid, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // An exception here ends the server loop early, but the logging-config cleanup below
            // still runs.
            e.printStackTrace();
        }

        List<LoggingLevelConfig> loggingLevelConfigs = logginfLevelConfigMapper.selectList(null);

        for (LoggingLevelConfig loggingLevelConfig : loggingLevelConfigs) {
            loggingLevelConfig.getTime();
            Date currentDate = new Date();
            // Example: a current time of 1000 ms and a stored time of 400 ms give 600, which is
            // positive, so the row is deleted; equal times give 0 and the row is kept.
            long timeDifference = getTimeDifference(currentDate, loggingLevelConfig.getTime());
            // 该记录已到期，功能取消，需要清除记录
            if (timeDifference > 0) {
                LogManagementService.getInstance().deleteLoggingConfig(LoggingConfigVO.builder().id(loggingLevelConfig.getId()).build());
            }
        }

    }

    /**
     * Returns currentDate minus futureDate in milliseconds, which is positive only when futureDate
     * lies in the past.
     */
    private long getTimeDifference(Date currentDate, Date futureDate) {
        // 计算时间差，单位是毫秒
        return currentDate.getTime() - futureDate.getTime();
    }
}
