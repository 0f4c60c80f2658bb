package weaver.monitor.rule.common.clearLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.util.SpringContextUtil;

/**
 * Clearing of the logs configured in server_log_manager. The clear range (clearTimeRange) and the
 * check cycle (checkCycle) are days ("1" keeps the logs of the last day; a fraction such as
 * "0.5" is half a day). The files are cleared by the agent of the log's machine (action doClear
 * of e-monitor-robot-server): files created before the time are deleted, live logs emptied.
 */
public class ClearLogHelper {

    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The time that the days of the text make from now: back for a clear range (future false,
     * files older than it are cleared), ahead for a check cycle (future true, the next clear).
     */
    public static Long parseTimeDiff(String days, Long now, boolean future) {
        long span = (long) (Double.parseDouble(StringUtils.trim(days)) * DAY);
        return future ? now + span : now - span;
    }

    /**
     * Has the agent of the machine clear the log; warringClear (a clear forced by a disk space
     * warning) also empties the live log files. True when the agent reports the log cleared.
     */
    public static boolean doClearLog(ServerLogManager serverLogManager, String machineId, String timeRange, String fileName,
                                     String logPath, Long timeDiff, boolean warringClear) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            logger.error("清理日志:未找到机器{}", machineId);
            return false;
        }
        String serverName = serverLogManager.getLogName();
        if (StringUtils.isBlank(serverName) && StringUtils.isNotBlank(serverLogManager.getServerId())) {
            serverName = ServerInfoManager.getInstance(ActionType.OTHER).getServerNameByID(serverLogManager.getServerId());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("timeDiff", timeDiff);
        params.put("fileName", fileName);
        params.put("logPath", logPath);
        params.put("serverName", StringUtils.defaultString(serverName));
        params.put("warringClear", warringClear ? "1" : "0");
        String response = HttpClient.doPostSecurity("doClear", "e-monitor-robot-server", machineInfo.getIp(), params, 10 * 60 * 1000, 5000);
        logger.info("清理日志 ip:{} 路径:{} 文件:{} 范围:{}天 响应:{}", machineInfo.getIp(), logPath, fileName, timeRange, response);
        if (StringUtils.isEmpty(response)) {
            return false;
        }
        JSONObject rs = JSON.parseObject(response);
        return rs.getIntValue("status") == 1 && !Boolean.FALSE.equals(rs.getBoolean("data"));
    }

    /**
     * Clears every log configured for the machine of the ip with its clear range, as a disk space
     * shortage asks.
     */
    public static void clearServerLog(String ip) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        if (machineInfo == null) {
            logger.error("清理日志:未找到机器{}", ip);
            return;
        }
        List<ServerLogManager> serverLogManagers = SpringContextUtil.getBean(ServerLogManagerMapper.class)
                .selectList(new LambdaQueryWrapper<ServerLogManager>().eq(ServerLogManager::getMachineId, machineInfo.getId()));
        long now = System.currentTimeMillis();
        for (ServerLogManager serverLogManager : serverLogManagers) {
            try {
                Long timeDiff = parseTimeDiff(serverLogManager.getClearTimeRange(), now, false);
                doClearLog(serverLogManager, machineInfo.getId(), serverLogManager.getClearTimeRange(), serverLogManager.getFileName(),
                        serverLogManager.getLogPath(), timeDiff, true);
            } catch (Exception e) {
                logger.error("清理日志失败:" + serverLogManager.getLogPath(), e);
            }
        }
    }
}
