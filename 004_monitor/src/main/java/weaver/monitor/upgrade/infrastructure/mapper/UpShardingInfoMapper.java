/*
 * Keeps sharding details per server in the UP_SHARDING_INFO table through a Spring JdbcTemplate:
 * database name, sharding type and the first datasource URL. Rows are soft-deleted through a
 * deleted flag. The static sqlmap provides a CREATE TABLE only for the mysql and h2 keys. save
 * inserts a row with a generated id, update and delete address rows by id, and queryAllInEm
 * returns the live rows through the row mapper.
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.upgrade.domain.UpShardingInfo;
import weaver.monitor.util.SpringContextUtil;

public class UpShardingInfoMapper extends UpBaseMapper {


    /**
     * Fetched from the Spring context through SpringContextUtil when the instance is constructed.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static Logger logger = LogManager.getLogger(UpShardingInfoMapper.class);
    public static String tableName = "UP_SHARDING_INFO";

    public static Map<String, List<String>> sqlmap = new HashMap<>();

    static {
        // Per the column comment, sharding_type is 1 for split databases, 2 for split tables, 3
        // for both, 4 for neither and 0 for an error. db_name is NOT NULL, so saving without a
        // database name fails at the database.
        sqlmap.put("mysql", Arrays.asList(
                "CREATE TABLE " + tableName + "(" +
                        "id" + "  decimal(20,0) primary key comment 'ID', "  +
                        "server_name" + " VARCHAR(180) comment '服务名', "  +
                        "data_id" + " VARCHAR(150), " +
                        "db_name" + " VARCHAR(100) not null  comment 'dbname', "  +
                        "sharding_type"   + " int comment '1,分库；2，分表；3，既分库又分表 ，4 无分库分表 ,0 报错', "  +
                        "ds0_url" + " VARCHAR(1500) comment '分库0的url' , "  +
                        "create_time" + " datetime,  "  +
                        "update_time" + " datetime , "  +
                        "deleted" + " int  default 0  comment '是否删除 0 未删除 1 已删除'" +
                        "   )"
        ));

        // H2 gets its own modifiable copy of the MySQL statement list.
        sqlmap.put("h2", new ArrayList<String>(sqlmap.get("mysql")));

    }


    /**
     * 保存一条记录
     *
     * @param shardingInfo
     */
    public synchronized boolean save(UpShardingInfo shardingInfo) {
        // deleted is not listed, so new rows take the default 0. create_time and update_time come
        // from two separate TimeUtil calls.
        String sql = "insert into " + tableName + " (id,server_name,data_id,db_name,sharding_type,ds0_url,create_time,update_time) values (?,?,?,?,?,?,?,?)";
       // There is no try block, so database errors propagate to the caller, unlike update, which
       // logs them and returns false.
       return jdbcTemplate.update(sql,new Object[]{generateId(),shardingInfo.getServerName(),shardingInfo.getDataId(),
       shardingInfo.getDbName(),shardingInfo.getShardingType(),shardingInfo.getDs0Url(), TimeUtil.getCurrentTimeString(),TimeUtil.getCurrentTimeString()}) > 0;
    }

    public void delete(String id) {
        // Soft-deletes by id and stamps update_time. The affected-row count is ignored, so an
        // unknown id passes silently.
        String sql = "update " + tableName + " set deleted=1,update_time=? where id=?";
        jdbcTemplate.update(sql,new Object[]{TimeUtil.getCurrentTimeString(),id});
    }

    public boolean update(UpShardingInfo shardingInfo) {
        boolean success;
        try{
            // Every editable column is overwritten, including with null values from the argument;
            // create_time and deleted are left untouched.
            String sql = "update " + tableName + " set server_name=?,data_id=?,db_name=?,sharding_type=?,ds0_url=?,update_time=? where id=?";
            success = jdbcTemplate.update(sql,new Object[]{shardingInfo.getServerName(),shardingInfo.getDataId(),
                    shardingInfo.getDbName(),shardingInfo.getShardingType(),shardingInfo.getDs0Url(), TimeUtil.getCurrentTimeString(),shardingInfo.getId()}) > 0;

        }catch (Exception e){
            logger.error("update shardingInfo error",e);
            success = false;
        }

        return success;
    }

    public List<UpShardingInfo> queryAllInEm() {
        // Returns all non-deleted rows, in no fixed order.
        String sql = "select * from " + tableName + " where deleted=0 ";
        List<UpShardingInfo> doList = jdbcTemplate.query(sql, UpShardingInfoRemoteRowMapper);
        return doList;
    }

    /**
     * sharding info记录映射器
     */
    private RowMapper<UpShardingInfo> UpShardingInfoRemoteRowMapper = (ResultSet rs, int i) -> {
        // A mapping failure is logged and returns null for that row, so the list from queryAllInEm
        // can contain nulls.
        try {
            UpShardingInfo d = new UpShardingInfo();
            d.setId(rs.getString("id"));
            d.setServerName(rs.getString("server_name"));
            d.setDbName(rs.getString("db_name"));
            d.setDataId(rs.getString("data_id"));
            d.setShardingType(rs.getInt("sharding_type"));
            d.setDs0Url(rs.getString("ds0_url"));
            d.setCreateTime(rs.getString("create_time"));
            d.setUpdateTime(rs.getString("update_time"));
            d.setDeleted(rs.getInt("deleted"));
            return d;
        } catch (Exception e) {
            logger.error("UpShardingInfo row mapper error",e);
        }
        return null;

    };
}
