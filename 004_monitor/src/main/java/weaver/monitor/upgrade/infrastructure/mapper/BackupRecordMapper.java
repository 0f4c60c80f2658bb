/*
 * Stores and reads backup records for upgrade tasks in the UP_BACKUPRECORD table through a
 * JdbcTemplate. A static map keeps, per database key, the DDL that creates the table and an index
 * on id. The query methods count only rows whose bakfile_status is 1, while updateStatus and
 * updateStatusById change that status, so a record moved to another value drops out of those
 * queries. Rows read as whole records all pass through one row mapper into BackupRecordInfo, and
 * inserts take their id from generateId().
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.BackupRecordInfo;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class BackupRecordMapper  extends UpBaseMapper {
    private static Logger logger = LogManager.getLogger(BackupRecordMapper.class);
    /**
     * Looked up through SpringContextUtil as each instance is constructed rather than injected, so
     * every instance holds its own reference taken at creation time.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static String tableName = "UP_BACKUPRECORD";
    /**
     * Keyed by database name, each value lists that database's statements in run order: the CREATE
     * TABLE first, then the index on id. Column types differ per dialect (decimal(20,0), bigint or
     * number for id; varchar2 on Oracle), but the same ten columns appear in the same order for
     * every key.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        sqlmap.put("mysql", Arrays.asList(new String[]{
                "CREATE TABLE " + tableName + "(id  decimal(20,0) primary key comment 'ID', "
                        + "server_name varchar(64) comment '服务名', "
                        + "bak_date varchar(64) comment '备份日期', "
                        + "bak_name varchar(128) comment '备份文件名', "
                        + "upgrade_package_num varchar(128)  comment '升级包号', "
                        + "server_id varchar(128) comment '服务id', "
                        + "task_id varchar(128) comment '升级任务号', "
                        + "bakfile_status varchar(32) comment '0--失效 1--正常', "
                        + "ip varchar(64) comment '服务所在机器ip', "
                        + "install_path varchar(256) comment '文件目录' "
                        + ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        // h2 reuses the MySQL statements unchanged, column comments included, held in its own
        // resizable ArrayList so it is independent of the fixed-size mysql list.
        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        sqlmap.put("sqlserver", Arrays.asList(new String[]{
                "create table " + tableName + "(id bigint primary key ,"
                        + " server_name varchar(64) , "
                        + "bak_date varchar(64) , "
                        + "bak_name varchar(128) , "
                        + "upgrade_package_num varchar(128) , "
                        + "server_id varchar(128) , "
                        + "task_id varchar(128) , "
                        + "bakfile_status varchar(32) , "
                        + "ip varchar(64) , "
                        + "install_path varchar(256) "
                        + ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        sqlmap.put("oracle", Arrays.asList(new String[]{
                "create table " + tableName + "(id number primary key , "
                        + "server_name varchar2(64) , "
                        + "bak_date varchar2(64) , "
                        + "bak_name varchar2(128) , "
                        + "upgrade_package_num varchar2(128) , "
                        + "server_id varchar2(128) , "
                        + "task_id varchar2(128) , "
                        + "bakfile_status varchar2(32) , "
                        + "ip varchar2(64) , "
                        + "install_path varchar2(256) "
                        + ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        sqlmap.put("dm", Arrays.asList(new String[]{
                "create table " + tableName + "(id number primary key , "
                        + "server_name varchar(64) , "
                        + "bak_date varchar(64) , "
                        + "bak_name varchar(128) , "
                        + "upgrade_package_num varchar(128) , "
                        + "server_id varchar(128) , "
                        + "task_id varchar(128) , "
                        + "bakfile_status varchar(32) , "
                        + "ip varchar(64) , "
                        + "install_path varchar(256) "
                        + ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
        // st reuses the dm statements the same way, as an independent copy.
        sqlmap.put("st", new ArrayList<>(sqlmap.get("dm")));
        sqlmap.put("pg", Arrays.asList(new String[]{
                "create table " + tableName + "(id bigint primary key , "
                        + "server_name varchar(64) , "
                        + "bak_date varchar(64) , "
                        + "bak_name varchar(128) , "
                        + "upgrade_package_num varchar(128) , "
                        + "server_id varchar(128) , "
                        + "task_id varchar(128) , "
                        + "bakfile_status varchar(32) , "
                        + "ip varchar(64) , "
                        + "install_path varchar(256) "
                        + ")",
                " create index " + tableName + "_index_id ON " + tableName + "(id)"
        }));
    }


    /**
     * Returns one page of distinct task ids that have records with status 1, plus the total number
     * of such ids, under the keys data and totalSize. curPage counts from 1. Example: curPage 3
     * and pageSize 10 give startRow 20; with 25 matching ids, totalSize is 25 and data holds the
     * ids at positions 21 to 25, five items.
     */
    public Map<String,Object> queryAllTaskId(String taskId,String startDate, String endDate, int curPage, int pageSize) {
        List<Object> agrsArrayList = new ArrayList<Object>();
        String baseSql="select task_id from " + tableName + " where bakfile_status=1";
        // The date range is added only on MySQL. Each bound is added only when it is not blank,
        // and is bound in placeholder order.
        if(!Util.isBlank(startDate) && JdbcTemplateUtil.DataBaseName.isMysql()){
            baseSql +=" and bak_date >= ?";
            agrsArrayList.add(startDate);
        }
        if(!Util.isBlank(endDate) && JdbcTemplateUtil.DataBaseName.isMysql()){
            baseSql +=" and bak_date <= ?";
            agrsArrayList.add(endDate);
        }
        if(!Util.isBlank(taskId)){
            baseSql +=" and task_id =? ";
            agrsArrayList.add(taskId);
        }else{
            // Without a taskId filter, records with no task id are left out so the grouping yields
            // no null entry.
            baseSql +=" and task_id is not null ";
        }
        // Grouping collapses the many records of one task into a single row per task id.
        baseSql +=" GROUP BY task_id";
        if(JdbcTemplateUtil.DataBaseName.isMysql()){
            // bak_date is text, so it is parsed with the %Y-%m-%d pattern; each task is ordered by
            // its latest backup date, newest first.
            baseSql +=" ORDER BY MAX(STR_TO_DATE(bak_date, '%Y-%m-%d')) DESC";
        }
        // The count wraps the same grouped query with the same arguments, so totalSize counts
        // tasks, not individual records.
        String countSql = "select count(*) from (" + baseSql + ") count_table";
        int totalSize = jdbcTemplate.queryForObject(countSql, Integer.class, agrsArrayList.toArray());
        int startRow=(curPage-1)*pageSize;
        // On MySQL the offset and size are joined into the SQL as ints, in the form "limit
        // offset,count". The placeholders stay in the inner query, so the same argument array
        // still fits. On other databases the page is cut from the full result.
        List<String> list;
        if(JdbcTemplateUtil.DataBaseName.isMysql()){
            baseSql = "select task_id from (" + baseSql + ") as task_list limit "+startRow+","+pageSize;
            list = jdbcTemplate.queryForList(baseSql, agrsArrayList.toArray(),String.class);
        }else{
            List<String> all = jdbcTemplate.queryForList(baseSql, agrsArrayList.toArray(),String.class);
            // startRow is clamped into the list bounds: a curPage of 0 or less gives a negative
            // startRow, which reads from 0, and a page past the end gives an empty list.
            int from = Math.min(Math.max(startRow, 0), all.size());
            // The end index is capped at the list size and a negative pageSize acts as 0; the
            // subList view is copied into a new list so the returned page is detached from the
            // full result.
            list = new ArrayList<>(all.subList(from, Math.min(from + Math.max(pageSize, 0), all.size())));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("data", list);
        map.put("totalSize", totalSize);
        return map;
    }

    /**
     * Returns every status-1 record of one task; a blank taskId throws IllegalArgumentException
     * before any query runs.
     */
    public List<BackupRecordInfo> queryByTaskId(String taskId){
        if(Util.isBlank(taskId)){
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql="select * from " + tableName + " where task_id=? and bakfile_status='1'";
        // A row the mapper cannot read appears as a null element in the list rather than failing
        // the query.
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{taskId}, upBackupRecordBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Works like queryByTaskId but matches on id, bound as a string; since id is the primary key
     * the list holds at most one record.
     */
    public List<BackupRecordInfo> queryById(String id){
        if(Util.isBlank(id)){
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql="select * from " + tableName + " where id=? and bakfile_status='1'";
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{id}, upBackupRecordBeanRemoteRowMapper);
        return doList;
    }

    /**
     * Names of all status-1 backup files, one per record; duplicates are kept because there is no
     * DISTINCT.
     */
    public List<String> queryBakName(){
        String baseSql="select  bak_name from " + tableName + " where bakfile_status='1'";
        List<String> doList = jdbcTemplate.queryForList(baseSql, String.class);
        return doList;
    }

    /**
     * Empties the whole table, whatever the status of its rows.
     */
    public void clear(){
        String baseSql="truncate table "+tableName;
        jdbcTemplate.execute(baseSql);
    }

    /**
     * True when at least one status-1 record has exactly this bak name; a blank name throws. Full
     * rows are mapped only to test whether the list is empty.
     */
    public boolean queryExistByBakName(String bakName){
        if(Util.isBlank(bakName)){
            throw new IllegalArgumentException("传入的参数不能为空");
        }
        String baseSql="select * from " + tableName + " where bakfile_status='1' and bak_name =?";
        List<BackupRecordInfo> doList = jdbcTemplate.query(baseSql, new Object[]{bakName}, upBackupRecordBeanRemoteRowMapper);
        if (doList.isEmpty()) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Inserts one record under a fresh id from generateId(); any id already set on b is not used.
     * On DataAccessException the stack trace is printed and false is returned, so callers learn of
     * failure only through the result.
     */
    public boolean insertListInEm(BackupRecordInfo b) {
        String sql = "INSERT INTO " + tableName + "(id,server_name,bak_date,bak_name,upgrade_package_num,server_id,task_id,bakfile_status,ip,install_path) " + "VALUES(?,?,?,?,?,?,?,?,?,?)";
        try{ 
            jdbcTemplate.update(sql, new Object[]{
                generateId(), b.getServerName(), b.getBakDate(), b.getBakName(), b.getUpgradePackageNum(),
                b.getServerId(), b.getTaskId(), b.getBakfileStatus(), b.getIp(), b.getInstallPath()
            });
            return true;
        }catch(DataAccessException e){
            e.printStackTrace();
            return false;
        }
        
    }

    /**
     * Sets the status on every record with this bak name, whatever status they had. true means the
     * statement ran, even when it matched no rows; a blank name returns false without touching the
     * database.
     */
    public boolean updateStatus(String bakName,int status){
        if(Util.isBlank(bakName)){
            return false;
        }
        String sql = "UPDATE "+tableName+" set bakfile_status = ? where bak_name = ?";
        try{
            jdbcTemplate.update(sql,new Object[]{status, bakName});
            return true;
        }catch(DataAccessException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves the record to status 2, which takes it out of every status-1 query. As with
     * updateStatus, true only means the statement ran.
     */
    public boolean updateStatusById(String id){
        if(Util.isBlank(id)){
            return false;
        }
        String sql = "UPDATE "+tableName+" set bakfile_status = '2' where id = ?";
        try{
            jdbcTemplate.update(sql,new Object[]{id});
            return true;
        }catch(DataAccessException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each column is read by name as a string, the numeric id included. Any exception is logged as
     * a warning and the row comes back as null instead of aborting the query.
     */
    private RowMapper<BackupRecordInfo> upBackupRecordBeanRemoteRowMapper = (rs,i) -> {
        try{
            BackupRecordInfo backupRecordInfo = new BackupRecordInfo();
            backupRecordInfo.setId(rs.getString("id"));
            backupRecordInfo.setServerName(rs.getString("server_name"));
            backupRecordInfo.setBakDate(rs.getString("bak_date"));
            backupRecordInfo.setBakName(rs.getString("bak_name"));
            backupRecordInfo.setUpgradePackageNum(rs.getString("upgrade_package_num"));
            backupRecordInfo.setServerId(rs.getString("server_id"));
            backupRecordInfo.setTaskId(rs.getString("task_id"));
            backupRecordInfo.setBakfileStatus(rs.getString("bakfile_status"));
            backupRecordInfo.setIp(rs.getString("ip"));
            backupRecordInfo.setInstallPath(rs.getString("install_path"));
            return backupRecordInfo;
        }catch (Exception e){
            logger.warn("BackupRecordMapper row mapper error ",e);
            return null;
        }
    };

}
