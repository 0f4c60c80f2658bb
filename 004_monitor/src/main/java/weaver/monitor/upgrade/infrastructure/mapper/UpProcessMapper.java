/*
 * Records the upgrade progress of each server in the UP_PROCESS table through a Spring
 * JdbcTemplate. A row is keyed by task_id plus server_id and is soft-deleted by setting the
 * deleted flag. The static sqlmap holds, for each database type key, an ordered list of DDL
 * statements: first the CREATE TABLE, then column and index changes. Writes go through
 * insertOrUpdateInEm, updateProcessStatus and deleteProcess. The readers share one RowMapper,
 * which turns the comma-joined sourcejars and targetjars text back into lists. refreshId fills in
 * missing ids and then tries to add a primary key.
 */
package weaver.monitor.upgrade.infrastructure.mapper;

import java.sql.ResultSet;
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
import org.springframework.stereotype.Component;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.infrastructure.dataobject.UpProcessDo;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * 升级进程表 Mapper
 */
@Component
public class UpProcessMapper extends UpBaseMapper {

    /**
     * The template is fetched from the Spring context through SpringContextUtil when the instance
     * is constructed, not injected, so that lookup must succeed at construction time.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(UpProcessMapper.class);


    /**
     * Concatenated into every SQL and DDL string below, so all statements in this class target
     * this one table name.
     */
    public static String tableName = "UP_PROCESS";

    /**
     * The key is a database type name and the value is the list of statements, in execution order,
     * for that type. The first entry is always CREATE TABLE; the later entries add or change
     * columns and indexes.
     */
    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // The MySQL schema keeps column comments and stores the jar lists as MEDIUMTEXT. Its
        // column comments define in_monitor_master as 1 for a master node and 2 otherwise, and
        // process_status as 0 not upgraded, 1 upgrading and 2 finished. Only this list, and the h2
        // copy of it, adds the upsort column.
        sqlmap.put("mysql", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
        "id" + "  decimal(20,0) primary key comment 'ID', "  +
        "server_id" + " VARCHAR(64) comment '服务id', "  +
                "server_name" + " VARCHAR(180) comment '服务名', "  +
        "project_name" + " VARCHAR(180) comment '项目名', "  +
                "ip" + " VARCHAR(64) comment 'ip', "  +
                "server_port" + " VARCHAR(20) comment '端口号', "  +
        "task_id"   + "  VARCHAR(64) comment '任务号', "  +
                "in_monitor_master" + " int comment '是否为主节点：1：是 2：否', "  +
        "dbtype"   + "  VARCHAR(30) comment '数据库类型', "  +
                "package_codes" + " varchar(3800) comment '升级包码', "  +
        "process_status" + " int   comment '升级状态 0：未升级 1：正在升级，未完成 2：已完成', "  +
                "sourcejars MEDIUMTEXT comment '源jar包', "  +
                "targetjars  MEDIUMTEXT comment '目标jar包', "  +
                "deleted" + " int default 0, "  +
                "create_time" + " datetime comment '创建日期时间' "  +
                " )"
        ,


       " alter table " + tableName +" add id  decimal(20,0) comment 'ID'  first",
       " alter table " +  tableName +" modify sourcejars MEDIUMTEXT",
       " alter table " +  tableName +" modify targetjars  MEDIUMTEXT",

                " alter table " +  tableName +" add deleted  int  default 0 ",
                " alter table " +  tableName +" add upsort  int   ",
                //创建索引
                " alter table " + tableName + " add INDEX "+ tableName + "_index_task_id (task_id)",

                " create INDEX idx_serverId_deleted_processStatus ON " + tableName+ " (server_id, deleted, process_status) "

        ));

        // H2 reuses the MySQL statements. Wrapping them in a new ArrayList gives the h2 entry its
        // own modifiable list, separate from the fixed-size Arrays.asList list under "mysql".
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));


        // This schema, like oracle, dm and pg, has no upsort column.
        sqlmap.put("sqlserver", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
                        "id" + "  bigint primary key , "  +
                        "server_id" + " VARCHAR(64) , "  +
                        "server_name" + " VARCHAR(180) , "  +
                        "project_name" + " VARCHAR(180) , "  +
                        "ip" + " VARCHAR(64) , "  +
                        "server_port" + " VARCHAR(20) , "  +
                        "task_id"   + "  VARCHAR(64) , "  +
                        "in_monitor_master" + " int , "  +
                        "dbtype"   + "  VARCHAR(30) , "  +
                        "package_codes" + " varchar(3800) , "  +
                        "process_status" + " int   , "  +
                        "deleted" + " int default 0, "  +
                        "create_time" + " datetime  "  +
                        ")"
                ,
                " alter table " + tableName + " add sourcejars text",
                " alter table " + tableName + " add targetjars text",
                //创建索引
                " create INDEX " + tableName + "_index_task_id ON " + tableName + "(task_id) ",
                " create INDEX idx_serverId_deleted_processStatus ON " + tableName+ " (server_id, deleted, process_status) "

        ));
        // Oracle uses VARCHAR2 and number ids and stores create_time as varchar2(30) text. The jar
        // columns are added afterwards as clob.
        sqlmap.put("oracle", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
                        "id" + " number primary key , "  +
                        "server_id" + " VARCHAR2(64) , "  +
                        "server_name" + " VARCHAR2(180) , "  +
                        "project_name" + " VARCHAR2(180) , "  +
                        "ip" + " VARCHAR2(64) , "  +
                        "server_port" + " VARCHAR2(20) , "  +
                        "task_id"   + "  VARCHAR2(64) , "  +
                        "in_monitor_master" + " int , "  +
                        "dbtype"   + "  VARCHAR2(30) , "  +
                        "package_codes" + " varchar2(3800) , "  +
                        "process_status" + " int   , "  +
                        "deleted" + " int default 0, "  +
                        "create_time" + " varchar2(30)  "  +
                        ")"
                ,
                " alter table " + tableName + " add sourcejars clob",
                " alter table " + tableName + " add targetjars clob",
                //创建索引
                " create INDEX " + tableName + "_index_task_id ON " + tableName + "(task_id)",
                " create INDEX idx_serverId_deleted_processStatus ON " + tableName+ " (server_id, deleted, process_status) "


        ));
        // The dm schema matches the Oracle layout, except that it uses VARCHAR and stores
        // create_time as date.
        sqlmap.put("dm", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
                        "id" + " number primary key , "  +
                        "server_id" + " VARCHAR(64) , "  +
                        "server_name" + " VARCHAR(180) , "  +
                        "project_name" + " VARCHAR(180) , "  +
                        "ip" + " VARCHAR(64) , "  +
                        "server_port" + " VARCHAR(20) , "  +
                        "task_id"   + "  VARCHAR(64) , "  +
                        "in_monitor_master" + " int , "  +
                        "dbtype"   + "  VARCHAR(30) , "  +
                        "package_codes" + " varchar(3800) , "  +
                        "process_status" + " int   , "  +
                        "deleted" + " int default 0, "  +
                        "create_time" + " date  "  +
                        ")"
                ,
                " alter table " + tableName + " add sourcejars clob",
                " alter table " + tableName + " add targetjars clob",
                //创建索引
                " create INDEX " + tableName + "_index_task_id ON " + tableName + "(task_id)",
                " create INDEX idx_serverId_deleted_processStatus ON " + tableName+ " (server_id, deleted, process_status) "
        ));
        // "st" gets its own copy of the dm statements, so the two entries can change
        // independently.
        sqlmap.put("st", new ArrayList<String>(sqlmap.get("dm")));

        // PostgreSQL uses a bigint id and a timestamp create_time, and adds the jar columns as
        // text.
        sqlmap.put("pg", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
                        "id" + "  bigint primary key , "  +
                        "server_id" + " VARCHAR(64) , "  +
                        "server_name" + " VARCHAR(180) , "  +
                        "project_name" + " VARCHAR(180) , "  +
                        "ip" + " VARCHAR(64) , "  +
                        "server_port" + " VARCHAR(20) , "  +
                        "task_id"   + "  VARCHAR(64) , "  +
                        "in_monitor_master" + " int , "  +
                        "dbtype"   + "  VARCHAR(30) , "  +
                        "package_codes" + " varchar(3800) , "  +
                        "process_status" + " int   , "  +
                        "deleted" + " int default 0, "  +
                        "create_time" + " timestamp  "  +
                        ")"
                        ,
                " alter table " + tableName + " add sourcejars text",
                " alter table " + tableName + " add targetjars text",
                //创建索引
                " create INDEX " + tableName + "_index_task_id ON " + tableName + "(task_id)",
                " create INDEX idx_serverId_deleted_processStatus ON " + tableName+ " (server_id, deleted, process_status) "
        ));
    }


    /**
     * 插入或更新
     *
     * @param bean
     * @return
     */
    public synchronized boolean insertOrUpdateInEm(UpProcessDo bean) throws Exception{
        // The method is synchronized on this instance, so the count-then-insert check cannot
        // interleave with another call on the same mapper. Callers using other instances or other
        // processes are not serialised.
        boolean success = false;
        try {
            // The jar lists are stored as one comma-joined string, or "" when a list is null or
            // empty. For example, ["a.jar","b.jar"] is stored as "a.jar,b.jar". A jar name that
            // contains a comma would come back as two entries when read.
            String sourceJars = "";
            String targetJars = "";
            if(!Util.isEmpty(bean.getSourceJars())){
                sourceJars = String.join(",", bean.getSourceJars());
            }
            if(!Util.isEmpty(bean.getTargetJars())){
                targetJars = String.join(",", bean.getTargetJars());
            }

            // Only live rows (deleted=0) for this task and server pair decide whether to update or
            // insert.
            String checkSql = "select count(1) from " + tableName + " where deleted=0 and  task_id=? and server_id=?";
            int count = jdbcTemplate.queryForObject(checkSql,new Object[]{bean.getTaskId(),bean.getServerId()}, Integer.class);
            if (count > 0) {
                // The update changes only the status, node and jar fields. Server name, project,
                // ip, port and create_time keep their inserted values. The WHERE clause has no
                // deleted filter, so soft-deleted rows for the same pair are rewritten too.
                String sql = "update " + tableName  + " set in_monitor_master=?,dbtype=?,process_status=?,package_codes=?,sourcejars=?,targetjars=? where task_id=? and server_id=?";
                success = jdbcTemplate.update(sql,new Object[]{ bean.getInMonitorMaster(),bean.getDbtype(),bean.getProcessStatus(),bean.getPgCodes(),sourceJars,targetJars,bean.getTaskId(),bean.getServerId()}) > 0;
            } else {
                // The id comes from the inherited generateId() and create_time from TimeUtil's
                // current time string. The deleted column falls back to its default of 0.
                String sql = "insert into " + tableName + "(id,server_id,server_name,project_name,ip,server_port,task_id,in_monitor_master,dbtype,process_status,package_codes,sourcejars,targetjars,create_time) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                success = jdbcTemplate.update(sql,new Object[]{ generateId(),bean.getServerId(),bean.getServerName(),bean.getProjectName(),bean.getIp(),bean.getServerPort(),bean.getTaskId(),bean.getInMonitorMaster(),bean.getDbtype(),
                        bean.getProcessStatus(),bean.getPgCodes(),sourceJars,targetJars, TimeUtil.getCurrentTimeString()}) > 0;
            }
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception. Its message carries the original
            // exception's text, but the original is not attached as the cause.
            throw new Exception("数据库执行脚本失败！" + e);
        }
        // The result is true when the update or insert affected at least one row.
        return success;
    }

    /**
     * 根据服务id获取升级进程信息
     *
     * @param serverId
     * @return
     */
    public  List<UpProcessDo> getUpProcessByServerId(String serverId) throws Exception{
        // Returns every live row for the server, whatever its status. If none match, the list is
        // empty.
        String sql = "select * from " + tableName + " where deleted=0 and server_id=?";
        List<UpProcessDo> list ;
        try {
            list = jdbcTemplate.query(sql,new Object[]{serverId},upProcessDoRowMapper);
        } catch (Exception e) {
            // The underlying exception is dropped; callers get only this message.
            throw new Exception("查询升级进程数据失败！");
        }
        return list;
    }

    /**
     * 根据服务id获取已完成的升级进程信息
     *
     * @param serverId
     * @return
     */
    public  List<UpProcessDo> getFinishUpProcessByServerId(String serverId) throws Exception{
        String sql = "select * from " + tableName + " where deleted=0 and server_id=? and process_status=?";
        List<UpProcessDo> list ;
        try {
            // Narrows the server's live rows to those whose process_status equals the FINISH code
            // of UpProcess.ProcessStatusEnum.
            list = jdbcTemplate.query(sql,new Object[]{serverId, UpProcess.ProcessStatusEnum.FINISH.getCode()},upProcessDoRowMapper);
        } catch (Exception e) {
            throw new Exception("查询升级进程数据失败！");
        }
        return list;
    }

    /**
     * 更新进程状态
     *
     * @param serverId
     */
    public  boolean updateProcessStatus(String serverId,String taskId,int processStatus) throws Exception{
        boolean success = false;
        // Matches by server and task without checking deleted, so a soft-deleted row is updated as
        // well. Returns false when no row matches.
        String sql = "update " + tableName  + " set process_status =? where server_id=? and task_id=? ";
        try {
            success = jdbcTemplate.update(sql,new Object[]{processStatus,serverId,taskId}) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return success;
    }

    /**
     * 逻辑删除升级进程数据
     *
     * @param taskId
     * @return
     */
    public boolean deleteProcess(String taskId) throws Exception{
        boolean success = false;
        // Marks every row of the task as deleted, across all servers. The rows stay in the table,
        // but the readers that filter on deleted=0 no longer see them.
        String sql = "update " + tableName + " set deleted =1 where task_id=? ";
        try {
            success = jdbcTemplate.update(sql,new Object[]{taskId}) > 0;
        } catch (Exception e) {
            throw new Exception("数据库执行脚本失败！" + e);
        }
        return success;
    }

    /**
     * 获取项目名 相同项目的升级进程
     *
     * @param projectName
     * @param ip
     * @return
     */
    public List<UpProcessDo> getProcessByProjectName(String projectName, String ip) throws Exception{
        // The parameters are bound ip first and then projectName, which is the reverse of the
        // method signature's order.
        String sql = "select * from " + tableName + " where ip = ? and project_name = ? and deleted=0";
        List<UpProcessDo> list;
        try {
            list = jdbcTemplate.query(sql, new Object[]{ip,projectName},upProcessDoRowMapper);
        } catch (DataAccessException e) {
            throw new Exception("查询升级进程数据失败！");
        }
        return list;
    }

    /**
     * 根据任务号获取升级进程信息
     *
     * @param taskId
     * @return
     */
    public  List<UpProcessDo> getUpProcessByTaskId(String taskId) throws Exception{
        String sql = "select * from " + tableName + " where deleted=0 and task_id=?";
        List<UpProcessDo> list ;
        try {
            list = jdbcTemplate.query(sql,new Object[]{taskId},upProcessDoRowMapper);
        } catch (Exception e) {
            throw new Exception("查询升级进程数据失败！");
        }
        return list;
    }
    /**
     * 根据服务器名称获取所有的升级进程taskId
     *
     * @param serverName
     * @return
     */
    public  List<String> getTaskIdsByServerName(String serverName){
        // Unlike the other readers, a failure here is logged and an empty list is returned instead
        // of throwing.
        String sql = "select task_id from " + tableName + " where server_name=? and deleted=0";
        List<String> list ;
        try {
            list = jdbcTemplate.queryForList(sql,String.class,serverName);
        } catch (Exception e) {
            logger.error("查询任务号失败！",e);
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * 给id为空的数据刷入id 并新增主键
     *
     */
    public  void refreshId(){
        // Reads every row without an id, including soft-deleted ones, oldest create_time first.
        String sql = "select * from " + tableName + "  where id is null order by create_time asc";
        List<UpProcessDo> result  = jdbcTemplate.query(sql,new Object[]{},upProcessDoRowMapper);
        for(UpProcessDo upProcessDo : result){
            // A null id column maps to a null string, which takes this branch.
            if(Util.isBlank(upProcessDo.getId())){//填充id
                // One statement assigns a single generated id to every id-less row with this
                // server and task pair. A later loop entry for another row of that same pair then
                // matches nothing.
                boolean success = jdbcTemplate.update("update " + tableName + " set id=? where  server_id=? and task_id=? and id is null",new Object[]{
                        generateId(),upProcessDo.getServerId(),upProcessDo.getTaskId()
                }) > 0 ;
            }
        }

        // Tries to add the primary key. Any failure, such as the key already existing, is caught
        // and only its stack trace is printed, so refreshId does not throw from this step.
        try{
            sql = "alter table  " + tableName + " add primary key(id)";
            jdbcTemplate.update(sql);
        }catch (Exception e){
            Exception exception = new Exception("已添加过主键", e);
            exception.printStackTrace();
        }
    }



    /**
     * 升级进程记录映射器
     */
    private RowMapper<UpProcessDo> upProcessDoRowMapper = (ResultSet rs, int i) -> {
        // Columns are read by name. Any exception is logged at warn level and null is returned for
        // that row, so a result list can contain null entries.
        try {
            UpProcessDo upProcessDo = new UpProcessDo();
            upProcessDo.setId(rs.getString("id"));
            upProcessDo.setServerId(rs.getString("server_id"));
            upProcessDo.setTaskId(rs.getString("task_id"));
            // JDBC getInt returns 0 for SQL NULL, so a missing value reads as 0 here and for
            // process_status.
            upProcessDo.setInMonitorMaster(rs.getInt("in_monitor_master"));
            upProcessDo.setDbtype(rs.getString("dbtype"));
            upProcessDo.setPgCodes(rs.getString("package_codes"));
            upProcessDo.setProcessStatus(rs.getInt("process_status"));
            // Read as a string, so its format follows each database's column type: datetime,
            // varchar2, date or timestamp.
            upProcessDo.setCreateTime(rs.getString("create_time"));
            upProcessDo.setServerName(rs.getString("server_name"));
            upProcessDo.setServerPort(rs.getString("server_port"));
            upProcessDo.setProjectName(rs.getString("project_name"));
            upProcessDo.setIp(rs.getString("ip"));

            String sourceJars = rs.getString("sourcejars");
            String targetJars = rs.getString("targetjars");
            // Blank text maps to null, not an empty list. Otherwise the text is split on commas:
            // "a.jar,b.jar" gives the fixed-size list [a.jar, b.jar]. An empty list written by
            // insertOrUpdateInEm therefore reads back as null.
            upProcessDo.setSourceJars(Util.isBlank(sourceJars)?null:Arrays.asList(sourceJars.split(",")));
            upProcessDo.setTargetJars(Util.isBlank(targetJars)?null:Arrays.asList(targetJars.split(",")));

            return upProcessDo;
        }catch(Exception e){
            logger.warn("upProcessDoRowMapper row mapper error, {}", e.getMessage());
        }
        return null;
    };

}
