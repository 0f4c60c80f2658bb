/*
 * Supplies the latest queries-per-second figure of a Redis instance as one warning value. getData
 * resolves the server from the SERVERID rule argument and stops with null unless it is an
 * "around_server" named "redis". It then pairs the server's machine IP with redisSeting rows and
 * reads the newest RedisData row for that row's redisname. Null means the rule has no current
 * data: no settings, no IP match or no sample in the last five minutes.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.RedisData;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.RedisDataMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class RedisQPSWarning implements WarnData {

    private static RedisDataMapper redisDataMapper = SpringContextUtil.getBean(RedisDataMapper.class);
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> ruleArgsMap) {
        // Only the first ServerInfo found for the ID is used.
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) ruleArgsMap.get("SERVERID")).get(0);

        if (!serverInfo.getServertype().equals("around_server")) return null;
        if (!serverInfo.getServerName().equals("redis")) return null;

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from redisSeting");
        if (list == null || list.size() == 0) return null;

        String ip = serverInfo.getMachineInfo().getIp();

        for (Map<String, Object> redisseting : list) {
            // Rows are tried in the order the query returns them, and a matching row without a
            // recent sample falls through to the next one.
            if (ip.equals(redisseting.get("ip"))) {

                // The window is strict: a sample stamped exactly five minutes ago is excluded.
                RedisData redisData = redisDataMapper.selectOne(new LambdaQueryWrapper<RedisData>()
                        .eq(RedisData::getRedisName, redisseting.get("redisname"))
                        .gt(RedisData::getTimes, DateUtil.offsetMinute(new Date(), -5))
                        .orderByDesc(RedisData::getTimes)
                        .last("limit 1")
                );
                if (redisData != null) {
                    // getRedisQps is text and is parsed as a double; a malformed or null value
                    // throws rather than producing null.
                    return WarnRawDataList.newWarnRawDataList(Double.parseDouble(redisData.getRedisQps()));
                }
            }
        }

        return null;
    }
}
