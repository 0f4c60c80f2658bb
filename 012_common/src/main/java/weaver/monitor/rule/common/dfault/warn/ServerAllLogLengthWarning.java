/*
 * Reports the current size of a server's log directory, scaled down by 1024 twice, for the server
 * named by SERVERID. getData does nothing in new-style container deployments. It loads the
 * server's ServerLogManager rows and, for each, fetches the single newest ServerLogLength sample
 * recorded in the last two minutes. A manager is skipped when it has no sample, its sample has no
 * per-file length JSON, or it has no directory length. The first manager that passes gives the
 * value; null means none did.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.e10LogLength.ServerLogLength;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogLengthMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务日志大小
 */
public class ServerAllLogLengthWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(ServerAllLogLengthWarning.class);

    private ServerLogLengthMapper serverLogLengthMapper = SpringContextUtil.getBean(ServerLogLengthMapper.class);
    private ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> ruleArgsMap) {
        if (ContainerUtil.isNewContainerDeploy()) return null;
        // Only the first ServerInfo found for the ID is used.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) ruleArgsMap.get("SERVERID")).get(0);

        List<ServerLogManager> serverLogManagerList = serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>()
                .eq(ServerLogManager::getServerId, serverInfo.getId()));
        // No registered log directories for the server means no value and a debug message.
        if (serverLogManagerList.size() == 0) {
            logger.debug("未查询到服务{}日志信息", serverInfo);
            return null;
        }

        for (ServerLogManager serverLogManager : serverLogManagerList){

            // Two minutes means only a fresh sample counts; a stalled collector makes the check
            // yield nothing rather than a stale size.
            Date before2m = DateUtil.offsetMinute(new Date(), -2);
            ServerLogLength serverLogLength = serverLogLengthMapper.selectOne(new LambdaQueryWrapper<ServerLogLength>()
                    .eq(ServerLogLength::getLogManagerId, serverLogManager.getId())
                    .gt(ServerLogLength::getInfoTime, before2m)
                    .orderByDesc(ServerLogLength::getInfoTime)
                    .last("limit 1"));

            // A sample is treated as incomplete when the per-file JSON is missing, even though
            // only the directory length is reported below.
            if (serverLogLength == null || serverLogLength.getLogFileLengthJson() == null) {
                logger.debug("未查询到服务{}最新日志大小数据",  serverInfo);
                continue;
            }

            // The directory length is checked for null separately, because the division below
            // needs a real number.
            if (serverLogLength.getLogDirLength() == null){
                logger.debug("未查询到服务{}日志路径大小数据,文件:{}",  serverInfo, serverLogManager.getLogPath());
                continue;
            }

            // The directory length divided by 1024 twice; for example 524288000 becomes 500. Later
            // log managers are not looked at once one gives a value.
            return WarnRawDataList.newWarnRawDataList(serverLogLength.getLogDirLength()/1024/1024);
        }

        return null;
    }
}
