/*
 * Counts listening ports per server by delegating to ServerWarning's three-argument getData with
 * the "serverPorts" field.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 监听端口数
 */
public class PortCountServerWarning extends ServerWarning implements WarnData {

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        return super.getData(monitorDataSource, conditions, "serverPorts");
    }

}
