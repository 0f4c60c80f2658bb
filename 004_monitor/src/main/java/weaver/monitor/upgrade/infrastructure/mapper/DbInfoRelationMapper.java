/*
 * Keeps database-connection details per service in UP_DBINFORELATION, with server_id used as the
 * lookup key. save2Em chooses between update and insert by counting existing rows for that
 * server_id and stamps times with the current time string. Both queries read rows through a mapper
 * that fails the whole query on a bad row. The static DDL map has statements only for mysql and
 * h2; the other database keys map to empty lists.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.DbInfoRelation;
import weaver.monitor.util.SpringContextUtil;

@Component
public class DbInfoRelationMapper extends UpBaseMapper {
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(DbInfoRelationMapper.class);

    public static String tableName = "UP_DBINFORELATION";
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        sqlmap.put("mysql", Arrays.asList(new String[]{
                "CREATE TABLE " + tableName + "(id  decimal(20,0) primary key  comment 'ID', server_name  VARCHAR(128) comment '服务名', db_name VARCHAR(100) not null  comment 'dbname', db_ip VARCHAR(64) comment 'ip', data_id VARCHAR(150), server_id VARCHAR(64)  comment '服务id', ip VARCHAR(64)  , db_url VARCHAR(500) comment '数据库连接url' " +
                        ",create_time datetime comment '创建时间' " +
                        ",update_time datetime comment '更新时间'" +
                        " )",
                " alter table " + tableName + " add ip  VARCHAR(64) ",
                " alter table " + tableName + " add create_time datetime ",
                " alter table " + tableName + " add update_time datetime "
        }));
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", new ArrayList<>());
        sqlmap.put("oracle", new ArrayList<>());
        sqlmap.put("dm", new ArrayList<>());
        sqlmap.put("st", new ArrayList<>());
        sqlmap.put("pg", new ArrayList<>());
    }


    /**
     * Returns every row, for all services.
     */
    public List<DbInfoRelation> queryAllInEm() {
        String sql = "select * from " + tableName;
        List<DbInfoRelation> doList = jdbcTemplate.query(sql, dbInfoRelationBeanRemoteRowMapper);
        return doList;
    }

    /**
     * A null serverId returns no rows, since an SQL equality test against NULL is never true.
     */
    public List<DbInfoRelation> queryByServerIdInEm(String serverId) {
        String sql = "select * from " + tableName + " where server_id=?";
        List<DbInfoRelation> doList = jdbcTemplate.query(sql, new Object[]{serverId}, dbInfoRelationBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Returns true when the update or insert changed at least one row. synchronized covers only
     * this instance, so two calls on the same object cannot interleave their count and write
     * steps.
     */
    public synchronized boolean save2Em(DbInfoRelation d) throws Exception {
        try {

            boolean flag;
            String currentTimeString = TimeUtil.getCurrentTimeString();
            // If any row already has this server_id, all such rows are overwritten and create_time
            // keeps its old value; otherwise a new row gets a generated id with create_time and
            // update_time set to the same timestamp.
            if (jdbcTemplate.queryForObject("select count(1) from " + tableName + " where  server_id=?", new Object[]{d.getServerId()}, Integer.class) > 0) {
                flag = jdbcTemplate.update("update " + tableName + " set server_name=?,db_ip=?,db_name=?,db_url=?,data_id=?,ip=?,update_time=? where server_id=?",
                        new Object[]{d.getServerName(), d.getDbIp(), d.getDbName(), d.getDbUrl(), d.getDataId(), d.getIp(), currentTimeString, d.getServerId()}) > 0;
            } else {
                String sql = "insert into " + tableName + "(id,server_name,db_ip,server_id,db_name,db_url,data_id,ip,create_time,update_time) values (?,?,?,?,?,?,?,?,?,?) ";
                flag = jdbcTemplate.update(sql,
                        new Object[]{generateId(), d.getServerName(), d.getDbIp(), d.getServerId(), d.getDbName(), d.getDbUrl(), d.getDataId(), d.getIp(), currentTimeString, currentTimeString}) > 0;
            }
            return flag;
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception whose message carries the original's
            // text; the original is not attached as the cause.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * ip, create_time and update_time are not read, so those fields stay unset. An exception is
     * logged and rethrown, so the query fails rather than returning a null row.
     */
    private RowMapper<DbInfoRelation> dbInfoRelationBeanRemoteRowMapper = (rs, i) -> {
        try {
            DbInfoRelation d = new DbInfoRelation();
            d.setId(rs.getString("id"));
            d.setServerId(rs.getString("server_id"));
            d.setServerName(rs.getString("server_name"));
            d.setDbIp(rs.getString("db_ip"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setDbUrl(rs.getString("db_url"));
            return d;
        } catch (Exception e) {
            logger.error("DbInfoRelation row mapper error", e);
            throw new SQLException("DbInfoRelation row mapper error", e);
        }
    };
}
