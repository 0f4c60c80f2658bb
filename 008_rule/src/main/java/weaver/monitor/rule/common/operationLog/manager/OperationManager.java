/*
 * Singleton that reads the newest rows of operation_log through the Spring JdbcTemplate, which is
 * looked up on each call.
 */
package weaver.monitor.rule.common.operationLog.manager;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * Reads the platform's operation log (operation_log).
 */
public class OperationManager {
    private static final OperationManager INSTANCE = new OperationManager();

    private OperationManager() {
    }

    public static OperationManager getInstance() {
        return INSTANCE;
    }

    /**
     * The latest count entries, newest first, as column maps; log_time carries the time of the entry too.
     */
    public List<Map<String, Object>> getOptionLog(Integer count) {
        String sql = "select id, operation_type, ip, operation_name, operation_detail, introduce, operator, operation_time,"
                + " operation_time as log_time from operation_log order by operation_time desc";
        // A statement creator is used so that setMaxRows can be applied to the prepared statement
        // before it runs.
        return SpringContextUtil.getBean(JdbcTemplate.class).query(con -> {
            PreparedStatement ps = con.prepareStatement(sql);
            // setMaxRows caps the rows the driver returns, so the query keeps its newest-first
            // order but stops at count. A null, zero or negative count returns the whole table.
            if (count != null && count > 0) {
                ps.setMaxRows(count);
            }
            return ps;
        }, new ColumnMapRowMapper());
    }
}
