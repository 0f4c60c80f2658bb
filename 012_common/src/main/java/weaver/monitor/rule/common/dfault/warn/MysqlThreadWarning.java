/*
 * Collects the latest running-thread count of each configured MySQL instance for the warning rules
 * to evaluate. For every row of mysqlseting it looks up the newest Mysql_date sample taken in the
 * last five minutes.
 */
package weaver.monitor.rule.common.dfault.warn;

import java.util.List;
import java.util.Map;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.SpringContextUtil;

/**
 * mysql 线程运行数量
 */
public class MysqlThreadWarning implements WarnData {

    /**
     * This is the project's own weaver.monitor.bean.JdbcTemplate type, not Spring's, and it is
     * shared by all instances of the class.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {
        // Produces one entry per configured instance that has a recent sample, carrying
        // msyql_threadRun and the ip column.
        WarnRawDataList rs = WarnRawDataList.newWarnRawDataList();

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from mysqlseting");

        // When no instances are configured the method returns null instead of an empty list.
        if (list == null || list.size() == 0) return null;
        for (Map<String, Object> mysqlseting : list) {
            // The cutoff is now minus 5*60*1000 = 300000 ms. An instance whose newest sample is
            // older than that is skipped.
            List<Map<String, Object>> mysqlDatas = jdbcTemplate.queryForList("select * from Mysql_date where mysqlName=? and times>? order by times desc limit 1", mysqlseting.get("mysqlName"), System.currentTimeMillis() - (5 * 60 * 1000));
            if (mysqlDatas == null || mysqlDatas.size() == 0) continue;
            rs.addData(WarnRawData.builder().data(mysqlDatas.get(0).get("msyql_threadRun")).ip((String) mysqlseting.get("ip")).build());
        }
        return rs;
    }
}
