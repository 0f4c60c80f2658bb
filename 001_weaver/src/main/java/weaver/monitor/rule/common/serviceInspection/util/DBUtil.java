package weaver.monitor.rule.common.serviceInspection.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;

/**
 * Runs an inspection query on a database given by driver, url and account, and answers its rows.
 */
public class DBUtil {

    private static final Logger logger = Logger.getLogger(DBUtil.class);

    private static final DBUtil INSTANCE = new DBUtil();

    private DBUtil() {
    }

    public static DBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The rows of the query, each a map of column label to value, in column order; none when the
     * database can't be reached or the query fails (the error is logged).
     */
    public List<Map<String, Object>> executeSql(String sql, String driver, String url, String user, String password) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            logger.warn("driver not found: " + driver);
        }
        try (Connection connection = DriverManager.getConnection(url, user, password);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            logger.error("executeSql " + url, e);
            rows.clear();
        }
        return rows;
    }
}
