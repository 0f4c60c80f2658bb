/*
 * Reads the micro_server rows that are not flagged deleted and turns each into an UpMicroServer
 * through one shared row mapper. Each query binds its argument into fixed SQL and runs it on a
 * JdbcTemplate that is resolved once, when the class loads, and shared by all instances. Every
 * filtered query returns the newest update_time first. The mapper cuts package_name at its first
 * dot, so queryByPackageName matches stored values such as "crm.x", while the returned objects
 * carry only "crm".
 */
package weaver.monitor.rule.common.upgrade.mapper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

@Component
public class UpMicroServerMapper {

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    private static final Logger logger = Logger.getLogger(UpMicroServerMapper.class);
    public static final String tableName = "micro_server";

    // 查询全部列表
    public List<UpMicroServer> queryAll() {
        String sql = "select * from micro_server where deleted=0 ";
        // No ORDER BY here, so the row order is whatever the database returns.
        return jdbcTemplate.query(sql, new Object[]{}, microServerRemoteRowMapper);
    }

    // 根据serverName查询
    public List<UpMicroServer> queryByServerName(String serverName) {
        String sql = "select * from micro_server where deleted=0  and server_name =? order by update_time desc";
        return jdbcTemplate.query(sql, new Object[]{serverName}, microServerRemoteRowMapper);
    }

    public List<UpMicroServer> queryByPackageName(String packageName) {
        String sql = "select * from micro_server where deleted=0  and package_name like ? order by update_time desc";
        // Example: packageName "crm" binds "crm.%". This matches "crm.service" but not a bare
        // "crm" or "crmx.a".
        return jdbcTemplate.query(sql, new Object[]{packageName+".%"}, microServerRemoteRowMapper);
    }

    public List<UpMicroServer> queryByDbName(String dbname) {
        String sql = "select * from  micro_server where deleted=0  and main_db =? order by update_time desc";
        return jdbcTemplate.query(sql, new Object[]{dbname}, microServerRemoteRowMapper);
    }

    // 根据dataId模糊查询
    public List<UpMicroServer> queryByDataId(String dataId) {
        String sql = "select * from micro_server  where deleted=0  and data_id like ? order by update_time desc";
        // Example: "abc" binds "%abc%", so any data_id containing abc matches. A null argument
        // becomes "%null%" through string concatenation.
        return jdbcTemplate.query(sql, new Object[]{"%" + dataId + "%"}, microServerRemoteRowMapper);
    }

    /**
     * Columns are read by name. If anything throws, only the message is logged and null is
     * returned for that row, so the resulting list holds a null in that position.
     */
    private RowMapper<UpMicroServer> microServerRemoteRowMapper = (rs, rowNum) -> {
        try {
            UpMicroServer ums = new UpMicroServer();
            ums.setId(rs.getString("id"));
            ums.setServerName(rs.getString("server_name"));
            ums.setProductName(rs.getString("product_name"));
            String packageName = Util.null2String(rs.getString("package_name"));
            // Example: "crm.service.impl" becomes "crm", and "crm" stays "crm". The value is first
            // passed through Util.null2String.
            packageName = packageName.contains(".") ? packageName.substring(0, packageName.indexOf(".")) : packageName;
            ums.setPackageName(packageName);
            ums.setMainDb(rs.getString("main_db"));
            // JDBC getInt yields 0 for SQL NULL, so a missing flag reads as 0.
            ums.setIsNeed(rs.getInt("is_need"));
            ums.setModule(rs.getString("module"));
            ums.setDesc(rs.getString("desc"));
            ums.setDependentService(rs.getString("dependent_service"));
            ums.setFrontModule(rs.getString("front_module"));
            ums.setIsMerge(rs.getInt("is_merge"));
            ums.setIncludeEb(rs.getInt("include_eb"));
            ums.setDataId(rs.getString("data_id"));
            ums.setProjectType(rs.getString("project_type"));
            ums.setGroup(rs.getString("group"));
            return ums;
        } catch (Exception e) {
            logger.error("UpMicroServer row mapper error, {}", e.getMessage());
            return null;
        }
    };

}
