/*
 * Checks the binary-log settings of each MySQL instance in the mysqlSeting table, once a day at a
 * configured HH:mm time. For each row it opens a direct JDBC connection through MysqlUtil and runs
 * SHOW VARIABLES for log_bin and binlog_format. It adds a warning entry keyed by mysqlname when
 * log_bin is not ON, and another when the format is neither MIXED nor ROW. Outside the trigger
 * minute it returns null rather than a list.
 */
package weaver.monitor.rule.common.dfault.warn;

import cn.hutool.core.date.DateUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.MonitorDataSource;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.warn.entity.WarnRawData;
import weaver.monitor.rule.common.warn.entity.WarnRawDataList;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

public class MysqlLogWarning implements WarnData {

    private static final Logger logger = Logger.getLogger(MysqlLogWarning.class);

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    @Override
    public WarnRawDataList getData(MonitorDataSource monitorDataSource, Map<String, Object> map) {

        WarnRawDataList warnRawDataList = WarnRawDataList.newWarnRawDataList();
        String propTime = PropUtil.getProperties(new File(RuntimeUtil.getMonitorAppConf(), "warnCheck.properties").getAbsolutePath(), "warn.check.time.MysqlLogWarning");
        if (StringUtils.isBlank(propTime)) {
            propTime = "06:05";
        }
        String nowTime = DateUtil.format(new Date(), "HH:mm");
        // The time comes from warn.check.time.MysqlLogWarning. With the default 06:05, a call at
        // 06:05:30 proceeds and a call at 06:06 returns null.
        if (!StringUtils.equalsIgnoreCase(propTime, nowTime.trim())) {
            return null;
        }

        List<Map<String, Object>> list = jdbcTemplate.queryForList("select id, url,mysqlname,sourceIP,name ,major,paw from mysqlSeting ");
        for (Map<String, Object> map2 : list) {
            Connection conn;
            // String concatenation turns a missing column into the text "null" rather than a null
            // value.
            String url = map2.get("url") + "";
            String name = map2.get("name") + "";
            String paw = map2.get("paw") + "";
            String mysqlname = map2.get("mysqlname") + "";
            conn = MysqlUtil.getInstance().getConnection(url, name, paw);

            try {
                // An instance that cannot be connected is skipped without a warning entry.
                if (conn == null) {
                    continue;
                }

                PreparedStatement ps = conn.prepareStatement("SHOW VARIABLES LIKE 'log_bin'");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    String Value = rs.getString("Value");
                    // Any value other than ON in any case adds an entry, including a null column
                    // value, so one instance can contribute up to two entries.
                    if (!StringUtils.equalsIgnoreCase(Value, "on")) {
                        warnRawDataList.addData(WarnRawData.builder().key(mysqlname).data(true).detail("\r\n" + "log_bin:" + Value + ",mysql binLog没有开启！").build());
                    }
                }


                ps = conn.prepareStatement("SHOW VARIABLES LIKE 'binlog_format'");
                rs = ps.executeQuery();

                if (rs.next()) {
                    String Value = rs.getString("Value");
                    // MIXED and ROW are accepted in any case, while STATEMENT, for example, adds
                    // an entry.
                    if (!StringUtils.equalsIgnoreCase(Value, "mixed") && !StringUtils.equalsIgnoreCase(Value, "row")) {
                        warnRawDataList.addData(WarnRawData.builder().key(mysqlname).data(true).detail("\r\n" + "log_bin:" + Value + ",mysql 日志不符合要求（mixed/row）！").build());

                    }
                }
            } catch (Exception e) {
                // Only the message is logged, and entries already added for this instance stay in
                // the list.
                logger.error("mysql监控采集数据失败：{}", e.getMessage());
            }
            //关闭连接
            MysqlUtil.getInstance().closeConn(conn);

        }

        // The list is empty when every reachable instance passes or none can be reached.
        return warnRawDataList;

    }
}
