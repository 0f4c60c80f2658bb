/*
 * Saves a database connection definition taken from a request map as one row in CONNECTION_DB, and
 * returns whether the insert wrote a row.
 */
package weaver.monitor.rule.common.ui.services;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

public class CreateDBService {
    private static final Logger logger = Logger.getLogger(CreateDBService.class);
    /**
     * The JdbcTemplate is fetched from the Spring context when each instance is built.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Each value is cast straight from the map, so a non-String value throws ClassCastException,
     * while a missing key becomes a null column.
     */
    public Object rcCreateDB(Map<String, Object> requestBody) {
        String ip = (String) requestBody.get("ip");
        String port = (String) requestBody.get("port");
        String dbInstance = (String) requestBody.get("db_instance");
        String dbName = (String) requestBody.get("db_name");
        String account  = (String) requestBody.get("account");
        String password = (String) requestBody.get("password");
        String dbType = (String) requestBody.get("db_type");
        // New connections are always stored with enable set to "0".
        String enable = "0";
        String sql = "insert into CONNECTION_DB (ip,port,db_instance,db_name,account,password,db_type,enable) values (?,?,?,?,?,?,?,?)";
        // update returns the number of affected rows, and any count above zero counts as success.
        boolean success = jdbcTemplate.update(sql, new Object[]{ip, port, dbInstance, dbName, account, password, dbType, enable}) > 0;
        return success;
    }
}
