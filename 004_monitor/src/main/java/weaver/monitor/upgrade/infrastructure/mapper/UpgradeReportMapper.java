/*
 * Stores upgrade reports in UP_UPGRADE_REPORT, one per task, server and report type, and holds the
 * table's per-dialect DDL. Every read and write goes through a JdbcTemplate taken from
 * SpringContextUtil. saveOrUpgrade2Em shortens oversized title and detail text, then either
 * updates the live row for the same task, server and report-type key or inserts a new one. The
 * shared row mapper turns report_type back into a ReportEnum. Both getListInEM overloads use it.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpgradeReport;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class UpgradeReportMapper extends UpBaseMapper {

    /**
     * The lookup runs when an instance is created, so each new UpgradeReportMapper needs
     * SpringContextUtil to supply a JdbcTemplate at that moment.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(UpgradeReportMapper.class);
    public static String tableName = "UP_UPGRADE_REPORT";
    /**
     * Dialect key to the statements for this table, filled once in the static block and shared by
     * all instances.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    /**
     * No deleted filter is applied, so rows with any deleted value are returned. A row whose
     * mapping failed appears as a null element.
     */
    public List<UpgradeReport> getListInEM(String taskId) throws Exception {
        String sql = "select * from " + tableName + " where task_id=?";
        try {
            return jdbcTemplate.query(sql, new Object[]{taskId}, upUpgradeReportBeanRemoteRowMapper);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * report_type is compared as the stored string, which saveOrUpgrade2Em writes as
     * getReportType().getKey(). Callers must therefore pass that key, not an enum name.
     */
    public List<UpgradeReport> getListInEM(String taskId, String report_type) throws Exception {
        String sql = "select * from " + tableName + " where task_id=? and report_type = ?";
        try {
            return jdbcTemplate.query(sql, new Object[]{taskId, report_type}, upUpgradeReportBeanRemoteRowMapper);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Returns true when the UPDATE or INSERT changed at least one row. An update rewrites only
     * title, detail and record_time, so ip and server_name keep the values from the first insert.
     */
    public boolean saveOrUpgrade2Em(UpgradeReport d) throws Exception {
        try {
            String title = Util.null2String(d.getTitle());
            // Long titles keep their head and tail plus the original length. For example, a
            // 400-character title becomes its first 140 characters, then "......", then its last
            // 140, then "--length(400)".
            if (title.length() > 300) {
                title = title.substring(0, 140) + "......" + title.substring(title.length() - 140) + "--length(" + title.length() + ")";
            }
            String detail = Util.null2String(d.getDetail());
            // A long detail keeps its first 2,500,000 and last 250,000 characters. For example, a
            // 6,000,000-character detail becomes 2,500,000 + 6 + 250,000 + 17
            // ("--length(6000000)") = 2,750,023 characters.
            if (detail.length() > 5000000) {
                detail = detail.substring(0, 2500000) + "......" + detail.substring(detail.length() - 250000) + "--length(" + detail.length() + ")";
            }
            boolean success = false;
            // Only rows with deleted=0 are counted. A null report type throws inside the try and
            // leaves as the wrapped Exception.
            int count = jdbcTemplate.queryForObject("select count(1) from " + tableName + " where deleted=0 and  task_id=? and server_id=? and report_type=?",
                    new Object[]{d.getTaskId(), d.getServerId(), d.getReportType().getKey()}, Integer.class);
            if (count > 0) {
                // The WHERE clause matches the count query, so every live duplicate gets the same
                // new values. record_time is reset to the current time string on each save.
                success = jdbcTemplate.update("update " + tableName + " set title=?,detail=?,record_time=? where deleted=0 and  task_id=? and server_id=? and report_type=?",
                        new Object[]{
                                title, detail, TimeUtil.getCurrentTimeString(),
                                d.getTaskId(), d.getServerId(), d.getReportType().getKey()
                        }) > 0;
            } else {
                String sql = "insert into " + tableName + "(id,task_id,server_id,ip,server_name,title,report_type,detail,record_time,deleted) " +
                        "values (?,?,?,?,?,?,?,?,?,?) ";
                // ip and server_name are written only here. deleted starts at 0, so the row
                // matches later counts.
                success = jdbcTemplate.update(sql, generateId(), d.getTaskId(), d.getServerId(),
                        d.getIp(), d.getServerName(), title, d.getReportType().getKey(), detail,
                        TimeUtil.getCurrentTimeString(), 0) > 0;
            }
            return success;
        } catch (Exception e) {
            // Only the text of the original exception is kept. It is not attached as the cause.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * keyOf turns the stored key back into the enum. Any exception while building a report is
     * logged at warn level, and that row becomes null in the result list.
     */
    private RowMapper<UpgradeReport> upUpgradeReportBeanRemoteRowMapper = (rs, rowNum) -> {
        try {
            UpgradeReport report = new UpgradeReport();
            report.setId(rs.getString("id"));
            report.setTaskId(rs.getString("task_id"));
            report.setServerId(rs.getString("server_id"));
            report.setServerName(rs.getString("server_name"));
            report.setIp(rs.getString("ip"));
            report.setTitle(rs.getString("title"));
            report.setReportType(UpgradeReport.ReportEnum.keyOf(rs.getString("report_type")));
            report.setDetail(rs.getString("detail"));
            report.setRecordTime(rs.getString("record_time"));
            return report;
        } catch (Exception e) {
            logger.warn("UpgradeReportMapper row mapper error, {}", e.getMessage());
            return null;
        }
    };

    static {
        // After the CREATE TABLE, the MySQL list adds a task_id index and then alters an existing
        // table: detail becomes MEDIUMTEXT and the report_type column is added.
        sqlmap.put("mysql",
                Arrays.asList(
                        "create table " + tableName + " (" +
                                "id  decimal(20,0) primary key  comment 'ID', " +
                                "task_id varchar(64), " +
                                "server_id varchar(64), " +
                                "server_name VARCHAR(180) comment '服务名', " +
                                "title  VARCHAR(310)    comment '日志标题', " +
                                "report_type  VARCHAR(150)    comment '日志类型', " +
                                "ip VARCHAR(64) comment 'ip', " +
                                "detail MEDIUMTEXT comment '报告对应的内容', " +
                                "record_time datetime comment '操作日期时间', " +
                                "deleted int default 0 comment '删除标记' " +
                                " )",
                        " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)",
                        " alter table " + tableName + " modify detail MEDIUMTEXT ",
                        " alter table " + tableName + " add report_type  VARCHAR(150) "
                ));
        // h2 uses a separate mutable copy of the four MySQL statements.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));

        sqlmap.put("sqlserver",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id  bigint primary key , " +
                                "task_id  VARCHAR(64) , " +
                                "server_id  VARCHAR(64) , " +
                                "server_name VARCHAR(180) , " +
                                "title  VARCHAR(310)  , " +
                                "report_type  VARCHAR(150)  , " +
                                "ip VARCHAR(64) , " +
                                "detail text , " +
                                "record_time datetime , " +
                                "deleted int default 0  )"
                        , " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"
                ));

        // Oracle drops the index named ..._index_id before creating the task_id index, and it
        // stores record_time as varchar2(30).
        sqlmap.put("oracle",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id number primary key , " +
                                "task_id  VARCHAR2(64) , " +
                                "server_id  VARCHAR2(64) , " +
                                "server_name VARCHAR2(180) , " +
                                "title  VARCHAR2(310) , " +
                                "report_type  VARCHAR2(150) , " +
                                "ip VARCHAR2(64) , " +
                                "detail clob , " +
                                "record_time varchar2(30), " +
                                " deleted int default 0  )"
                        , " drop index " + tableName + "_index_id ON " + tableName
                        , " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"
                ));

        sqlmap.put("dm",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id number primary key , " +
                                "task_id  VARCHAR(64) , " +
                                "server_id  VARCHAR(64) , " +
                                "server_name VARCHAR(180) , " +
                                "title  VARCHAR(310)  , " +
                                "report_type  VARCHAR(150)  , " +
                                "ip VARCHAR(64) , " +
                                "detail clob , " +
                                "record_time date, " +
                                " deleted int default 0  )"
                        , " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"
                ));
        // "st" shares the "dm" statements through its own copy.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));

        // PostgreSQL keeps detail as text and record_time as timestamp.
        sqlmap.put("pg",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id  bigint primary key , " +
                                "task_id  VARCHAR(64) , " +
                                "server_id  VARCHAR(64) , " +
                                "server_name VARCHAR(180) , " +
                                "title  VARCHAR(310)  , " +
                                "report_type  VARCHAR(150)  , " +
                                "ip VARCHAR(64) , " +
                                "detail text , " +
                                "record_time timestamp, " +
                                " deleted int default 0  )"
                        , " create index " + tableName + "_index_task_id ON " + tableName + "(task_id)"
                ));
    }
}
