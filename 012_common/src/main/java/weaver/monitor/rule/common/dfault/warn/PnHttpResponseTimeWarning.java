/*
 * Computes a percentile of HTTP response times for one server over a recent window, records it to
 * CSV, and returns it as the warning value. Nothing is computed when no elasticsearch monitor
 * server is available or when the server is on the exclusion list. The window, bucket interval and
 * percentile come from system settings with defaults.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.AroundServerAction;
import weaver.monitor.rule.common.elk.service.PnResponseTimeService;
import weaver.monitor.rule.common.elk.util.CsvWriterUtil;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;

public class PnHttpResponseTimeWarning implements WarnData{
    private final PnResponseTimeService pnResponseTimeService = PnResponseTimeService.getInstance();

    /**
     * Server names skipped by this check, matched exactly against ServerInfo.getServerName().
     */
    private static final List<String> specialServer = new ArrayList<String>(){{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
        add("weaver-gateway");
        add("weaver-open-gateway");
        add("weaver-intunifyauth-backserver");
    }};

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        // Without an available elasticsearch monitor server there is no response-time data to
        // search.
        List<ServerInfo> serverInfos = AroundServerAction.getInstance().getAvailableMonitorServer("elasticsearch");
        if (serverInfos == null || serverInfos.size() == 0) {
            return null;
        }
        // 查询该serverId的serverName
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        // 跳过特殊服务
        if (specialServer.contains(serverInfo.getServerName())) {
            return null;
        }

        String lastTime = SystemSetting.getProperty("warn.pnHttpResponseTime.lastTime", "5m");
        String interval = SystemSetting.getProperty("warn.pnHttpResponseTime.interval", "30s");
        // Defaults are a 5m window, 30s buckets and the 90.0 percentile. A non-numeric percent
        // setting makes parseDouble throw.
        double pNum = Double.parseDouble(SystemSetting.getProperty("warn.pnHttpResponseTime.percent", "90.0"));
        // Searches indexes with prefix "filebeat-sys-http-" on the responseTime field for this
        // server name.
        double responseTimeAvg = pnResponseTimeService.searchLastTimeDataByServerName(serverInfo.getServerName(), lastTime, interval, "filebeat-sys-http-", "responseTime", pNum);

        // The CSV write comes before the NaN check, so empty results are recorded too.
        CsvWriterUtil.writeData(serverInfo.getServerName(), LocalDateTime.now(), responseTimeAvg);
        // NaN marks that no value was found and yields null instead of warning data.
        if (!Double.isNaN(responseTimeAvg)) {
            return WarnRawDataList.newWarnRawDataList(responseTimeAvg);
        } else {
            return null;
        }
    }
}
