/*
 * Records in up_sqlfilerelation which SQL script files ran for which merged service, single
 * service, task and patch package codes, with a soft-delete flag. Only the mysql and h2 entries of
 * sqlmap carry DDL; the other database types map to empty lists. queryInEm builds a filtered read
 * over rows not marked deleted, and getListInEm is a shortcut for it. save2Em inserts a row unless
 * a row with the same file name and single service name already exists.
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

import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.SqlFileRelation;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class SqlFileRelationMapper extends UpBaseMapper {

    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = LogManager.getLogger(SqlFileRelationMapper.class);
    public static String tableName = "up_sqlfilerelation";

    public static Map<String, List<String>> sqlmap = new HashMap<String, List<String>>();

    static {
        sqlmap.put("mysql", Arrays.asList("CREATE TABLE "+tableName+"(id  decimal(20,0) primary key  comment 'ID', sqlfilename varchar(300) not null comment '脚本文件名', sqlfilepath varchar(350) not null comment '脚本路径', merge_service_name  VARCHAR(128) comment '组合服务名', single_service_name  VARCHAR(128) comment '单服务名', task_id varchar(64)  comment '任务id', pgcodes VARCHAR(550) comment '补丁包码', exectime datetime default CURRENT_TIMESTAMP comment '执行时间戳', deleted int default 0 comment '删除标记')", " create index "+tableName+"_index_id ON "+tableName+"(id)"));

        sqlmap.put("h2", new ArrayList<>(sqlmap.get("mysql")));
        // Empty lists keep these database keys in the map without any statements.
        sqlmap.put("sqlserver", new ArrayList<>());
        sqlmap.put("oracle", new ArrayList<>());
        sqlmap.put("dm", new ArrayList<>());
        sqlmap.put("st", new ArrayList<>());
        sqlmap.put("pg", new ArrayList<>());
    }

    public List<SqlFileRelation> getListInEm(String taskId, String serverId, String sqlfileName) {
        // serverId filters on single_service_name; merge_service_name is left unfiltered.
        return queryInEm(taskId,serverId,null,sqlfileName);
    }

    public List<SqlFileRelation> queryInEm(String taskId, String serverId, String serverName, String sqlfilename) {
        // Starts with the deleted=0 filter so each optional condition can be appended with a
        // leading and; a blank argument adds no condition. Example: taskId t1, serverId and
        // serverName blank, and sqlfilename a.sql give " where deleted=0 and task_id=? and
        // sqlfilename=? " with the arguments [t1, a.sql].
        String sqlwhere = " where deleted=0 ";
        List<Object> argsArrayList = new ArrayList<Object>();
        if(!Util.isBlank(taskId)) {
            sqlwhere += "and task_id=? ";
            argsArrayList.add(taskId);
        }
        if(!Util.isBlank(serverId)) {
            sqlwhere += "and single_service_name=? ";
            argsArrayList.add(serverId);
        }
        if(!Util.isBlank(serverName)) {
            sqlwhere += "and merge_service_name=? ";
            argsArrayList.add(serverName);
        }
        if(!Util.isBlank(sqlfilename)) {
            sqlwhere += "and sqlfilename=? ";
            argsArrayList.add(sqlfilename);
        }
        String sql = "select * from "+tableName + sqlwhere;
        // Each placeholder and its argument are added in the same step, which keeps their order
        // matched.
        List<SqlFileRelation> doList = jdbcTemplate.query(sql, argsArrayList.toArray(),upSqlFileRelationBeanRemoteRowMapper);
        return doList;
    }

    /**
     * deleted is not mapped. A mapping error is logged and rethrown, so the query fails rather
     * than yielding a null element.
     */
    private RowMapper<SqlFileRelation> upSqlFileRelationBeanRemoteRowMapper = (rs, rowNum) -> {
        try{
            SqlFileRelation d = new SqlFileRelation();
            d.setId(rs.getString("id"));
            d.setTaskId(rs.getString("task_id"));
            d.setSqlFileName(rs.getString("sqlfilename"));
            d.setSqlFilePath(rs.getString("sqlfilepath"));
            d.setMergeServiceName(rs.getString("merge_service_name"));
            d.setSingleServiceName(rs.getString("single_service_name"));
            d.setPgcodes(rs.getString("pgcodes"));
            d.setExectime(rs.getString("exectime"));
            return d;
        }catch(Exception e){
            logger.error("SqlFileRelation row mapper error",e);
            throw new SQLException("SqlFileRelation row mapper error", e);
        }
    } ;

    /**
     * Returns true both when a row is inserted and when a matching row is already there.
     */
    public boolean save2Em(SqlFileRelation d) throws Exception {
        try {
            String pgcodes = Util.null2String(d.getPgcodes());
            // Values longer than 500 characters keep the first 250, six dots, the last 250 and a
            // length marker; a 600-character value becomes 250 + 6 + 250 + 13 = 519 characters,
            // within the 550-character column.
            if(pgcodes.length()>500){
                pgcodes = pgcodes.substring(0,250) + "......"+pgcodes.substring(pgcodes.length()-250)+"--length("+pgcodes.length()+")";
            }
            String sql = "select count(1) from "+tableName+" where sqlfilename=? and single_service_name=?";
            int count = jdbcTemplate.queryForObject(sql, new Object[]{ d.getSqlFileName(), d.getSingleServiceName()}, Integer.class);
            // An existing row is left unchanged, so a new task, path or pgcodes value for the same
            // file and single service is not written.
            if(count>0){
                return true;
            }

            sql = "insert into "+tableName+"(id,sqlfilename,sqlfilepath,merge_service_name,single_service_name,task_id,pgcodes,exectime,deleted) values (?,?,?,?,?,?,?,?,?) ";
            // deleted is written as 0 so the new row shows up in queryInEm.
            boolean success = jdbcTemplate.update(sql, new Object[]{generateId(), d.getSqlFileName(), d.getSqlFilePath(), d.getMergeServiceName(), d.getSingleServiceName(),  d.getTaskId(), pgcodes, d.getExectime(), 0})>0;
            return success;
        }catch(Exception e){
            throw new Exception("数据库执行脚本失败！" + e);
        }
    }

}
