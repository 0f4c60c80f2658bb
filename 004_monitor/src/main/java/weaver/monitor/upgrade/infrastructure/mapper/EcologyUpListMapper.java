/*
 * Defines the schema of the up_ecologyuplist table for each supported database dialect, and reads
 * and deletes its rows. A static block fills sqlmap with one list of create-table and create-index
 * statements per dialect key, and some keys get a copy of another key's list. Methods ending in Em
 * run through the JdbcTemplate taken from the Spring context. Methods ending in Ec open a new
 * UpDBUtils on each call and run against the database picked by a serverId. Every read skips rows
 * whose deleted column is not 0 and builds EcologyUpList objects, but the delete methods remove
 * matching rows outright, whatever their deleted value.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.domain.EcologyUpList;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class EcologyUpListMapper extends UpBaseMapper {
    /**
     * Looked up once when the mapper is built and shared by every Em method; the Ec methods never
     * use it.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * The lookup runs in the constructor, so the Spring context must already hold a JdbcTemplate
     * bean when this mapper is created.
     */
    public EcologyUpListMapper() {
        this.jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }
    

    /**
     * Public and non-final; the static block reads it once at class load, while each query method
     * reads it again whenever it builds its SQL.
     */
    public static String tableName = "up_ecologyuplist";
    /**
     * Maps a dialect key such as mysql, sqlserver, oracle, dm or pg to the statements that create
     * this table and its id index, in run order; the create-table statement comes first so the
     * index statement has a table to refer to.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        // Only the MySQL form, shared by h2 and ob, carries per-column comment clauses; the lists
        // for the other dialects drop them and change the id and operation_time types.
        List<String> sqls = Arrays.asList("create table " + tableName + "(id  decimal(20,0) primary key  comment 'ID', " +
                "lable  VARCHAR(25)   comment '升级包编号，00000001,0000002...', " +
    			"customerId varchar(64) comment '客户id', " +
                "up_package_name varchar(200) comment '升级包名，示例：ecologyX2022-06-07-00000002.wes', " +
                "merge_service_name varchar(200) comment '合体服务名（ecology下一级目录）例如:weaver-allinone-base', " +
    			"merge_service_version  VARCHAR(30)   comment '合体版号:1.0.3(用于后面changeInfo的目录)', " +
                "single_service_name  VARCHAR(200) comment '单个的服务名（对应的是不带后缀的项目编译后的war/jar包名）:weaver-meeting-service', " +
                "single_service_version  VARCHAR(30)    comment '单个微服务的版本号：1.0.1,1.0.2....', " +
                "single_project_name VARCHAR(200) comment 'gitlab上的项目名:weaver-meeting', " +
                "content VARCHAR(2000) comment '升级包升级内容描述', " +
    			"operation_time  datetime comment '操作日期时间', " +
                "deleted int default 0 comment '是否删除'  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)");

        sqlmap.put("mysql", sqls);
        // h2 and ob each get their own ArrayList copy of the MySQL list, so each copy can be
        // changed alone, while the Arrays.asList original is fixed-size and cannot grow or shrink.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));
        sqlmap.put("ob", new ArrayList<String>(sqlmap.get("mysql")));

        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , " +
                "lable  VARCHAR(25)   , " +
    			"customerId varchar(64) , " +
                "up_package_name varchar(200) , " +
                "merge_service_name varchar(200) , " +
    			"merge_service_version  VARCHAR(30)   , " +
                "single_service_name  VARCHAR(200) , " +
                "single_service_version  VARCHAR(30)    , " +
                "single_project_name VARCHAR(200) , " +
                "content VARCHAR(2000) , " +
    			"operation_time datetime , " +
                "deleted int default 0  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)");

        sqlmap.put("sqlserver", sqls);

        // Oracle stores operation_time as varchar2(30) rather than a date type; every reader here
        // fetches that column with getString, so the entity gets a String in every dialect.
        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , " +
                "lable  VARCHAR2(25)   , " +
    			"customerId varchar2(64) , " +
                "up_package_name varchar2(200) , " +
                "merge_service_name varchar2(200) , " +
    			"merge_service_version  VARCHAR2(30)   , " +
                "single_service_name  VARCHAR2(200) , " +
                "single_service_version  VARCHAR2(30)    , " +
                "single_project_name VARCHAR2(200) , " +
                "content VARCHAR2(2000) , " +
    			"operation_time varchar2(30) , " +
                "deleted int default 0  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)");

        sqlmap.put("oracle", sqls);
        sqlmap.put("oboracle", new ArrayList<String>(sqlmap.get("oracle")));

        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id number primary key , " +
                "lable  varchar(25)   , " +
    			"customerId varchar(64) , " +
                "up_package_name varchar(200) , " +
                "merge_service_name varchar(200) , " +
    			"merge_service_version  varchar(30)   , " +
                "single_service_name  varchar(200) , " +
                "single_service_version  varchar(30)    , " +
                "single_project_name varchar(200) , " +
                "content varchar(2000) , " +
    			"operation_time date , " +
                "deleted int default 0  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)");

        sqlmap.put("dm", sqls);
        // st reuses the dm statements, where operation_time is a date column.
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        sqls = Arrays.asList("CREATE TABLE " + tableName + "(id  bigint primary key , " +
                "lable  VARCHAR(25)   , " +
    			"customerId varchar(64) , " +
                "up_package_name varchar(200) , " +
                "merge_service_name varchar(200) , " +
    			"merge_service_version  VARCHAR(30)   , " +
                "single_service_name  VARCHAR(200) , " +
                "single_service_version  VARCHAR(30)    , " +
                "single_project_name VARCHAR(200) , " +
                "content VARCHAR(2000) , " +
    			"operation_time timestamp , " +
                "deleted int default 0  )",
                " create index " + tableName + "_index_id ON " + tableName + "(id)");

        sqlmap.put("pg", sqls);
        // og and ogoracle both copy the pg list, so ogoracle gets the timestamp column rather than
        // the Oracle varchar2 one.
        sqlmap.put("og", new ArrayList<String>(sqlmap.get("pg")));
        sqlmap.put("ogoracle", new ArrayList<String>(sqlmap.get("pg")));
    }

    
    /**
     * Returns each live label once because of distinct; there is no order by, so the database
     * decides the order.
     */
    public List<String> queryAllLable(){
    	String sql = "select  distinct lable from "+tableName+" where deleted=0 ";
    	return jdbcTemplate.queryForList(sql, String.class);
    }

    /**
     * Any failure, including a row-mapping error, is replaced by an Exception that carries only a
     * fixed message, so callers do not get the original cause.
     */
    public List<EcologyUpList> queryBySingleServerNameInEm(String serverName) throws Exception {
        String sql = "select * from " + tableName + " where deleted=0 and single_service_name=?";
        try {
            List<EcologyUpList> list = jdbcTemplate.query(sql, new Object[]{serverName},
                    ecologyUpListRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("查询EcologyUpList数据失败！");
        }
    }
    
    /**
     * Same as queryBySingleServerNameInEm, but it filters on merge_service_name.
     */
    public List<EcologyUpList> queryByMergeServerNameInEm(String mergeServerName) throws Exception {
        String sql = "select * from " + tableName + " where deleted=0 and merge_service_name=?";
        try {
            List<EcologyUpList> list = jdbcTemplate.query(sql, new Object[]{mergeServerName},
                    ecologyUpListRowMapper);
            return list;
        } catch (Exception e) {
            throw new Exception("查询EcologyUpList数据失败！");
        }
    }
    
    /**
     * Counts by loading every live id into a list and taking its size; for example, three rows
     * with deleted=0 give 3L, and when Util.isEmpty reports the list empty the result is 0L.
     */
    public Long countAll() throws Exception {
        String sql = "select id from " + tableName + " where deleted=0 ";
        try {
            List<String> ids = jdbcTemplate.queryForList(sql,new Object[]{},String.class);
            if(Util.isEmpty(ids)){return 0L;}
            return new Long(ids.size());
        } catch (Exception e) {
            throw new Exception("查询EcologyUpList数据失败！");
        }
    }
    
    
    /**
     * Returns one version string per live row, duplicates included, so a merge service listed in
     * five rows yields five entries; this failure message, unlike the ones above, carries the
     * cause's message.
     */
    public List<String> queryMergeServerVersionInEm(String mergeServerName) throws Exception {
        String sql = "select merge_service_version from " + tableName + " where deleted=0 and merge_service_name=?";
        try {
            List<String> list = jdbcTemplate.queryForList(sql,new Object[]{mergeServerName},String.class);
            return list;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e.getMessage());
        }
    }

    /**
     * Runs on the database chosen by serverId through UpDBUtils instead of the JdbcTemplate,
     * walking the cursor with next() and copying each column into a new EcologyUpList.
     */
    public List<EcologyUpList> queryBySingleServerNameInEc(String serverId, String singleServerName) {
        UpDBUtils rs = new UpDBUtils();
        List<EcologyUpList> list = new ArrayList<EcologyUpList>();
        String sql = "select * from " + tableName + " where deleted=0 and  single_service_name =? ";
        rs.executeSqlNew(serverId, sql, true, new Object[]{singleServerName});
        while (rs.next()) {
            EcologyUpList eu  = new EcologyUpList();
            eu.setId(rs.getString("id"));
            eu.setLable(Util.null2String(rs.getString("lable")));
            eu.setCustomerId(Util.null2String(rs.getString("customerId")));
            eu.setUpPackageName(Util.null2String(rs.getString("up_package_name")));
            eu.setMergeServiceName(Util.null2String(rs.getString("merge_service_name")));
            eu.setMergeServiceVersion(Util.null2String(rs.getString("merge_service_version")));
            eu.setSingle_service_name(Util.null2String(rs.getString("single_service_name")));
            // single_service_version, single_project_name and operation_time are set as returned,
            // without Util.null2String, unlike the other text fields.
            eu.setSingle_service_version(rs.getString("single_service_version"));
            eu.setSingle_project_name(rs.getString("single_project_name"));
            eu.setContent(Util.null2String(rs.getString("content")));
            eu.setOperateTime(rs.getString("operation_time"));

            list.add(eu);
        }
        return list;
    }

    /**
     * Same mapping as queryBySingleServerNameInEc, but it filters on merge_service_name.
     */
    public List<EcologyUpList> queryByMergeServerNameInEc(String serverId,	String mergeServerName) {
        UpDBUtils rs = new UpDBUtils();
        List<EcologyUpList> list = new ArrayList<EcologyUpList>();
        String sql = "select * from " + tableName + " where deleted=0 and  merge_service_name =? ";
        rs.executeSqlNew(serverId, sql, true, new Object[]{mergeServerName});
        while (rs.next()) {
            EcologyUpList eu  = new EcologyUpList();
            eu.setId(rs.getString("id"));
            eu.setLable(Util.null2String(rs.getString("lable")));
            eu.setCustomerId(Util.null2String(rs.getString("customerId")));
            eu.setUpPackageName(Util.null2String(rs.getString("up_package_name")));
            eu.setMergeServiceName(Util.null2String(rs.getString("merge_service_name")));
            eu.setMergeServiceVersion(Util.null2String(rs.getString("merge_service_version")));
            eu.setSingle_service_name(Util.null2String(rs.getString("single_service_name")));
            eu.setSingle_service_version(rs.getString("single_service_version"));
            eu.setSingle_project_name(rs.getString("single_project_name"));
            eu.setContent(Util.null2String(rs.getString("content")));
            eu.setOperateTime(rs.getString("operation_time"));

            list.add(eu);
        }
        return list;
    }


    /**
     * On a read error this prints the stack trace and rethrows, so the Em queries fail rather
     * than return null elements. The deleted column is not mapped.
     */
    private RowMapper<EcologyUpList> ecologyUpListRowMapper = (rs, i) -> {
        try {
            // Spring calls this once per result row and collects the returned objects in row
            // order.
            EcologyUpList eu  = new EcologyUpList();
            // id is read with getString although the column is numeric, so the entity holds the
            // number's text form.
            eu.setId(rs.getString("id"));
            eu.setLable(Util.null2String(rs.getString("lable")));
            eu.setCustomerId(Util.null2String(rs.getString("customerId")));
            eu.setUpPackageName(Util.null2String(rs.getString("up_package_name")));
            eu.setMergeServiceName(Util.null2String(rs.getString("merge_service_name")));
            eu.setMergeServiceVersion(Util.null2String(rs.getString("merge_service_version")));
            eu.setSingle_service_name(Util.null2String(rs.getString("single_service_name")));
            eu.setSingle_service_version(rs.getString("single_service_version"));
            eu.setSingle_project_name(rs.getString("single_project_name"));
            eu.setContent(Util.null2String(rs.getString("content")));
            eu.setOperateTime(rs.getString("operation_time"));
            return eu;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        }
    };


    /**
     * Deletes the row itself instead of setting deleted, and returns true only when at least one
     * row was removed, so an unknown id gives false.
     */
    public boolean deleteOneInEm(String id) throws Exception {
        try {
            return jdbcTemplate.update("delete from " + tableName + " where id=?", id) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
    
    /**
     * A blank id returns false before any database work; otherwise the result is whatever
     * executeSqlNew reports for the delete on serverId's database.
     */
    public boolean deleteOneInEc(String serverId, String id) throws Exception {
        if(Util.isBlank(id))return false;
        UpDBUtils rs = new UpDBUtils();
        String sql = "delete from " + tableName + " where id=?";
        return rs.executeSqlNew(serverId, sql, false, new Object[]{id});
    }


    /**
     * Removes every row whose single_service_name matches, whether or not it is marked deleted; a
     * blank name returns false without touching the database.
     */
    public boolean deleteByServerNameInEc(String serverId, String singleServiceName) throws Exception {
        if(Util.isBlank(singleServiceName)){
            return false;
        }
        UpDBUtils rs = new UpDBUtils();
        String sql = "delete from " + tableName + " where single_service_name=?";
        return rs.executeSqlNew(serverId, sql, false, new Object[]{singleServiceName});
    }

    /**
     * Em counterpart of deleteByServerNameInEc; true means at least one row was deleted.
     */
    public boolean deleteByServerNameInEm(String singleServiceName) throws Exception {
        if(Util.isBlank(singleServiceName)){
            return false;
        }
        try {
            return jdbcTemplate.update("delete from " + tableName + " where single_service_name=?", singleServiceName) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }
}
