/*
 * Runs the two JDBC writes behind a purchase through the injected JdbcTemplate. One subtracts the
 * bought count from a commodity row's stock and the other inserts an order row. An update that
 * matches no cid changes zero rows and raises no exception.
 */
package weaver.monitor.rule.common.demo_transaction.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ShoppingDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void insertOrder(int count, int cid,String name) throws Exception {
        boolean result = false;
        String sql1 = "insert into OrderInfo(count,cid,name) values(?,?,?)";
        // 调用 jdbcTemplate 方法来实现数据插入操作
        jdbcTemplate.update(sql1, new Object[] { count, cid,name });
    }

    public void updateCommodity(int count, int cid) {
        String sql = "update commodity set count=count-? where cid =?";
        jdbcTemplate.update(sql, new Object[] { count, cid });
    }
}
