/*
 * Finds, on first use, which database product backs the platform's JdbcTemplate and caches it in a
 * volatile static for later calls. getDbType opens one connection only to read its metadata, then
 * toDbType maps the product name to a PlatformDBType.
 */
package weaver.monitor.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.util.SpringContextUtil;

/**
 * Which database the platform keeps its own data in, read once from the product name of the
 * platform data source.
 */
public class PlatformDBHelper {
    private static volatile PlatformDBType dbType;

    public static PlatformDBType getDbType() {
        if (dbType == null) {
            DataSource dataSource = SpringContextUtil.getBean(JdbcTemplate.class).getDataSource();
            try (Connection connection = dataSource.getConnection()) {
                dbType = toDbType(connection.getMetaData().getDatabaseProductName());
            } catch (SQLException e) {
                // A failed connection leaves dbType null, so the next call tries again.
                throw new IllegalStateException("platform database unreachable", e);
            }
        }
        return dbType;
    }

    static PlatformDBType toDbType(String productName) {
        // The root locale keeps the matching independent of the server's default locale.
        String name = productName.toLowerCase(Locale.ROOT);
        if (name.contains("mysql") || name.contains("mariadb")) {
            return PlatformDBType.MYSQL;
        } else if (name.contains("oracle")) {
            return PlatformDBType.ORACLE;
        } else if (name.contains("postgres")) {
            return PlatformDBType.PG;
        }
        // Any other product name falls back to H2.
        return PlatformDBType.H2;
    }
}
