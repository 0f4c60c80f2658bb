/*
 * Reports whether a user stopped a monitored server through the monitor within the last five
 * minutes, using the operation log. Container deployments look for "stopDeployment.json" entries
 * whose introduce text contains the server name. Other deployments go to checkInVm, which looks
 * for "stopserver.json" entries containing the server id. Both paths share the static idCache and
 * replace their key's id set after each check. So a warning is raised only when matching logs
 * exist and some id was not seen by the previous check for that key.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/*
 * 服务被人为进行kill
*/
public class UserOnMonitorStopServerWarning implements WarnData {

    private OperationLogMapper operationLogMapper = SpringContextUtil.getBean(OperationLogMapper.class);
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    private SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    /**
     * The map is static, so all instances share it. It maps a server name or server id to the
     * operation log ids found by the last check for that key.
     */
    private static Map<String, Set<Integer>> idCache = new ConcurrentHashMap<>();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            //容器版本用停止接口的操作日志
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("server_id")).get(0);
            // The five-minute bound is passed as a Date here, while checkInVm passes a string
            // formatted with sdf.
            Date startDelTime = DateUtils.addMinutes(new Date(), -5);
            List<OperationLog> operationLogs = operationLogMapper.selectList(new LambdaQueryWrapper<OperationLog>()
                    .like(OperationLog::getIntroduce, serverInfo.getServerName())
                    .gt(OperationLog::getOperationTime, startDelTime)
                    .eq(OperationLog::getOperationName, "stopDeployment.json")
                    .orderByDesc(OperationLog::getOperationTime)
            );
            try {
                if (operationLogs.size() > 0) {
                    // A missing or empty set means the previous check found no logs, so any log
                    // found now counts as new.
                    if (idCache.get(serverInfo.getServerName()) == null || idCache.get(serverInfo.getServerName()).size() <= 0) {
                        //首次发现，告警
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                    // Example: the cache holds {7, 8} and the query returns ids 8 and 9. Id 9 is
                    // not cached, so the result is true; a query returning only 7 and 8 gives
                    // false.
                    if (operationLogs.stream().anyMatch(operationLog -> !idCache.get(serverInfo.getServerName()).contains(operationLog.getId()))) {
                        //有新的操作
                        return WarnRawDataList.newWarnRawDataList(true);
                    }
                }
                return WarnRawDataList.newWarnRawDataList(false);
            } finally {
                //每次重新缓存id
                idCache.put(serverInfo.getServerName(), operationLogs.stream().map(OperationLog::getId).collect(Collectors.toSet()));
            }
        }
        return checkInVm(conditions);
    }

    /**
     * Uses the same new-id logic as the container branch, with the server id as both the search
     * text and the cache key.
     */
    private WarnRawDataList checkInVm(Map<String, Object> conditions) {
        String serverId = (String) conditions.get("server_id");
        // 1000 * 60 * 5 = 300,000 ms, a five-minute window formatted as a date-time string.
        String startTime = sdf.format(System.currentTimeMillis() - 1000 * 60 * 5);
        List<OperationLog> operationLogs = operationLogMapper.selectList(
                new LambdaQueryWrapper<OperationLog>()
                        .gt(OperationLog::getOperationTime, startTime)
                        .eq(OperationLog::getOperationName, "stopserver.json")
                        .like(OperationLog::getIntroduce, serverId)
        );
        try {
            if (operationLogs.size() > 0) {
                if (idCache.get(serverId) == null || idCache.get(serverId).size() <= 0) {
                    //首次发现，告警
                    return WarnRawDataList.newWarnRawDataList(true);
                }
                if (operationLogs.stream().anyMatch(operationLog -> !idCache.get(serverId).contains(operationLog.getId()))) {
                    //有新的操作
                    return WarnRawDataList.newWarnRawDataList(true);
                }
            }
            return WarnRawDataList.newWarnRawDataList(false);
        } finally {
            //每次重新缓存id
            idCache.put(serverId, operationLogs.stream().map(OperationLog::getId).collect(Collectors.toSet()));
        }
    }
}
