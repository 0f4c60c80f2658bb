/*
 * Reports network receive data for a server by passing the serverNetRx metric name to the shared
 * ServerWarning lookup.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class NetReadServerWarning extends ServerWarning implements WarnData {
    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {
        return super.getData(monitorDataSource,map,"serverNetRx");
    }


}
