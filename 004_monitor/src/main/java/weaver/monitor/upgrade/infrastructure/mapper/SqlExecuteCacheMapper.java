/*
 * Records, in the up_sqlexecuteCache table, which scripts were run against which server, database
 * and target object, each row stamped with a creation time and a cache_status. The static sqlmap
 * holds per-dialect DDL, keyed by database type. Three methods write the same INSERT through
 * different helpers: UpDBUtils.executeSqlNew, CloudDBUtilsE10.executeSqlNew, and
 * UpDBUtils.executeCommondbSql. Each call inserts a new row with an id from generateId, and none
 * of them checks for an existing row.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.SqlExecuteCache;
import weaver.monitor.util.SpringContextUtil;

@Component
public class SqlExecuteCacheMapper extends UpBaseMapper {
    /**
     * Looked up from the Spring context on construction, although the methods shown here write
     * through UpDBUtils or CloudDBUtilsE10 instead.
     */
    private  JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    public static String tableName = "up_sqlexecuteCache";
    /**
     * Unlike the other two tables, this map also covers "ob", "oboracle", "og" and "ogoracle",
     * each a copy of another dialect's statements.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();
    static{
        // In MySQL, cache_status is NOT NULL DEFAULT 0, and the comment defines 0 as the default
        // and 1 as cleared.
        sqlmap.put("mysql",Arrays.asList("CREATE TABLE "+tableName+"(id  decimal(20,0) primary key  comment 'ID', server_id  VARCHAR(64) comment '服务id', "
                + "db_name  VARCHAR(128) comment '库名', sql_type  VARCHAR(80) comment '脚本类型: TABLE,INDEX,VIEW......', "
                + "sqlfile_name VARCHAR(128) comment '脚本文件名称', "
                + "target_name  VARCHAR(128) comment '表名', "
                + "cache_status int NOT NULL DEFAULT 0 comment '缓存清理状态：默认为0，清理后为1', "
                + "create_time datetime comment '创建日期时间'  )"," create index "+tableName+"_index_id ON "+tableName+"(id)"));
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("ob", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , server_id  VARCHAR(64) , "
                + "db_name  VARCHAR(128) , sql_type  VARCHAR(80) , "
                + "sqlfile_name VARCHAR(128) , "
                + "target_name  VARCHAR(128) , "
                + "cache_status int NOT NULL DEFAULT 0 , "
                + "create_time datetime  )"," create index "+tableName+"_index_id ON "+tableName+"(id)"));
        // Oracle keeps create_time as varchar2(30), while MySQL and SQL Server use datetime, DM
        // uses date and PostgreSQL uses timestamp. The same string from
        // TimeUtil.getCurrentTimeString is bound to all of them.
        sqlmap.put("oracle",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , server_id  VARCHAR2(64) , "
                + "db_name  VARCHAR2(128) , sql_type  VARCHAR2(80) , "
                + "sqlfile_name VARCHAR2(128) , "
                + "target_name  VARCHAR2(128) , "
                + "cache_status int DEFAULT 0 , "
                + "create_time varchar2(30)  )"," create index "+tableName+"_index_id ON "+tableName+"(id)"));
        // "oboracle" reuses the Oracle statements as a separate mutable copy.
        sqlmap.put("oboracle", new ArrayList<>(sqlmap.get("oracle")));
        //达梦
        sqlmap.put("dm",Arrays.asList("CREATE TABLE "+tableName+"(id number primary key , server_id  VARCHAR(64) , "
                + "db_name  VARCHAR(128) , sql_type  VARCHAR(80) , "
                + "sqlfile_name VARCHAR(128) , "
                + "target_name  VARCHAR(128) , "
                + "cache_status int DEFAULT 0 , "
                + "create_time date  )"," create index "+tableName+"_index_id ON "+tableName+"(id)"));
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        sqlmap.put("pg",Arrays.asList("CREATE TABLE "+tableName+"(id  bigint primary key , server_id  VARCHAR(64) , "
                + "db_name  VARCHAR(128) , sql_type  VARCHAR(80) , "
                + "sqlfile_name VARCHAR(128) , "
                + "target_name  VARCHAR(128) , "
                + "cache_status int DEFAULT 0 , "
                + "create_time timestamp  )"," create index "+tableName+"_index_id ON "+tableName+"(id)"));
        // Both "og" and "ogoracle" copy the PostgreSQL statements, so "ogoracle" does not follow
        // the Oracle DDL.
        sqlmap.put("og", new ArrayList<>(sqlmap.get("pg")));
        sqlmap.put("ogoracle", new ArrayList<>(sqlmap.get("pg")));
    }

    /**
     * Despite its name, this method only inserts. The server id is passed as the first argument of
     * executeSqlNew and is bound again as the server_id column.
     */
    public synchronized boolean insertOrUpdateInEc(SqlExecuteCache d) throws Exception {
        UpDBUtils rs = new UpDBUtils();
        try {
                String sql = "insert into "+tableName+"(id,server_id,db_name,sql_type,sqlfile_name,"
                        + "target_name,cache_status,create_time) values (?,?,?,?,?,?,?,?) ";
                // Bind order follows the column list: generated id, server_id, db_name, sql_type,
                // sqlfile_name, target_name, cache_status, create_time. The boolean returned by
                // executeSqlNew is passed straight back.
                return  rs.executeSqlNew(d.getServerId(), sql,false, new Object[] { generateId(), d.getServerId(),
                    d.getDbname(), d.getSqlType(), d.getSqlFileName(), d.getTargetName(), d.getCacheStatus(), TimeUtil.getCurrentTimeString() });

        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }
    /**
     * Static and unsynchronized, unlike the other two writers. It does the same insert through
     * CloudDBUtilsE10.
     */
    public static boolean addInEcByCloud(SqlExecuteCache d) throws Exception {
        CloudDBUtilsE10 rs =new CloudDBUtilsE10();
        try {
            String sql = "insert into "+tableName+"(id,server_id,db_name,sql_type,sqlfile_name,"
                    + "target_name,cache_status,create_time) values (?,?,?,?,?,?,?,?) ";
            return  rs.executeSqlNew(d.getServerId(), sql,false, new Object[] { generateId(), d.getServerId(),
                    d.getDbname(), d.getSqlType(), d.getSqlFileName(), d.getTargetName(), d.getCacheStatus(), TimeUtil.getCurrentTimeString() });

        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }
    }
    /**
     * The same insert, but sent through executeCommondbSql, which takes no server id argument.
     */
    public synchronized boolean insertOrUpdateInCommondb(SqlExecuteCache d) throws Exception {
        UpDBUtils rs =new UpDBUtils();
        try {
            String sql = "insert into "+tableName+"(id,server_id,db_name,sql_type,sqlfile_name,"
                        + "target_name,cache_status,create_time) values (?,?,?,?,?,?,?,?) ";
            return  rs.executeCommondbSql(sql,false, new Object[] { generateId(), d.getServerId(),
                    d.getDbname(), d.getSqlType(), d.getSqlFileName(), d.getTargetName(), d.getCacheStatus(), TimeUtil.getCurrentTimeString() });

        }catch (Exception e){
            // Wraps any failure in a plain Exception whose message includes the original
            // exception's text, as the other writers do.
            throw new Exception("数据库执行脚本失败！"+e);
        }

    }

}
