/*
 * Common contract for warning checks: each takes a data source and a condition map and returns raw
 * warning data, or null when an implementation here skips the check.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public interface WarnData {
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions);
}
