/*
 * Records how long each successful server start took, keeps at most the newest ten records per
 * server, and uses those records to fill timing fields on a ServerInfo. One lazily created
 * instance holds a mapper taken from the Spring context when that instance is built. Before a
 * start, setStartTimeParamsBeforeStart takes the median of enabled runtimes and sets status 3 on
 * the server; after it, putServerStartTimeLog stores the new record and trims older ones.
 * setLastStartInfo reads the newest enabled record to show its runtime and flag a warning at a
 * configured number of minutes.
 */
package weaver.monitor.rule.common.bus.complexOpe;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.rank.Median;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.monitor.common.TimeUtil;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.serviceOp.ServerStartTimeLog;
import weaver.monitor.rule.common.mapper.ServerStartTimeLogMapper;
import weaver.monitor.util.SpringContextUtil;

public class ServerStartTimeLogManager {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);
    private ServerStartTimeLogMapper serverStartTimeLogMapper = SpringContextUtil.getBean(ServerStartTimeLogMapper.class);

    private ServerStartTimeLogManager() {

    }

    /**
     * The JVM initialises this holder class on the first getInstance call, so the single instance
     * is built once without explicit locking.
     */
    private static class ServerStartTimeLogManagerHolder {
        private final static ServerStartTimeLogManager HOLDER = new ServerStartTimeLogManager();
    }

    public static ServerStartTimeLogManager getInstance() {
        return ServerStartTimeLogManagerHolder.HOLDER;
    }

    /**
     * 启动成功后存入启动耗时日志
     *
     * @param serverInfo
     * @param startTime
     * @param finishTime
     * @param runtime
     */
    public void putServerStartTimeLog(final ServerInfo serverInfo, boolean startState, final Date startTime, final Date finishTime, final long runtime) {
        try {
            logger.info("执行启动-server-out-startserver:{},返回：{}", serverInfo.getIpPortServerName(), startState);
            if (startState) {
                // Failed starts are only logged, never stored, so the median below reflects
                // successful starts only.
                serverStartTimeLogMapper.insert(ServerStartTimeLog.builder().startTime(startTime).startFinishTime(finishTime)
                        .startRuntime(runtime).serverId(serverInfo.getId()).startState(startState).enable(1).build());
                // Fetches the ten newest records by start time; when ten exist, every other record
                // of this server is deleted. With twelve records the two oldest go; with fewer
                // than ten nothing is deleted.
                List<ServerStartTimeLog> serverStartTimeLogs = serverStartTimeLogMapper.selectList(new LambdaQueryWrapper<ServerStartTimeLog>().eq(ServerStartTimeLog::getServerId
                        , serverInfo.getId()).orderByDesc(ServerStartTimeLog::getStartTime).last("limit " + 10));
                if (serverStartTimeLogs.size() >= 10) {
                    serverStartTimeLogMapper.delete(new LambdaQueryWrapper<ServerStartTimeLog>().eq(ServerStartTimeLog::getServerId
                            , serverInfo.getId()).notIn(ServerStartTimeLog::getId, serverStartTimeLogs.stream().map(ServerStartTimeLog::getId).collect(Collectors.toList())));
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller's start flow continues even when the
            // record was not saved.
            logger.error(e);
        }
    }

    /**
     * 查询出启动耗时中位

     * @param serverInfo
     * @param startTime
     */
    public void setStartTimeParamsBeforeStart(ServerInfo serverInfo, Date startTime) {
        Long avgStartTime = getAvgStartTime(serverInfo);
        setStarting(serverInfo, startTime, avgStartTime);
    }

    /**
     * 查询耗时中位值
     *
     * @param serverInfo
     * @return
     */
    public Long getAvgStartTime(ServerInfo serverInfo) {
        Long avgStartTime = null;
        List<ServerStartTimeLog> historyTimes = serverStartTimeLogMapper.selectList(new LambdaQueryWrapper<ServerStartTimeLog>()
                .eq(ServerStartTimeLog::getServerId, serverInfo.getId()).eq(ServerStartTimeLog::getEnable, 1).orderByDesc(ServerStartTimeLog::getStartRuntime));
        // With no enabled history the result stays null, which makes setStarting leave the server
        // untouched.
        if (historyTimes.size() > 0) {
            Median median = new Median();
            median.setData(historyTimes.stream().map(historyTime -> historyTime.getStartRuntime().longValue() + 0.0).mapToDouble(Double::doubleValue).toArray());
            // For an even count the two middle values are averaged, then the cast truncates:
            // runtimes 4000 and 5001 give 4500.5, returned as 4500.
            avgStartTime = (long) median.evaluate();
        }
        return avgStartTime;
    }

    /**
     * 记录启动中状态
     *
     * @param serverInfo
     * @param startTime
     * @param avgStartTime
     */
    public void setStarting(ServerInfo serverInfo, Date startTime, Long avgStartTime) {
        // Without both a start time and a median nothing is set, so a server with no history keeps
        // its current status.
        if (null == startTime || null == avgStartTime) {
            return;
        }
        serverInfo.setStartAvgRunTime(avgStartTime);
        serverInfo.setStartTime(startTime.getTime());
        serverInfo.setServerstatus(3);
    }

    /**
     * 设置最近一次启动日志信息
     * @param serverInfo
     */

    public void setLastStartInfo(ServerInfo serverInfo) {
        try {
            ServerStartTimeLog serverStartTimeLog = serverStartTimeLogMapper.selectOne(new LambdaQueryWrapper<ServerStartTimeLog>()
                    .eq(ServerStartTimeLog::getServerId, serverInfo.getId()).eq(ServerStartTimeLog::getEnable, 1)
                    .orderByDesc(ServerStartTimeLog::getStartTime).last("limit " + 1));
            if (serverStartTimeLog != null) {
                serverInfo.setStartTime(serverStartTimeLog.getStartTime().getTime());
                Long startRuntime = serverStartTimeLog.getStartRuntime();
                serverInfo.setShowStartRunTime(TimeUtil.formatChinese(startRuntime, true));
                // The threshold is in minutes (default 30) while the runtime is in milliseconds;
                // integer division makes 1,799,999 ms count as 29 minutes, no warning, and
                // 1,800,000 ms as 30, warning. A bad setting value throws and is caught below,
                // after the start time and display text are already set.
                int threshold = Integer.parseInt(SystemSetting.getProperty("start.server.runtime.warn.threshold", "30"));
                if ((startRuntime / 60) / 1000 >= threshold) {
                    serverInfo.setStartRunTimeWarn(true);
                }
            }
        } catch (Exception e) {
            logger.error("启动耗时查询失败", e);
        }
    }
}
