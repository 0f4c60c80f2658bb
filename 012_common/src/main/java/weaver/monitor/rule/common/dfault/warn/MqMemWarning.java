/*
 * Reports RabbitMQ memory usage as a percentage for an around_server entry named rabbitmq. It uses
 * the newest MqMonitor sample for that machine's IP taken in the last five minutes. Any other
 * server, or no recent sample, gives null.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Date;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.MqMonitor;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.MqMonitorMapper;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public class MqMemWarning implements WarnData {
    private static MqMonitorMapper mqMonitorMapper = SpringContextUtil.getBean(MqMonitorMapper.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("rabbitmq")) {
            String ip = serverInfo.getMachineInfo().getIp();
            // Samples older than five minutes are ignored, so a stopped collector yields no value
            // rather than a stale one.
            MqMonitor mqMonitor = mqMonitorMapper.selectOne(new LambdaQueryWrapper<MqMonitor>().eq(MqMonitor::getIp, ip).
                    gt(MqMonitor::getCreateTime, DateUtil.offsetMinute(new Date(), -5)).orderByDesc(MqMonitor::getCreateTime).last("limit 1"));
            if (mqMonitor != null) {
                // The value is computed in double, e.g. 512 used of a 2048 limit gives 25.0; a
                // zero limit gives Infinity or NaN instead of an exception.
                return WarnRawDataList.newWarnRawDataList(100.0 * mqMonitor.getMemUsed() / mqMonitor.getMemLimit());
            }
            return null;
        }
        return null;
    }
}
