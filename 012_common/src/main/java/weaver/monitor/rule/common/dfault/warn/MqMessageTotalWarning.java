/*
 * For a SERVERID whose server has type around_server and name rabbitmq, reads the stored queue
 * totals for that server's IP from the last five minutes and returns one WarnRawData per queue
 * holding the smallest total in that window, with the queue name in the detail text. Any other
 * server yields null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.Date;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.SpringContextUtil;

public class MqMessageTotalWarning implements WarnData {
    /**
     * Fetched from the Spring context once, when the class is initialised, and shared by every
     * instance, so the context must be ready before this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID((String) conditions.get("SERVERID")).get(0);
        if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("rabbitmq")) {
            String ip = serverInfo.getMachineInfo().getIp();
            Date now = new Date();
            Date before5Min = DateUtils.addMinutes(now, -5);
            // The queues of this server's address; the window is (now-5min, now], passed as "yyyy-MM-dd HH:mm:ss" strings.
            String sql = "select queue_name,min(total) minTotal from rabbitmq_message where ip = ? and create_time > ? and create_time <= ? group by queue_name ;";
            List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, new Object[]{ip, DateUtils.formateDate(before5Min.getTime(), "yyyy-MM-dd HH:mm:ss"), DateUtils.formateDate(now.getTime(), "yyyy-MM-dd HH:mm:ss")});
            // When no rows fall in the window, an empty list is returned, not null as for other
            // servers.
            WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();
            for (Map<String, Object> mqMonitorMessage : list) {
                // The data is the minimum per queue: totals of 120, 80 and 95 in the window give
                // 80.
                warnRawDataList.addData(WarnRawData.builder().ip(ip).data(mqMonitorMessage.get("minTotal")).detail(",(队列名" + mqMonitorMessage.get("queue_name") + ")").build());
            }
            return warnRawDataList;
        }
        return null;
    }
}
