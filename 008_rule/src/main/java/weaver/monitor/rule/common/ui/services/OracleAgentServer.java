package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Oracle数据库代理查询：对监控设置（dbSetting）里的Oracle库直接查询其动态性能视图
 * （TOP SQL、活动会话、表大小、主机信息）；采集的历史数据由MysqlService给出。
 */
public class OracleAgentServer {

    private static final Logger logger = Logger.getLogger(OracleAgentServer.class);

    private static final int TOP = 20;

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** the type of the monitored database (db_type of the monitor settings in use), "" when none */
    public String getDbTypeInfo() {
        List<String> types = jdbcTemplate().queryForList("select db_type from dbSetting where isNow!=0", String.class);
        for (String type : types) {
            if (type != null && !type.trim().isEmpty()) {
                return type.trim().toLowerCase();
            }
        }
        return "";
    }

    /** the monitored Oracle instances, without their passwords */
    public List<Map<String, Object>> getOracle_AgentInstacne(Map<String, Object> requestBody) {
        return jdbcTemplate().queryForList("select id, db_name, url, sourceIP, name, major from dbSetting where db_type='oracle'");
    }

    public Object getOracleAgentData(Map<String, Object> requestBody) {
        return MysqlService.getInstance().getOracleData(requestBody);
    }

    /** the statements of most elapsed time */
    public List<Map<String, Object>> getOracleAgentSQL(Map<String, Object> requestBody) {
        return query(requestBody, "select * from (select sql_id, executions, elapsed_time, cpu_time, buffer_gets, disk_reads,"
                + " substr(sql_text, 1, 200) sql_text from v$sqlarea order by elapsed_time desc) where rownum <= " + TOP);
    }

    /** the whole text of the statement sqlId */
    public List<Map<String, Object>> getOracleShowSQL(Map<String, Object> requestBody) {
        return query(requestBody, "select sql_id, sql_fulltext from v$sqlarea where sql_id = ?", requestBody.get("sqlId"));
    }

    /** the active user sessions */
    public List<Map<String, Object>> getOracle_ActInstanceSQL(Map<String, Object> requestBody) {
        return query(requestBody, "select sid, serial#, username, machine, program, sql_id, event, seconds_in_wait"
                + " from v$session where status = 'ACTIVE' and username is not null");
    }

    /** the statements the active user sessions run */
    public List<Map<String, Object>> getOracleActSQL(Map<String, Object> requestBody) {
        return query(requestBody, "select s.sid, s.username, q.sql_id, substr(q.sql_text, 1, 200) sql_text, q.elapsed_time"
                + " from v$session s join v$sql q on s.sql_id = q.sql_id and s.sql_child_number = q.child_number"
                + " where s.status = 'ACTIVE' and s.username is not null");
    }

    /** the largest tables */
    public List<Map<String, Object>> getOracleTabSQL(Map<String, Object> requestBody) {
        return query(requestBody, "select * from (select owner, segment_name, round(sum(bytes) / 1024 / 1024, 2) size_mb"
                + " from dba_segments where segment_type = 'TABLE' group by owner, segment_name order by 3 desc) where rownum <= " + TOP);
    }

    /** the hosts of the instances */
    public List<Map<String, Object>> getOracle_TopOSHostName(Map<String, Object> requestBody) {
        return query(requestBody, "select inst_id, instance_name, host_name from gv$instance");
    }

    /** the operating system figures of the database host */
    public List<Map<String, Object>> getOracleOSTop(Map<String, Object> requestBody) {
        return query(requestBody, "select stat_name, value from v$osstat");
    }

    /** runs the query on the Oracle of the monitor setting "id" (or the first of "data") */
    private List<Map<String, Object>> query(Map<String, Object> requestBody, String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object id = requestBody.get("id");
        if (id == null && requestBody.get("data") instanceof List && !((List<?>) requestBody.get("data")).isEmpty()) {
            id = ((List<?>) requestBody.get("data")).get(0);
        } else if (id == null) {
            id = requestBody.get("data");
        }
        List<Map<String, Object>> settings = jdbcTemplate().queryForList("select url, name, paw from dbSetting where id=?", id);
        if (settings.isEmpty()) {
            return rows;
        }
        Map<String, Object> setting = settings.get(0);
        try (Connection conn = MysqlUtil.getInstance().getConnection(setting.get("url") + "", setting.get("name") + "", setting.get("paw") + "");
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        row.put(meta.getColumnLabel(i).toLowerCase(), value instanceof java.sql.Clob ? rs.getString(i) : value);
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            logger.error("oracle查询失败：" + sql, e);
        }
        return rows;
    }
}
