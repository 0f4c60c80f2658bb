/*
 * Wraps a Spring JdbcTemplate behind one shared instance to run SQL for a single scalar value, for
 * a list of mapped rows, or for one page of rows plus totals on MySQL. The paging method chains
 * the other two: it counts rows through the scalar query, then fetches the limited rows through
 * the list query. Both of those print database errors and return null instead of throwing.
 */
package weaver.monitor.rule.common.ui.dao;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.ui.vo.PageList;
import weaver.monitor.util.SpringContextUtil;

public class BaseDaoImpl {

    private BaseDaoImpl() {
    }

    /**
     * 单例对象
     */
    private static BaseDaoImpl instance = new BaseDaoImpl();

    private static Logger logger = Logger.getLogger(BaseDaoImpl.class);

    /**
     * Resolved from the Spring context once, when the class is first loaded, so the context must
     * already hold a JdbcTemplate bean by then.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    public static BaseDaoImpl getInstance() {
        return instance;
    }

    /**
     * 查询以下类型的sql
     * select col1 from table,where...
     *
     * @param sql
     * @param params
     * @param cla
     * @return
     */
    public Object queryOneColumnForSigetonRow(String sql, Object[] params, Class cla) {
        Object result = null;
        try {
            // An empty array takes the overload without arguments; a null array falls to the else
            // branch and is passed through as is.
            if (params != null && params.length <= 0) {
                result = jdbcTemplate.queryForObject(sql, cla);
            } else {
                result = jdbcTemplate.queryForObject(sql, params, cla);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * select col1,col2,col3... from table where ...
     *
     * @param sql
     * @param params
     * @param rowMapper
     * @return
     */
    public List queryForMaps(String sql, Object[] params, RowMapper rowMapper) {
        try {
            return jdbcTemplate.query(sql, params, rowMapper);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * mysql分页查询，包含总页数、总记录数
     * page<=1 时始终从第0条开始，取pagerow条记录
     */
    public PageList queryByPageForMySQL(String sql, Object[] params, RowMapper rowMapper, int page, int pagerow) {
        // MySQL requires an alias on a derived table, hence the suffix; the same params bind into
        // both the count query and the page query.
        String rowsql = "select count(*) from (" + sql + ") gmtxtabs_";
        int pages = 0;
        Object count = queryOneColumnForSigetonRow(rowsql, params, Integer.class);
        // A failed count query comes back as null here, and the whole page result then becomes
        // null.
        if (count == null) {
            return null;
        }
        int rows = (Integer) count;
        // Ceiling division: 25 rows at pagerow 10 leaves remainder 5, so pages is 3; pagerow must
        // be nonzero or the modulo throws ArithmeticException.
        if (rows % pagerow == 0) {
            pages = rows / pagerow;
        } else {
            pages = rows / pagerow + 1;
        }
        if (page <= 1) {
            sql = (new StringBuilder(String.valueOf(sql))).append(" limit 0,").append(pagerow).toString();
        } else {
            // Page 3 with pagerow 10 appends limit 20,10; a page past the last one still builds a
            // query, which returns no rows.
            sql = (new StringBuilder(String.valueOf(sql))).append(" limit ").append((page - 1) * pagerow).append(",").append(pagerow).toString();
        }
        List list = queryForMaps(sql, params, rowMapper);
        PageList pl = new PageList();
        pl.setPage(page);
        pl.setPages(pages);
        pl.setList(list);
        pl.setTotalRows(rows);
        return pl;
    }
}
