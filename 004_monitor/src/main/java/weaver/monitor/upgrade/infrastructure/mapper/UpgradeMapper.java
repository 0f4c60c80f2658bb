/*
 * Reads and writes the UP_UPGRADE table, which holds upgrade progress keyed by server_id, and
 * holds its per-dialect DDL. The "InEC" methods go through UpDBUtils, with the server id as the
 * first argument. The "InEM" methods and refreshId go through a Spring JdbcTemplate. Both upserts
 * first count the rows for a server_id and then run an UPDATE or an INSERT. refreshId fills in
 * missing ids and then tries to add a primary key. The static block fills sqlmap once, when the
 * class loads.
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
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.Upgrade;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class UpgradeMapper extends UpBaseMapper {

    /**
     * The template is looked up from SpringContextUtil each time an instance is built, not
     * injected, so building an instance needs that lookup to succeed.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(UpgradeMapper.class);
    public static String tableName = "UP_UPGRADE";
    /**
     * Maps a dialect key ("mysql", "h2", "sqlserver", "oracle", "dm", "st", "pg") to the
     * statements that create this table. It is shared by every instance and filled only in the
     * static block.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    /**
     * Builds one Upgrade per matching row and returns an empty list when none match. Unlike
     * getListInEM, it does not set the id.
     */
    public List<Upgrade> getListInEC(String serverId) throws Exception {
        UpDBUtils rs = new UpDBUtils();
        String sql = "select * from " + tableName + " where  server_id=?";
        try {
            // The boolean is true for this query and false for the writes in insertOrUpdate2Ec.
            // serverId is passed both before the SQL and as the bound value.
            rs.executeSqlNew(serverId, sql, true, serverId);
            List<Upgrade> list = new ArrayList<Upgrade>();
            while (rs.next()) {
                Upgrade d = new Upgrade();
                d.setServerId(rs.getString("server_id"));
                d.setStatus(rs.getInt("status"));
                d.setPagestatus(rs.getInt("pagestatus"));
                d.setLogpath(rs.getString("logpath"));
                d.setErrorfile(rs.getString("errorfile"));
                d.setErrorline(rs.getInt("errorline"));
                d.setOperateTime(rs.getString("operate_time"));
                list.add(d);
            }
            return list;
        } catch (Exception e) {
            // The original exception survives only as text in the message. It is not chained as
            // the cause, so its stack trace is lost here.
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public List<Upgrade> getListInEM(String serverId) throws Exception {
        String sql = "select * from " + tableName + " where server_id=?";
        try {
            // A row whose mapping fails shows up as a null element in the list, not as an
            // exception.
            return jdbcTemplate.query(sql, new Object[]{serverId}, upUpgradeBeanRemoteRowMapper);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Being synchronized, this method runs one call at a time per instance, from the count through
     * the write. A count of 2 updates both rows for that server_id; a count of 0 inserts one row
     * with a new id from generateId.
     */
    public synchronized void insertOrUpdate2Em(Upgrade d) throws Exception {
        try {
            int count = jdbcTemplate.queryForObject("select count(1) from " + tableName + " where server_id=?",
                    new Object[]{d.getServerId()}, Integer.class);
            if (count > 0) {
                jdbcTemplate.update("update " + tableName
                                + " set status=?,pagestatus=?,logpath=?,errorfile=?,errorline=?,operate_time=? where server_id=?",
                        new Object[]{d.getStatus(), d.getPagestatus(), d.getLogpath(),
                                d.getErrorfile(), d.getErrorline(), d.getOperateTime(),
                                d.getServerId()});
            } else {
                jdbcTemplate.update("insert into " + tableName + "(id,server_id,status,pagestatus,logpath,errorfile,errorline,operate_time) values(?,?,?,?,?,?,?,?)",
                        new Object[]{generateId(), d.getServerId(), d.getStatus(),
                                d.getPagestatus(), d.getLogpath(), d.getErrorfile(),
                                d.getErrorline(), d.getOperateTime()});
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public synchronized void insertOrUpdate2Ec(Upgrade d) throws Exception {
        UpDBUtils rs = new UpDBUtils();
        try {
            rs.executeSqlNew(d.getServerId(), "select count(1) as cnt from " + tableName + "" +
                    " where server_id=?", true, d.getServerId());
            // If the count query returns no row at all, rs.next() is false and the insert branch
            // runs, the same as a count of 0.
            if (rs.next() && rs.getInt("cnt") > 0) {
                String sql = "update " + tableName + " set status=?," +
                        "pagestatus=?,logpath=?,errorfile=?,errorline=?," +
                        "operate_time=? where server_id=? ";
                // The six SET values come first and server_id comes last, in the order of the
                // placeholders.
                rs.executeSqlNew(d.getServerId(), sql, false, d.getStatus(), d.getPagestatus(),
                        d.getLogpath(), d.getErrorfile(), d.getErrorline(), d.getOperateTime(),
                        d.getServerId());
            } else {
                String sql = "insert into " + tableName + "(id,server_id,status," +
                        "pagestatus,logpath,errorfile,errorline,operate_time) " +
                        "values (?,?,?,?,?,?,?,?) ";
                // The bound values follow the column list: the new id, then server_id, then the
                // remaining fields.
                rs.executeSqlNew(d.getServerId(), sql, false, generateId(), d.getServerId(), d.getStatus(),
                        d.getPagestatus(), d.getLogpath(), d.getErrorfile(), d.getErrorline(),
                        d.getOperateTime());
            }
            return;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * Shared by getListInEM and refreshId. Any exception while reading a column is logged at warn
     * level and the row becomes null.
     */
    private RowMapper<Upgrade> upUpgradeBeanRemoteRowMapper = (rs, rowNum) -> {
        try {
            Upgrade upgrade = new Upgrade();
            upgrade.setId(rs.getString("id"));
            upgrade.setServerId(rs.getString("server_id"));
            upgrade.setStatus(rs.getInt("status"));
            upgrade.setPagestatus(rs.getInt("pagestatus"));
            upgrade.setLogpath(rs.getString("logpath"));
            upgrade.setErrorfile(rs.getString("errorfile"));
            upgrade.setErrorline(rs.getInt("errorline"));
            upgrade.setOperateTime(rs.getString("operate_time"));
            return upgrade;
        } catch (Exception e) {
            logger.warn("UpgradeMapper row mapper error, {}", e.getMessage());
            return null;
        }
    };

    static {
        // The second statement adds id as the first column to a table that was created without it.
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE " + tableName + "(" +
                        "id  decimal(20,0) primary key  comment 'ID', " +
                        "server_id VARCHAR(64) comment '服务id', " +
                        "status int default 0, " +
                        "logpath VARCHAR(500), " +
                        "pagestatus int default 0, " +
                        "errorfile VARCHAR(200), " +
                        "errorline int default 0, " +
                        "operate_time datetime   )",
                " alter table " + tableName + " add id  decimal(20,0) first"));
        // h2 gets its own ArrayList copy of the MySQL statements, so the h2 list can change
        // without touching the fixed-size list for "mysql".
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));

        sqlmap.put("sqlserver",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id  bigint primary key , " +
                                "server_id VARCHAR(64) , " +
                                "status  int   default 0, " +
                                "logpath VARCHAR(500) , " +
                                "pagestatus int  default 0, " +
                                "errorfile VARCHAR(200), " +
                                "errorline int  default 0, " +
                                "operate_time datetime  )"

                ));

        // Oracle keeps operate_time as varchar2(30). The other dialects use datetime, date or
        // timestamp, but every write binds getOperateTime as a String.
        sqlmap.put("oracle",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id number primary key , " +
                                "server_id VARCHAR2(64) , " +
                                "status  int   default 0, " +
                                "logpath VARCHAR2(500) , " +
                                "pagestatus int  default 0, " +
                                "errorfile VARCHAR2(200), " +
                                "errorline int  default 0, " +
                                "operate_time varchar2(30)  )"
                ));

        sqlmap.put("dm",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id number primary key , " +
                                "server_id VARCHAR(64) , " +
                                "status  int   default 0, " +
                                "logpath VARCHAR(500) , " +
                                "pagestatus int  default 0, " +
                                "errorfile VARCHAR(200), " +
                                "errorline int  default 0, " +
                                "operate_time date  )"
                ));
        // "st" reuses the "dm" statements through a separate copy.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));

        sqlmap.put("pg",
                Arrays.asList("CREATE TABLE " + tableName + "(" +
                                "id  bigint primary key , " +
                                "server_id VARCHAR(64) , " +
                                "status  int   default 0, " +
                                "logpath VARCHAR(500) , " +
                                "pagestatus int  default 0, " +
                                "errorfile VARCHAR(200), " +
                                "errorline int  default 0, " +
                                "operate_time timestamp  )"
                ));
    }

    /**
     * For example, take rows (A, null), (A, null) and (B, null). The first A pass gives both A
     * rows one id. The second A pass matches no row, and B gets its own id.
     */
    public void refreshId() {
        String sql = "select * from " + tableName + "  where id is null order by server_id asc";
        // The empty argument array matches a query that has no placeholders.
        List<Upgrade> result = jdbcTemplate.query(sql, new Object[]{},
                upUpgradeBeanRemoteRowMapper);
        for (Upgrade upgrade : result) {
            if (Util.isBlank(upgrade.getId())) {
                // Rows are matched by server_id because they have no id yet. Every row with that
                // server_id and no id receives the same new id.
                boolean success = jdbcTemplate.update("update " + tableName + " set id=? where  server_id=? and id is null",
                        new Object[]{generateId(), upgrade.getServerId()}) > 0;
            }
        }

        try {
            // This fails when a primary key already exists. The failure is printed with its real
            // cause rather than thrown, so refreshId can be run repeatedly.
            jdbcTemplate.update("alter table  " + tableName + " add primary key(id)");
        } catch (Exception e) {
            // The caught exception becomes the cause of a new one. It goes to standard error, then
            // to the log with its full trace, and the method returns normally.
            Exception e1 = new Exception("已添加过主键", e);
            e1.printStackTrace();
            logger.warn("UpgradeMapper add primary key failed, {}", e.getMessage(), e);
        }
    }
}
