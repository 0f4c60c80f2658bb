/*
 * Raises the server memory usage alert by passing the serverMem key to the shared ServerWarning
 * lookup and returning its result unchanged.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 服务器内存使用率告警
 */
public class MemServerWarning extends ServerWarning implements WarnData{
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        return super.getData(monitorDataSource, conditions,"serverMem");
    }
}
