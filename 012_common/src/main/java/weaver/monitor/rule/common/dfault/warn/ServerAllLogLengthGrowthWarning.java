/*
 * Reports how fast a server's log directory grows, in megabytes per minute, for a warning rule. It
 * looks up the server named by the SERVERID rule argument, then the log managers registered for
 * that server. For each manager it loads size samples from the last 30 minutes, newest first, and
 * derives growth from the newest and oldest samples. The first manager whose samples span at least
 * one whole minute gives the result. If none does, the result is null.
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
 * 服务每分钟增长日志
 */
public class ServerAllLogLengthGrowthWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(ServerAllLogLengthGrowthWarning.class);

    /**
     * Both mappers are fetched from the Spring context when the object is built, so the context
     * must be ready before instantiation.
     */
    private ServerLogLengthMapper serverLogLengthMapper = SpringContextUtil.getBean(ServerLogLengthMapper.class);
    private ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> ruleArgsMap) {
        // Under the new container deployment this rule yields no data at all.
        if (ContainerUtil.isNewContainerDeploy()) return null;

        // SERVERID must be a String in the rule arguments, and only the first matching server is
        // used.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) ruleArgsMap.get("SERVERID")).get(0);

        List<ServerLogManager> serverLogManagerList = serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>()
                .eq(ServerLogManager::getServerId, serverInfo.getId()));
        if (serverLogManagerList.size() == 0) {
            logger.debug("未查询到服务{}日志信息", serverInfo);
            return null;
        }

        for (ServerLogManager serverLogManager : serverLogManagerList){

            // The cutoff is 30 minutes before now, and only samples strictly newer than it are
            // read.
            Date before10m = DateUtil.offsetMinute(new Date(), -30);
            List<ServerLogLength> serverLogLengths = serverLogLengthMapper.selectList(new LambdaQueryWrapper<ServerLogLength>()
                    .eq(ServerLogLength::getLogManagerId, serverLogManager.getId())
                    .gt(ServerLogLength::getInfoTime, before10m)
                    .orderByDesc(ServerLogLength::getInfoTime)
            );

            if (serverLogLengths == null || serverLogLengths.size() == 0) {
                logger.debug("未查询到服务{}最近30分钟内日志大小数据",  serverInfo );
                continue;
            }

            int length = serverLogLengths.size();
            // Whole minutes between newest and oldest sample, truncated: a gap of 1,470,000 ms
            // gives 24.
            long dataTime = (serverLogLengths.get(0).getInfoTime().getTime() - serverLogLengths.get(length-1).getInfoTime().getTime()) /1000/60;
            if (dataTime == 0) {
                logger.debug("服务{}最近30分钟内日志大小数据跨度不足一分钟", serverInfo);
                continue;
            }
            // Size difference divided by minutes, then by 1024 twice: 50,331,648 bytes over 24
            // minutes gives 2.
            return WarnRawDataList.newWarnRawDataList((serverLogLengths.get(0).getLogDirLength() - serverLogLengths.get(length-1).getLogDirLength()) / dataTime /1024/1024);
        }

        return null;
    }
}
