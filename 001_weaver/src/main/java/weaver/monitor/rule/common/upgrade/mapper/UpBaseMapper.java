/*
 * Shared base for the upgrade mappers: runs SQL against three databases and creates tables from
 * DDL lists that each mapper class declares. executeSqlInEc reaches a per-server database through
 * UpDBUtils and may hand statements to WeaverShardingUpdateManager. executeSqlInCommondb reaches a
 * common database, and the shared JdbcTemplate serves the local one. The createTableIn methods
 * read a mapper's public static tableName and sqlmap by reflection, pick the statement list for
 * the detected database type, and skip a CREATE whose table already exists. The class also offers
 * paged queries, id generation, a server-to-database-name lookup and the checkSharding setting.
 */
package weaver.monitor.rule.common.upgrade.mapper;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.manager.WeaverShardingUpdateManager;
import weaver.monitor.rule.common.upgrade.sharding.UpShardingResult;
import weaver.monitor.rule.common.upgrade.util.GenerateUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class UpBaseMapper {

    /**
     * Used by the createTableIn methods to test whether a table already exists before running its
     * CREATE statement.
     */
    public UpDBHelper upDbHelper = new UpDBHelper();
    private static JdbcTemplate jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(UpBaseMapper.class);
    private WeaverShardingUpdateManager weaverShardingUpdateManager = new WeaverShardingUpdateManager();

    /**
     * Opens a fresh connection for serverId and decides on each call whether to route createSql
     * through the sharding manager. Types 1, 2 and 3 go to executeShardingSql. Anything else,
     * including 4 when checkSharding is "0", runs on the plain Statement. The ServerInfo lookup
     * takes element 0, so a serverId with no server info throws before any SQL runs.
     */
    public boolean executeSqlInEc(String serverId,String createSql) throws Exception {
        Connection jdbc_conn = null;
        Statement statement = null;
        boolean res = false;
        int shardingType = 4;
        try {
            UpDBUtils upDBUtils = new UpDBUtils();
            jdbc_conn = upDBUtils.getConnection(serverId);
            statement = jdbc_conn.createStatement();

            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
            String checkSharding= getCheckSharding();
            if("0".equals(checkSharding)){
                shardingType = 4;   // sharding check disabled: run the statement directly
            }else{
                shardingType = weaverShardingUpdateManager.getShardingInfo(serverInfo.getServerName());
            }
            if(shardingType==1||shardingType==2||shardingType==3) {
                UpShardingResult upShardingResult =  weaverShardingUpdateManager.executeShardingSql(createSql,serverInfo.getServerName(),true);
                res = upShardingResult.isSuccess();
            }else{
                // Statement.execute returns true only when the first result is a ResultSet, so a
                // successful DDL or update statement returns false. Failures surface as
                // exceptions, not as false.
                res = statement.execute(createSql);
            }

        }catch (Exception e){
            throw e;
        }finally {
            // A failure closing the connection is only logged. A failure closing the statement is
            // rethrown from finally and replaces any exception already propagating.
            try{
                if (jdbc_conn != null) jdbc_conn.close();
            }catch (Exception ex){
                logger.error("",ex);
            }

            try {
                if (statement != null) statement.close();
            } catch (Exception ex) {
                throw ex;
            }
        }
        return res;
    }

    /**
     * Same connection handling as executeSqlInEc, but against the common database and with no
     * sharding check. The return value follows Statement.execute in the same way.
     */
    public boolean executeSqlInCommondb(String createSql) throws Exception {
        Connection jdbc_conn = null;
        Statement statement = null;
        boolean res = false;
        try {
            UpDBUtils upDBUtils = new UpDBUtils();
            jdbc_conn = upDBUtils.getCommondbConnection();
            statement = jdbc_conn.createStatement();

            res= statement.execute(createSql)   ;

        }catch (Exception e){
            throw e;
        }finally {
            try{
                if (jdbc_conn != null) jdbc_conn.close();
            }catch (Exception ex){
                logger.error("",ex);
            }

            try {
                if (statement != null) statement.close();
            } catch (Exception ex) {
                throw ex;
            }
        }
        return res;
    }

    /**
     * Static, so callers need no mapper instance. The first query takes main_db through
     * server_machine and micro_server, both undeleted and with a non-empty main_db. If that finds
     * nothing, it falls back to micro_server_detail for the server, newest update first. Returns
     * the first value found, or null for a blank id or no match.
     */
    public static String getDbNameByServerId(String serverId){
        if(Util.isBlank(serverId)) return null;
        String sql = "select distinct main_db from server_machine sm, micro_server ms  "
                + "where sm.server_name  = ms.server_name  and sm.deleted = 0 and ms.deleted = 0 and  ms.main_db <> '' and sm.id=?";
        List<String> dbName = jdbcTemplate.queryForList(sql,new Object[]{serverId}, String.class);

        if(Util.isEmpty(dbName)){
            sql = "select  main_db from  micro_server_detail where deleted=0  and server_id =? order by update_time desc";
            dbName = jdbcTemplate.queryForList(sql,new Object[]{serverId}, String.class);
        }
        if(Util.isEmpty(dbName)){
            return null;
        }
       return dbName.get(0);
    }


    /**
     * Runs the DDL list of mapper class t on the database of serverId. The first statement is
     * treated as CREATE TABLE and runs only when the table is missing; later statements always
     * run. Every failure leaves as an Exception wrapping the original text.
     */
    public <T> boolean  createTableInEc (String serverId    ,Class<T> t) throws Exception {
        UpDBUtils upDBUtils = new UpDBUtils();
        try {
            String tableName = (String) getFiled(t,"tableName");
            Map<String,List<String>> sqlmap = (Map<String,List<String>>) getFiled(t,"sqlmap");
            String dbtype = UpDBUtils.getOrgindbtype(serverId).toLowerCase();
            String dbtype_eteams = UpDBUtils.getCommondbOrgindbtype().toLowerCase();
            // The common database's type wins whenever the two types differ or the server's is
            // blank. For a server reporting "mysql" with a common database reporting "oracle", the
            // oracle list is used.
            if(Util.isBlank(dbtype) || !dbtype.equalsIgnoreCase(dbtype_eteams)){  // 如果ec返回的数据库类型与commondb返回的类型不一样，用commondb返回的
                dbtype = dbtype_eteams;
            }
            // An unlisted type gives null here, and the size call then fails; the outer catch
            // wraps that exception.
            List<String> sqls= sqlmap.get(dbtype);
            for(int i=0;i<sqls.size();i++){
                if(i == 0) {//第一条为创建表的脚本
                    if (!upDbHelper.judgeExsitTableInEc(tableName, serverId)) {
                        try {
                            executeSqlInEc(serverId, sqls.get(i));
                        } catch (Exception e) {
                            // A CREATE that fails because the table already exists, judged from an
                            // English or Chinese message, is skipped. The continue moves on to the
                            // later statements.
                            if(e.getMessage().toLowerCase().contains("already")||e.getMessage().contains("已经")){
                                continue;
                            }
                            throw e;
                        }
                    }
                }else{
                    try {
                        executeSqlInEc(serverId, sqls.get(i));
                    } catch (Exception e) {
                        // Errors from later statements never stop the loop. Those whose message
                        // mentions duplicate are dropped silently, and the rest are logged.
                        if(!e.getMessage().toLowerCase().contains("duplicate")){
                            logger.error("",e);
                        }

                    }
                }
            }
            return true;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }
    }

    /**
     * Same flow as createTableInEc, but the database type comes only from the common database and
     * statements go through executeSqlInCommondb.
     */
    public <T> boolean  createTableInCommondb (Class<T> t) throws Exception {
        UpDBUtils upDBUtils = new UpDBUtils();
        try {
            String tableName = (String) getFiled(t,"tableName");
            Map<String,List<String>> sqlmap = (Map<String,List<String>>) getFiled(t,"sqlmap");
            String dbtype = UpDBUtils.getCommondbOrgindbtype().toLowerCase();
            List<String> sqls= sqlmap.get(dbtype);
            for(int i=0;i<sqls.size();i++){
                if(i == 0) {//第一条为创建表的脚本
                    if (!upDbHelper.judgeExsitTableInCommondb(tableName)) {
                        try {
                            executeSqlInCommondb(sqls.get(i));
                        } catch (Exception e) {
                            if(e.getMessage().toLowerCase().contains("already")||e.getMessage().contains("已经")){
                                continue;
                            }
                            throw e;
                        }
                    }
                }else{
                    try {
                        executeSqlInCommondb(sqls.get(i));
                    } catch (Exception e) {
                        if(!e.getMessage().toLowerCase().contains("duplicate")){
                            logger.error("",e);
                        }
                    }
                }
            }
            return true;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }
    }



    /**
     * Chooses the list by asking JdbcTemplateUtil whether the local database is H2 or MySQL. For
     * any other database dbtype stays empty, no key matches, nothing runs and true is still
     * returned. Statements run directly on the shared JdbcTemplate.
     */
    public <T> boolean  createTableInEm (Class<T> t) throws Exception {
        try {
            String tableName = (String) getFiled(t,"tableName");
            Map<String,List<String>> sqlmap = (Map<String,List<String>>) getFiled(t,"sqlmap");
            String dbtype = "";
           if(JdbcTemplateUtil.DataBaseName.isH2()){
               dbtype = "h2";
           }else if(JdbcTemplateUtil.DataBaseName.isMysql()){
               dbtype = "mysql";
           }
            if(sqlmap.containsKey(dbtype)){
                List<String> sqls= sqlmap.get(dbtype);
                for(int i=0;i<sqls.size();i++){
                    if(i == 0) {//第一条为创建表的脚本
                        if (!upDbHelper.judgeExsitTableInEm(tableName)) {
                            try {
                                jdbcTemplate.execute(sqls.get(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                                if(e.getMessage().toLowerCase().contains("already")||e.getMessage().contains("已经")){
                                    continue;
                                }
                                throw e;
                            }
                        }
                    }else{
                        try {
                            jdbcTemplate.execute(sqls.get(i));
                        } catch (Exception e) {
                            if(!e.getMessage().toLowerCase().contains("duplicate")){
                                logger.error("",e);
                            }
                        }
                    }
                }
            }

            return true;
        }catch (Exception e){
            throw new Exception("数据库执行脚本失败！"+e);
        }
    }


    /**
     * Class.getField finds only public fields, declared or inherited, and throws
     * NoSuchFieldException otherwise. The fields read here are static, and Field.get ignores its
     * argument for static fields, so the field name passed in only fills that parameter.
     */
    public <T> Object getFiled(Class<T> t, String fieldName) throws Exception {
        Field field =  t.getField(fieldName);
        if(!field.isAccessible()){
            field.setAccessible(true);
        }
        return field.get(field.getName());

    }


    /**
     * Synchronized on the UpBaseMapper class, so concurrent callers from any mapper reach
     * GenerateUtil one at a time.
     */
    public static synchronized String generateId() {
        return GenerateUtil.generateId() ;
    }



    /**
     * Runs countSql first. When it counts nothing, returns an all-zero page with an empty list
     * without running listSql. Paging applies only when both page and size are given; otherwise
     * listSql runs with the caller's arguments and totalPage stays null.
     */
    public <T> PageInfo<T> queryForPage(String listSql, String countSql, Object[] queryArgs, Integer page, Integer size, RowMapper<T> rowMapper) {
        Object[] safeArgs = (queryArgs == null) ? new Object[]{} : queryArgs;

        Integer totalSizeObj = jdbcTemplate.queryForObject(countSql, safeArgs, Integer.class);
        int totalSize = (totalSizeObj == null) ? 0 : totalSizeObj;

        if (totalSize == 0) {
            PageInfo<T> bean = new PageInfo<>();
            bean.setContent(new ArrayList<T>());
            bean.setElementTotalSize(0);
            bean.setPage(0);
            bean.setSize(0);
            bean.setTotalPage(0);
            bean.setTotalSize(0);

            return bean;
        }

        Integer totalPage = null;
        Integer pageValue = page;
        Integer sizeValue = size;
        Object[] listArgs = safeArgs;

        if (page != null && size != null) {
            // A non-positive size falls back to 10 before the division, which also keeps it from
            // dividing by zero.
            if (sizeValue <= 0) {
                sizeValue = 10;
            }

            // Ceiling division: 25 rows at size 10 give 2 full pages plus a remainder, so 3.
            totalPage = (totalSize % sizeValue == 0) ? (totalSize / sizeValue) : (totalSize / sizeValue + 1);

            // The page is clamped into 1..totalPage. Asking for page 5 of those 3 pages reads page
            // 3, with offset (3-1)*10 = 20 and limit 10.
            if (pageValue < 1) {
                pageValue = 1;
            }
            if (pageValue > totalPage) {
                pageValue = totalPage;
            }

            int offset = (pageValue - 1) * sizeValue;
            int limit = sizeValue;

            // Limit and offset are appended after the caller's arguments in that order. listSql
            // must therefore end with its limit placeholder followed by its offset placeholder, as
            // in limit ? offset ?.
            listArgs = new Object[safeArgs.length + 2];
            System.arraycopy(safeArgs, 0, listArgs, 0, safeArgs.length);
            listArgs[listArgs.length - 2] = limit;
            listArgs[listArgs.length - 1] = offset;
        }

        List<T> list = jdbcTemplate.query(listSql, listArgs, rowMapper);
        PageInfo<T> bean = new PageInfo<>();
        bean.setContent(list);
        // Holds the number of rows on this page, while totalSize holds the count from countSql.
        bean.setElementTotalSize(list.size());
        bean.setPage(pageValue);
        bean.setSize(sizeValue);
        bean.setTotalPage(totalPage);
        bean.setTotalSize(totalSize);

        return bean;
    }

    /**
     * Reads checkSharding from upgradeSetting.properties under the monitor root's
     * app/upgradeCenter/config folder, passing "1" as the fallback. A value with an underscore is
     * cut to the part before the first one, but only if that part is numeric. "0_x" yields "0",
     * which executeSqlInEc treats as turning off the sharding lookup, while "a_0" is returned
     * whole.
     */
    public String getCheckSharding(){
        String UP_SETTING_PROP_PATH = UpFileUtil.formatPath(RuntimeUtil.E_MONITOR_ROOT_PATH+ File.separator) + "app" + File.separator + "upgradeCenter" + File.separator + "config" + File.separator + "upgradeSetting.properties";
        String value = Util.null2String(PropUtil.getProperties(UP_SETTING_PROP_PATH, "checkSharding"), "1").trim();
        final String valueTemp = value.contains("_") ? value.split("_")[0] : value;
        value = Util.isNumeric(valueTemp) ? valueTemp : value;
        return value;
    }
}
