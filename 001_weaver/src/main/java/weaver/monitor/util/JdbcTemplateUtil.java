package weaver.monitor.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;

/**
 * Paged queries on the platform database.
 */
public class JdbcTemplateUtil {

    private JdbcTemplateUtil() {
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** Which database the platform uses. */
    public static class DataBaseName {

        private DataBaseName() {
        }

        public static boolean isMysql() {
            return PlatformDBHelper.getDbType() == PlatformDBType.MYSQL;
        }

        public static boolean isH2() {
            return PlatformDBHelper.getDbType() == PlatformDBType.H2;
        }
    }

    /** The page (1-based) of the query's rows as column maps. */
    @SuppressWarnings("unchecked")
    public static <T> PageInfo<T> queryListForPage(String sql, int page, int size) {
        return (PageInfo<T>) (PageInfo<?>) queryListForPage(sql, null, page, size);
    }

    public static PageInfo<Map<String, Object>> queryListForPage(String sql, Object[] args, Integer page, Integer size) {
        return queryListForPage(sql, args, null, page, size);
    }

    /**
     * The page (1-based; a page below 1 is the first, a size below 1 is 10; null page and size: all
     * rows as one page) of the query's rows, mapped by rowMapper, or as column maps when it is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> PageInfo<T> queryListForPage(String sql, Object[] args, RowMapper<T> rowMapper, Integer page, Integer size) {
        Object[] params = args == null ? new Object[0] : args;
        JdbcTemplate jdbc = jdbcTemplate();
        Integer total = jdbc.queryForObject("select count(1) from (" + sql + ") count_t", Integer.class, params);
        int totalSize = total == null ? 0 : total;
        boolean all = page == null && size == null;
        int pageNo = all ? 1 : Math.max(page, 1);
        int pageSize = all ? Math.max(totalSize, 1) : size < 1 ? 10 : size;
        int offset = (pageNo - 1) * pageSize;
        List<T> rows;
        if (offset >= totalSize) {
            rows = Collections.emptyList();
        } else {
            String pageSql = pageSql(sql, offset, pageSize);
            rows = rowMapper == null ? (List<T>) (List<?>) jdbc.queryForList(pageSql, params)
                    : jdbc.query(pageSql, rowMapper, params);
        }
        PageInfo<T> info = new PageInfo<>();
        info.setContent(rows);
        info.setElementTotalSize(rows.size());
        info.setPage(pageNo);
        info.setSize(pageSize);
        info.setTotalSize(totalSize);
        info.setTotalPage((totalSize + pageSize - 1) / pageSize);
        return info;
    }

    private static String pageSql(String sql, int offset, int size) {
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            return "select * from (select page_t.*, rownum page_rn from (" + sql + ") page_t where rownum <= "
                    + (offset + size) + ") where page_rn > " + offset;
        }
        return sql + " limit " + size + " offset " + offset;
    }
}
