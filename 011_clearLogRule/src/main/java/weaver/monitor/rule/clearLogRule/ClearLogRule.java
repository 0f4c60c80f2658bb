/*
 * Runs as a cron-scheduled rule that cleans up log files for every enabled log-management row
 * whose clear time is due. For each due row it hands the path, file name and time range to
 * ClearLogHelper. If the log path mentions kafka, it restarts each kafka server in the E10_ELK
 * group, muting status warnings while that server is down. Finally it works out the row's next
 * clear time from the check cycle and the configured HH:mm time, and writes it back through the
 * mapper.
 */
package weaver.monitor.rule.clearLogRule;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.weaver.common.lndevops.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.clearLog.ClearLogHelper;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.warn.WarnDisableCache;
import weaver.monitor.util.SpringContextUtil;

/**
 * 日志定时清理，按清理时间与 time-range 清理
 * kafka日志清理后重启kafka
 */
public class ClearLogRule extends CronScheduleRuleTemplate {

    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);
    private MonitorAgentService server = new MonitorAgentService();

    /**
     * Template hook called on each cron firing; all the work is in clear().
     */
    @Override
    public void process() {
        clear();
    }


    public void clear() {
        System.out.println("开始定时清理");
        // The time is read once, so every row is judged against the same instant, even when a
        // kafka restart makes the loop take minutes.
        Long now = System.currentTimeMillis();
        QueryWrapper<ServerLogManager> queryWrapper = new QueryWrapper<>();
        // Only rows with enable = 1 are loaded; disabled rows are neither cleaned nor rescheduled.
        queryWrapper.eq("enable", 1);
        List<ServerLogManager> serverLogManagers = serverLogManagerMapper.selectList(queryWrapper);
        for (ServerLogManager serverLogManager : serverLogManagers) {
            Date nextClear = serverLogManager.getNextClearTime();
            // Each enabled row must carry a next clear time, because it is dereferenced here.
            Long nextClearTime = nextClear.getTime();
            String checkCycle = serverLogManager.getCheckCycle();//检查周期
            String machineId = serverLogManager.getMachineId();
            String clearCron = serverLogManager.getClearTime();//定时清理的时间
            String timeRange = serverLogManager.getClearTimeRange();//清理的日志时间范围
            String fileName = serverLogManager.getFileName();
            String logPath = serverLogManager.getLogPath();
            // A row runs once now is within ten minutes (600000 ms) of its due time, or at any
            // time when the system property testDleLog is "1". For example, with a due time of
            // 02:00, a run at 01:52 cleans and a run at 01:49 skips.
            if (now < nextClearTime - 600000 && !"1".equals(System.getProperty("testDleLog"))) {
                //检查是否到检查周期运行
                continue;
            }
            System.out.println("准备开始定时清理");
            //清理日志
            Long timediff = ClearLogHelper.parseTimeDiff(timeRange, now, false);
            ClearLogHelper.doClearLog(serverLogManager, machineId, timeRange, fileName, logPath, timediff,false);

            // The match is on a substring, so any path containing kafka, such as /opt/kafka/logs,
            // triggers a restart.
            if (logPath.contains("kafka")) {
                //重启kafka
                List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_ELK");
                for(ServerInfo serverInfo : around_server) {
                    if(serverInfo.getServerName().equals("kafka")){
                        HashMap<String, Object> serverInfoMap = new HashMap<>();
                        serverInfoMap.put("id", serverInfo.getId());
                        //重启期间关闭告警
                        WarnDisableCache.Config.config("AroundServerStatusWarning",serverInfo.getServerName()).disable();
                        ServerAction.getInstance().stopServer(serverInfoMap);
                        logger.info("清理日志 重启kafka"+JSONObject.toJSONString(serverInfo));
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                        logger.info("清理日志 重启kafka"+JSONObject.toJSONString(serverInfo));
                        ServerAction.getInstance().startServer(serverInfoMap);

                        // Polls up to 20 times at 6-second intervals, about two minutes in all. It
                        // stops early once the status code reads 6, or when the thread is
                        // interrupted.
                        for (int i = 0; i < 20; i++) {
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                                break;
                            }
                            if(ServerAction.getInstance().getStatus(serverInfoMap).getServerstatus()==6){
                                break;
                            }
                        }
                        WarnDisableCache.Config.config("AroundServerStatusWarning",serverInfo.getServerName()).enable();
                    }
                }
            }

            // The next clear time is the later of now and the current next clear time, plus the
            // check cycle, with hour and minute then replaced by the configured HH:mm clear time.
            // Seconds and milliseconds come from that base. For
            // example, a run at 02:03:17 with a one-day cycle and 02:00 gives 02:00:17 the next
            // day.
            Long newNextClearTime = ClearLogHelper.parseTimeDiff(checkCycle, Math.max(now, nextClearTime), true);
            Calendar setCalendar = TimeUtil.getCalendar(serverLogManager.getClearTime(), "HH:mm");
            int sethour = setCalendar.get(Calendar.HOUR_OF_DAY);
            int setminute = setCalendar.get(Calendar.MINUTE);
            Calendar nextClearCalendar = Calendar.getInstance();
            nextClearCalendar.setTime(new Date(newNextClearTime));
            nextClearCalendar.set(Calendar.HOUR_OF_DAY, sethour);
            nextClearCalendar.set(Calendar.MINUTE, setminute);
            serverLogManager.setNextClearTime(nextClearCalendar.getTime());
            // Each row is saved as soon as it is handled, so rows already processed keep their new
            // schedule if a later row fails.
            serverLogManagerMapper.updateById(serverLogManager);

        }
    }



    private EventInfo buildEvent(String ip, String serverName) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.setInfoTime(new Date());
        eventInfo.setClusterId("ClearLogRule");
        eventInfo.setVersion("0.0.1");
        eventInfo.setEventName("ClearLogRule");
        eventInfo.setResult(1);
        eventInfo.setEventType(1);
        eventInfo.setEventDesc(serverName + "定时清理日志完成");
        eventInfo.setProblemGroup(0);
        eventInfo.setSignature(null);
        eventInfo.setEventFilePath(null);
        eventInfo.setIp(ip);
        eventInfo.setServername(serverName);
        return eventInfo;
    }

}
