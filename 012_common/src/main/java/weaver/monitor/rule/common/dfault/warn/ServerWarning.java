/*
 * Base class whose subclasses pass a metric key to getData, which looks up the machine by
 * "machine_id" and returns one numeric value. getWarningData picks the SQL for that key and runs
 * it through the shared JdbcTemplate. Time-series metrics are averaged over the last six minutes,
 * while ports and login users take the newest record. An unknown key or an empty result makes
 * getData return null.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

public abstract class ServerWarning {
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> conditions,String dataType) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(conditions.get("machine_id").toString());
        Map<String, Object> rawData = getWarningData(machineInfo, dataType);
        // Both a null map (unknown type) and an empty map (no row) lead to a null result;
        // otherwise the value passed on is the Double stored under "avg".
        if (rawData != null && rawData.size() > 0) {
            return WarnRawDataList.newWarnRawDataList(rawData.get("avg"));
        }
        return null;
    }

    /**
     * 查询告警数据
     */
    private Map<String, Object> getWarningData(MachineInfo machineInfo, String type) {
        Map<String, Object> rs = new HashMap<>();
        String sql = null;
        // The window start is now minus 360000 ms (6 × 60 × 1000), formatted as a string that is
        // compared with INFO_TIME.
        String startTime = sdf.format(System.currentTimeMillis() - (6 * 60 * 1000));
        if ("cpu".equals(type)) {
            sql = "select avg(TOTAL_CPU * 100) as AVG_VALUE from CPU_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverMem".equals(type)) {
            sql = "select avg(MEMUSAGE  * 100) as AVG_VALUE from MEM_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverPorts".equals(type)) {
            sql = "select PORTS as AVG_VALUE from PORT_INFO  where  IP=? order by INFO_TIME desc limit 1";
        } else if ("serverLoadAvg".equals(type)) {
            sql = "select avg(LOADAVG15) as AVG_VALUE from LOADAVG_INFO where  INFO_TIME > ? and IP=?";
        } else if ("serverNetRx".equals(type)) {
            sql = "select AVG(RXKB) AVG_VALUE from NET_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverNetTx".equals(type)) {
            sql = "select AVG(TXKB) AVG_VALUE from NET_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverDiskRead".equals(type)) {
            sql = "select AVG(`READ`) AVG_VALUE  from IO_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverDiskWrite".equals(type)) {
            sql = "select AVG(`WRITE`) AVG_VALUE  from IO_INFO where INFO_TIME > ? and IP=?";
        } else if ("serverLoginUsers".equals(type)) {
            sql = "select USERS as AVG_VALUE  from USER_INFO where  IP=? order by INFO_TIME desc limit 1";
        }
        if (sql == null) {
            return null;
        }
        Map<String, Object> map = null;
        // These two queries bind only the IP; all the others bind the start time and then the IP,
        // matching the order of their placeholders.
        if ("serverLoginUsers".equals(type) || "serverPorts".equals(type)) {
            // No row may be returned, e.g. a machine with no port or user record yet, so the
            // list form is used. Aggregate queries always return one row.
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, machineInfo.getIp());
            map = rows.isEmpty() ? null : rows.get(0);
        } else {
            // queryForMap needs exactly one row; an aggregate gives one row even with no data in
            // the window, with AVG_VALUE null.
            map = jdbcTemplate.queryForMap(sql, startTime, machineInfo.getIp());
        }
        if (map == null || map.isEmpty()) {
            return rs;
        }
        // 取小数
        double avgValue = toDouble("" + map.get("AVG_VALUE"), 0);
        rs.put("avg", avgValue);
        return rs;
    }

    /**
     * Any parse failure is swallowed and the int default is returned widened to double.
     */
    private double toDouble(String str, int defaultInt) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
        }
        return defaultInt;
    }
}
