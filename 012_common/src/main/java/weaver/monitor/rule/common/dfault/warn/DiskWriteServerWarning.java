/*
 * Delegates to the shared ServerWarning lookup with metric name serverDiskWrite, passing the data
 * source and conditions through unchanged.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Map;

import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class DiskWriteServerWarning extends ServerWarning implements WarnData {

	@Override
	public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
		return super.getData(monitorDataSource,conditions,"serverDiskWrite");
	}

}
