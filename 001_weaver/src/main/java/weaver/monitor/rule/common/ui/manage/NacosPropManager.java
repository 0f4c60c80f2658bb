/*
 * Reads and inserts rows of the nacos_prop table through a JdbcTemplate that is taken once from
 * the Spring context when the class loads. Rows are mapped to NacosProp beans by column name.
 * Reads skip rows whose deleted flag is not 0, and inserts set only the five listed columns.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.rule.common.ui.bean.NacosProp;
import weaver.monitor.util.SpringContextUtil;

public class NacosPropManager {

    private static JdbcTemplate jdbcTemplate;

    static {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * The JVM initializes this holder, and so creates the shared manager, only on the first
     * getInstance call.
     */
    public static class NacosPropManagerInstance {
        private static final NacosPropManager nacosPropManager = new NacosPropManager();
    }

    public static NacosPropManager getInstance() {
        return NacosPropManagerInstance.nacosPropManager;
    }

    public NacosProp queryByKeyAndName(String propName, String propKey) {
        String sql = "select * from nacos_prop where deleted = 0 and prop_name = ? and prop_key = ?";
        List<NacosProp> props = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(NacosProp.class), propName, propKey);
        // Returns null when nothing matches. With several matches, only the first row in query
        // order is returned.
        if (ObjectUtils.isEmpty(props)) {
            return null;
        }
        return props.get(0);
    }


    public List<NacosProp> queryByName(String propName) {
        String sql = "select * from nacos_prop where deleted = 0 and prop_name = ? ";
        List<NacosProp> props = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(NacosProp.class), propName);
        // Callers get null rather than an empty list when no row matches.
        if (ObjectUtils.isEmpty(props)) {
            return null;
        }
        return props;
    }

    public boolean save(NacosProp nacosProp) {
        String sql = "insert into nacos_prop ( prop_name, prop_key, server_name, old_value, new_value) values (?,?,?,?,?)";
        int update = jdbcTemplate.update(sql, nacosProp.getPropName(), nacosProp.getPropKey(), nacosProp.getServerName(),
                nacosProp.getOldValue(), nacosProp.getNewValue());
        // True only when exactly one row was inserted.
        return update == 1;
    }

    public boolean saveBatch(List<NacosProp> nacosPropList) {
        String sql = "insert into nacos_prop ( prop_name, prop_key, server_name, old_value, new_value) values (?,?,?,?,?)";
        List<Object[]> batchArgs = new ArrayList<>();
        for(NacosProp nacosProp : nacosPropList) {
            batchArgs.add(new Object[]{nacosProp.getPropName(), nacosProp.getPropKey(), nacosProp.getServerName(),
                    nacosProp.getOldValue(), nacosProp.getNewValue()});
        }
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        // Compares only the count of per-statement results, not their values. For example, three
        // props yield three entries and true, and an empty list yields true.
        return ints.length == nacosPropList.size();
    }



}
