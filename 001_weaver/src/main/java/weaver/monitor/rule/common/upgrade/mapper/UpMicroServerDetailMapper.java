/*
 * Reads micro_server_detail rows from the database behind the shared JdbcTemplate and maps them to
 * UpMicroServerDetail objects. Every query skips rows whose deleted flag is not 0. All but
 * queryAll return the newest update first, so element 0 is the latest record for the key.
 */
package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.util.SpringContextUtil;

@Component
public class UpMicroServerDetailMapper {


    /**
     * Looked up once at class load and shared by all instances.
     */
    private static JdbcTemplate jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger logger = Logger.getLogger(UpMicroServerDetailMapper.class);

    public static final String tableName = "micro_server_detail";

    public List<UpMicroServerDetail> queryAll() {
        String sql = "select * from micro_server_detail where deleted=0 " ;
        return jdbcTemplate.query(sql, new Object[]{}, upMicroServerDetailRowMapper);
    }

    public List<UpMicroServerDetail> queryByServerName(String serverName) {
        String sql = "select * from micro_server_detail where deleted=0  and server_name =? order by update_time desc" ;
        return jdbcTemplate.query(sql, new Object[]{serverName}, upMicroServerDetailRowMapper);
    }

    /**
     * Matches names that start with the given package name followed by a dot. For "core",
     * "core.jar" matches, but "core" alone and "corex.jar" do not. Underscores or percent signs in
     * packageName also act as LIKE wildcards.
     */
    public List<UpMicroServerDetail> queryByPackageName(String packageName) {
        String sql = "select * from micro_server_detail where deleted=0  and package_name like ? order by update_time desc" ;
        return jdbcTemplate.query(sql, new Object[]{packageName+".%"}, upMicroServerDetailRowMapper);
    }

    public List<UpMicroServerDetail> queryByServerNameParent(String serverNameParent) {
        String sql = "select * from micro_server_detail where deleted=0  and server_name_parent= ? order by update_time desc" ;
        return jdbcTemplate.query(sql, new Object[]{serverNameParent}, upMicroServerDetailRowMapper);
    }

    public List<UpMicroServerDetail> queryByDbName(String dbname) {
        String sql = "select * from  micro_server_detail where deleted=0  and main_db =? order by update_time desc" ;
        return jdbcTemplate.query(sql, new Object[]{dbname}, upMicroServerDetailRowMapper);
    }

    /**
     * Uses the same filter and order as the fallback query in UpBaseMapper.getDbNameByServerId,
     * but returns whole rows.
     */
    public List<UpMicroServerDetail> queryByServerId(String serverId) {
        String sql = "select * from  micro_server_detail where deleted=0  and server_id =? order by update_time desc" ;
        return jdbcTemplate.query(sql, new Object[]{serverId}, upMicroServerDetailRowMapper);
    }


    /**
     * Reads nine columns. When any read fails, the error is logged and the row becomes a null
     * entry in the returned list rather than failing the query.
     */
    private RowMapper<UpMicroServerDetail> upMicroServerDetailRowMapper = (rs, i) -> {
        try {
            UpMicroServerDetail umsd = new UpMicroServerDetail();
            umsd.setId(rs.getString("id"));
            umsd.setServerId(rs.getString("server_id"));
            umsd.setDataId(rs.getString("data_id"));
            umsd.setServerName(rs.getString("server_name"));
            umsd.setServerNameParent(rs.getString("server_name_parent"));
            umsd.setMainDb(rs.getString("main_db"));
            umsd.setGroupName(rs.getString("group_name"));
            umsd.setCreateTime(rs.getString("create_time"));
            umsd.setUpdateTime(rs.getString("update_time"));
            return umsd;
        } catch (Exception e) {
            logger.warn("UpMicroServerDetail row mapper error, {}", e.getMessage());
        }
        return null;
    };
}
