/*
 * Decides, for the server named by the server_id condition, whether a stop should raise a warning.
 * A per-server counter must reach two suspicious checks in a row before getData returns true. In
 * new container deployments it checks whether servers on the same machine were deleted in the last
 * five minutes, then looks for a recent stopDeployment.json log that mentions the server name.
 * Otherwise checkInVM reads live status and looks for a recent stopserver.json or startserver.json
 * log. A matching stop log resets the counter, a miss increments it, and reaching two resets it
 * and warns.
 */
package weaver.monitor.rule.common.dfault.warn;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerInfoUpdateStatusTime;
import weaver.monitor.rule.common.mapper.OperationLogMapper;
import weaver.monitor.rule.common.mapper.ServerInfoUpdateStatusTimeMapper;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务停止状态预警
 * <p>
 * 连续两次检测到服务停止且没有对应的停止脚本操作日志时预警
 */
public class AppStopStatusWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(AppStopStatusWarning.class);

    /**
     * Both mappers are looked up from the Spring context when each instance is constructed, so the
     * context must be ready before this class is created.
     */
    private OperationLogMapper operationLogMapper = SpringContextUtil.getBean(OperationLogMapper.class);
    private ServerInfoUpdateStatusTimeMapper serverInfoUpdateStatusTimeMapper = SpringContextUtil.getBean(ServerInfoUpdateStatusTimeMapper.class);

    /**
     * Counts consecutive checks without a matching stop log, keyed by server id; static, so the
     * streak is shared by all instances and survives between calls.
     */
    private static Map<String, Integer> count = new ConcurrentHashMap<>();

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

        //新容器环境判断stopDeployment.json脚本日志
        if (ContainerUtil.isNewContainerDeploy()) {

            // Takes the first server returned for the id; an empty result makes get(0) throw
            // IndexOutOfBoundsException.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("server_id")).get(0);

            //查找五分钟内被删除的服务
            Date endDelTime = new Date(); //当前时间为结束时间
            Date startDelTime = DateUtils.addMinutes(endDelTime, -5);  //5分钟前为开始时间
            // If the check runs at time T, only servers on this machine deleted between T minus
            // five minutes and T are considered.
            List<ServerInfo> findServers = ServerInfoManager.getInstance(ActionType.OTHER).getHistoryServerInfosByMachineNameAndDel(serverInfo.getMachineInfo().getMachineName(), startDelTime, endDelTime)
                    .stream()
                    //去掉主监控机器上的服务
                    .filter(serverInfo1 -> !MachineInfoManager.getInstance().isMasterMonitor(serverInfo1.getMachineInfo().getId()))
                    .collect(Collectors.toList());
            // With no recent deletion there is no warning, and the counter keeps its current
            // value.
            if (findServers.size() == 0) {
                return WarnRawDataList.newWarnRawDataList(false);
            } else {
                // Matches logs whose introduce text contains the server name, with a time after
                // the window start and the name stopDeployment.json; the newest row is taken and
                // limit 1 keeps it to one.
                OperationLog operationLog = operationLogMapper.selectOne(new LambdaQueryWrapper<OperationLog>()
                        .like(OperationLog::getIntroduce, serverInfo.getServerName())
                        .gt(OperationLog::getOperationTime, startDelTime)
                        .and((wrapperAnd) -> {
                            LambdaQueryWrapper<OperationLog> wrapper = wrapperAnd.eq(OperationLog::getOperationName, "stopDeployment.json");
                        })
                        .orderByDesc(OperationLog::getOperationTime)
                        .last("limit 1")
                );

                // A stop script log explains the deletion, so the streak starts over.
                if (operationLog != null) {
                    count.put(serverInfo.getId(), 0);
                } else {
                    //连续不存在标记加1
                    Integer c = count.get(serverInfo.getId());
                    if (c == null) {
                        c = 0;
                    }
                    count.put(serverInfo.getId(), ++c);
                }
                //连续不存在那么预警
                if (count.get(serverInfo.getId()) >= 2) {
                    count.put(serverInfo.getId(), 0);
                    return WarnRawDataList.newWarnRawDataList(true);
                } else {
                    return WarnRawDataList.newWarnRawDataList(false);
                }
            }

        } else {
            return WarnRawDataList.newWarnRawDataList(checkInVM(conditions));
        }
    }

    /**
     * Returns a Boolean typed as Object, which getData passes straight to newWarnRawDataList.
     */
    private Object checkInVM(Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("server_id")).get(0);
        ServerAction serverAction = ServerAction.getInstance();
        // Replaces the cached record with the status returned by ServerAction, so the checks below
        // use fresh values.
        serverInfo = serverAction.getStatus(serverInfo);
        try {
            // A monitorstatus of 0 or any serverstatus other than 1 clears the streak; only a
            // monitored server with serverstatus 1 goes on.
            if (serverInfo.getMonitorstatus().intValue() == 0 || serverInfo.getServerstatus().intValue() != 1) {
                count.put(serverInfo.getId(), 0);
                return false;
            }

            //获取服务状态修改时间与操作日志
            ServerInfoUpdateStatusTime serverInfoUpdateStatusTime = serverInfoUpdateStatusTimeMapper.selectById(serverInfo.getId());
            // Without a status-change record the result is false and the counter is left as it
            // was.
            if (serverInfoUpdateStatusTime == null)
                return false;
            //确保近期是修改过状态的,5分钟了还没有停止也不要预警了
            if (System.currentTimeMillis() - serverInfoUpdateStatusTime.getUpdateTime().getTime() > 5 * 60 * 1000)
                return false;

            // The log window opens five minutes before the status change; a change at time U
            // admits logs after U minus five minutes.
            Date fiveMinutesAgo = DateUtils.addMinutes(serverInfoUpdateStatusTime.getUpdateTime(), -5);
            // Unlike the container branch, introduce is matched against the server id, not the
            // server name.
            OperationLog operationLog = operationLogMapper.selectOne(new LambdaQueryWrapper<OperationLog>()
                    .like(OperationLog::getIntroduce, conditions.get("server_id"))
                    .gt(OperationLog::getOperationTime, fiveMinutesAgo)
                    //停止或启动脚本日志
                    .and((wrapperAnd) -> {
                        LambdaQueryWrapper<OperationLog> wrapper = wrapperAnd.eq(OperationLog::getOperationName, "stopserver.json")
                                .or()
                                .eq(OperationLog::getOperationName, "startserver.json");
                    })
                    .orderByDesc(OperationLog::getOperationTime)
                    .last("limit 1")
            );

            //最近执行的是停止脚本，不预警
            if (operationLog != null && operationLog.getOperationName().equals("stopserver.json")) {
                count.put(serverInfo.getId(), 0);
            } else {
                //没有日志或查到启动脚本执行日志，连续标记加1
                Integer c = count.get(serverInfo.getId());
                // Only the newest log is checked, so a startserver.json entry newer than a stop
                // log still counts as a miss.
                if (c == null) {
                    c = 0;
                }
                logger.info("StopStatus:{}", serverInfo);
                count.put(serverInfo.getId(), ++c);
            }
        } catch (Exception e) {
            // Any exception, including a null monitorstatus or serverstatus reaching intValue,
            // clears the streak and gives no warning.
            logger.error("StopStatusERROR:{}", e);
            count.put(serverInfo.getId(), 0);
            return false;
        }
        //连续不存在那么预警
        if (count.get(serverInfo.getId()) >= 2) {
            count.put(serverInfo.getId(), 0);
            return true;

        } else {
            return false;
        }
    }
}
