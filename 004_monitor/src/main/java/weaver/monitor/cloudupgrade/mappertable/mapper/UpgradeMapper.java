/*
 * Stores and reads upgrade-status records in the CLOUD_UP_UPGRADE table, one logical record per
 * server_id, against two targets: the local database through the Spring JdbcTemplate ("EM"
 * methods) and a database reached through CloudDBUtilsE10 keyed by serverId ("EC" methods). Each
 * target has a create-table method, a query-by-server method and an insert-or-update method, so
 * the table should be created before the others are used on that target. Failures in the query and
 * write methods are rethrown as a generic Exception whose message embeds the original exception
 * text.
 */
package weaver.monitor.cloudupgrade.mappertable.mapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.cloudupgrade.mappertable.entity.Upgrade;
import weaver.monitor.cloudupgrade.util.CloudDBHelper;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.util.SpringContextUtil;

@Component
public class UpgradeMapper extends BaseMapper {
    /**
     * Looked up from the Spring context at construction time rather than injected, so the context
     * must already hold a JdbcTemplate when this mapper is instantiated.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static String tableName = "CLOUD_UP_UPGRADE";

    /**
     * MySQL DDL; the id column auto-increments, so inserts below never supply id. It is also the
     * only DDL createTableInEm runs.
     */
    private String sql_mysql = "CREATE TABLE "+tableName+"(id int auto_increment primary key, server_id VARCHAR(64) comment '服务id', status int default 0, " +
            "logpath VARCHAR(500), pagestatus int default 0, errorfile VARCHAR(200), errorline int default 0, operate_time datetime   )";

    /**
     * SQL Server variant of the same columns, using IDENTITY(1,1) for id; chosen only in
     * createTableInEc when the reported database type is "sqlserver".
     */
    private String sql_sqlserver = "CREATE TABLE "+tableName+"(id int IDENTITY (1, 1) NOT NULL , server_id VARCHAR(64) , status  int " +
            " default 0 , logpath VARCHAR(500) , pagestatus int default 0, errorfile VARCHAR(200), errorline int default 0, operate_time datetime  )";

    /**
     * 查询升级记录list
     */
    public List<Upgrade> getListInEC(String serverId) throws Exception {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        String sql = "select * from " + tableName +" where  server_id=?";
        Upgrade d = null;
        try {
            // The true flag is passed for reads and false for the writes and DDL elsewhere in this
            // class; the serverId is passed both to pick the target and as the bound parameter.
            rs.executeSqlNew(serverId,sql, true,new Object[]{serverId});
            List<Upgrade> list = new ArrayList<Upgrade>();
            while (rs.next()) {
                d = new Upgrade();
                d.setServerId(rs.getString("server_id"));
                d.setStatus(rs.getInt("status"));
                d.setPagestatus(rs.getInt("pagestatus"));
                d.setErrorfile(rs.getString("errorfile"));
                d.setErrorline(rs.getInt("errorline"));
                // operate_time is read as a string, so the value's text form depends on the driver
                // behind CloudDBUtilsE10.
                d.setOperateTime(rs.getString("operate_time"));
                list.add(d);
            }
            return list;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 查询升级记录信息
     */
    public List<Upgrade> getListInEM(String serverId) throws Exception {
        String sql = "select * from " + tableName +" where server_id=?";
        try {
            // Rows are converted by upUpgradeBeanRemoteRowMapper; a server_id with no rows yields
            // an empty list.
            return jdbcTemplate.query(sql,new Object[]{serverId}, upUpgradeBeanRemoteRowMapper);
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    /**
     * 插入或修改升级记录信息
     */
    public void insertOrUpdate2Em(Upgrade d) throws Exception {
        try {
            // Check-then-write upsert: with server_id "s1" and one existing row, count is 1 and
            // the update branch runs; with none, count is 0 and a new row is inserted. The two
            // steps are not atomic.
            int count = jdbcTemplate.queryForObject("select count(1) from "+tableName+" where server_id=?", new Object[]{d.getServerId()}, Integer.class);
            if (count > 0) {
                // The update matches every row with this server_id, so duplicates, if present, all
                // receive the same values.
                String sql = "update "+tableName+" set status=?,pagestatus=?,errorfile=?,errorline=?,operate_time=? where server_id=?";
                jdbcTemplate.update(sql,new Object[]{d.getStatus(),d.getPagestatus(),d.getErrorfile(),
                        d.getErrorline(),d.getOperateTime(),d.getServerId()});
            } else {
                String sql = "insert into "+tableName+"(server_id,status,pagestatus,errorfile,errorline,operate_time) values(?,?,?,?,?,?)";
                jdbcTemplate.update(sql,new Object[]{d.getServerId(),d.getStatus(),d.getPagestatus(),
                        d.getErrorfile(),d.getErrorline(),d.getOperateTime()});
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
    /**
     * 插入或修改升级记录
     */
    public void insertOrUpdate2Ec(Upgrade d) throws Exception {
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        try {
            rs.executeSqlNew(d.getServerId(), "select count(1) as cnt from " + tableName +" where server_id=?", true,new Object[]{d.getServerId()});
            // rs.next() guards an empty result set; if no row comes back, the insert branch is
            // taken as if the count were zero.
            if (rs.next() && rs.getInt("cnt") > 0) {
                String sql = "update " + tableName + " set status=?,pagestatus=?,errorfile=?,errorline=?,operate_time=? where server_id=? ";
                rs.executeSqlNew(d.getServerId(), sql, false, new Object[]{d.getStatus(),d.getPagestatus(),d.getErrorfile(),
                        d.getErrorline(),d.getOperateTime(),d.getServerId()});
            } else {
                String sql = "insert into " + tableName + "(server_id,status,pagestatus,errorfile,errorline,operate_time) values (?,?,?,?,?,?) ";
                rs.executeSqlNew(d.getServerId(), sql, false, new Object[]{d.getServerId(),d.getStatus(),d.getPagestatus(),d.getErrorfile(),
                        d.getErrorline(),d.getOperateTime()});
            }
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
    CloudDBHelper dbHelper = new CloudDBHelper();

    public boolean createTableInEm() throws Exception {
        CloudUpgradeLogger.info("开始创建表:" + tableName);
        try {
            // The table is created only if the helper reports it absent, so repeated calls are
            // harmless and still return true.
            if(!dbHelper.judgeExsitTableInEm(tableName)){
                jdbcTemplate.execute(sql_mysql);
            }
            return true;
        } catch (Exception e) {
            CloudUpgradeLogger.info("创建表:" + tableName + "异常" + e.getMessage());
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

    public boolean createTableInEc(String serverId){
        CloudDBUtilsE10 rs = new CloudDBUtilsE10();
        try {
            CloudUpgradeLogger.info("判断表" + tableName + "在serverId：" + serverId + "是否存在，如不存在，创建该表");
            // If the table already exists, nothing is executed and the method returns true.
            if (!dbHelper.judgeExsitTableInEc(serverId)) {
                CloudUpgradeLogger.info("==开始创建表：" + tableName);
                // The type string is lowercased before comparison; for types other than mysql and
                // sqlserver no DDL runs and true is still returned.
                String dbtype = rs.getOrgindbtype(serverId).toLowerCase();
                if("mysql".equals(dbtype)) {
                    rs.executeSqlNew(serverId, sql_mysql, false, new Object[]{});
                } else if("sqlserver".equals(dbtype)) {
                    rs.executeSqlNew(serverId, sql_sqlserver, false, new Object[]{});
                }
            }
        } catch (Exception e) {
            // Unlike the other methods, failures here are not rethrown; callers learn of them only
            // from the false result.
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Maps one JdbcTemplate row, including logpath, to an Upgrade; if reading any column throws,
     * the trace is printed and null is returned for that row.
     */
    private RowMapper<Upgrade> upUpgradeBeanRemoteRowMapper = (rs, rowNum) -> {
        try {
            Upgrade upgrade = new Upgrade();
            upgrade.setServerId(rs.getString("server_id"));
            upgrade.setStatus(rs.getInt("status"));
            upgrade.setPagestatus(rs.getInt("pagestatus"));
            upgrade.setLogpath(rs.getString("logpath"));
            upgrade.setErrorfile(rs.getString("errorfile"));
            upgrade.setErrorline(rs.getInt("errorline"));
            upgrade.setOperateTime(rs.getString("operate_time"));
            return upgrade;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    };
}
