/*
 * Reports the current size of a microservice server's middleware log for E10_MICRO servers outside
 * new container deployments. It finds the log-manager entries named for the catalina and server
 * middleware logs, then fetches each entry's newest length record from the last ten minutes. The
 * record's JSON array of LogLength entries is filtered to paths ending in catalina.out or
 * server.log. The first manager with a usable entry decides the result, in megabytes; null means
 * no usable data was found.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.e10LogLength.LogLength;
import weaver.monitor.rule.common.entity.e10LogLength.ServerLogLength;
import weaver.monitor.rule.common.entity.log.ServerLogManager;
import weaver.monitor.rule.common.mapper.ServerLogLengthMapper;
import weaver.monitor.rule.common.mapper.ServerLogManagerMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;

public class ServerWebLogLengthWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(ServerWebLogLengthWarning.class);
    private ServerLogLengthMapper serverLogLengthMapper = SpringContextUtil.getBean(ServerLogLengthMapper.class);

    private ServerLogManagerMapper serverLogManagerMapper = SpringContextUtil.getBean(ServerLogManagerMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        if (ContainerUtil.isNewContainerDeploy()) {
            return null;
        }
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // The server type must be non-null; servers of any other type produce no warning.
        if (!serverInfo.getServertype().equals("E10_MICRO")) {
            return null;
        }
        // The nested and() keeps the two log-name alternatives in parentheses, giving serverId =
        // id AND (name = catalina OR name = server), so logs from other servers cannot match
        // through the OR.
        List<ServerLogManager> serverLogManagerList = serverLogManagerMapper.selectList(new LambdaQueryWrapper<ServerLogManager>()
                .eq(ServerLogManager::getServerId, serverInfo.getId())
                .and(wrapper -> wrapper.eq(ServerLogManager::getLogName,
                                "中间件catalina日志")
                        .or(orWrapper -> orWrapper.eq(ServerLogManager::getLogName, "中间件server日志"))));
        if (serverLogManagerList.size() == 0) {
            logger.debug("未查询到服务{}日志信息", serverInfo);
            return null;
        }
        for (ServerLogManager serverLogManager : serverLogManagerList) {
            //查询最近10分钟的数据
            Date before2m = DateUtil.offsetMinute(new Date(), -10);
            // Descending order by time plus "limit 1" makes selectOne receive at most one row,
            // which is the newest record after the cutoff.
            ServerLogLength serverLogLength = serverLogLengthMapper.selectOne(new LambdaQueryWrapper<ServerLogLength>()
                    .eq(ServerLogLength::getLogManagerId, serverLogManager.getId())
                    .gt(ServerLogLength::getInfoTime, before2m)
                    .orderByDesc(ServerLogLength::getInfoTime)
                    .last("limit 1"));
            if (serverLogLength != null && serverLogLength.getLogFileLengthJson() != null) {
                List<LogLength> logLengths = JSONArray.parseArray(serverLogLength.getLogFileLengthJson(), LogLength.class).stream()
                        .filter(logLength -> logLength.getLogPath().endsWith("catalina.out") || logLength.getLogPath().endsWith("server.log"))
                        .collect(Collectors.toList());
                if (logLengths.size() == 0) {
                    logger.debug("未查询到服务中间件{}最新日志大小数据", serverInfo);
                    continue;
                }
                // Only the first filtered entry is examined; if its length is null, the loop moves
                // on to the next manager, not to the next entry.
                if (logLengths.get(0).getLogLength() == null) {
                    logger.debug("未查询到服务中间件{}最新日志大小数据,文件:{}", serverInfo, logLengths.get(0).getLogPath());
                    continue;
                }
                // Divides by 1024 twice using long integer division, dropping the remainder, e.g.
                // 5767168 → 5632 → 5; anything under 1048576 reports 0.
                return WarnRawDataList.newWarnRawDataList(logLengths.get(0).getLogLength().longValue() / 1024 / 1024);
            } else {
                logger.debug("未查询到服务{}最新日志大小数据", serverInfo);
                continue;
            }
        }
        // Reached when no manager had a recent record with a usable length.
        return null;
    }
}
