/*
 * Delegates to the shared ServerWarning lookup with metric name serverDiskRead, passing the data
 * source and conditions through unchanged.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class DiskReadServerWarning extends ServerWarning implements WarnData {

	@Override
	public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {

		return super.getData(monitorDataSource,conditions,"serverDiskRead");
	}

}
