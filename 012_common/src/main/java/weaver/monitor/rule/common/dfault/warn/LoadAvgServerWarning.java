/*
 * Server load-average check that passes the data source and conditions to ServerWarning's getData
 * with the metric key serverLoadAvg.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

/**
 * 服务器负载检测
 *
 */
public class LoadAvgServerWarning extends ServerWarning implements WarnData {

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        return super.getData(monitorDataSource, conditions, "serverLoadAvg");
    }

}
