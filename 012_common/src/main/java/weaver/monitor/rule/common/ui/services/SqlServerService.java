package weaver.monitor.rule.common.ui.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.SqlServerDataDTO;
import weaver.monitor.bean.SqlServerDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.mysql.Monitoe_Mysql;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Backups and transaction log size of the SQL Server databases registered for monitoring (dbSetting
 * rows of db_type sqlserver that are not switched off), read live from each of them.
 */
public class SqlServerService {
    private static final Logger logger = Logger.getLogger(SqlServerService.class);

    private static final String DB_SQL = "select url, db_name, name, paw from dbSetting where isNow!=0 and db_type=?";

    /** backups of the connected database finished in the last day */
    private static final String BACKUP_SQL = "select count(1) from msdb.dbo.backupset"
            + " where database_name = DB_NAME() and backup_finish_date > DATEADD(day, -1, GETDATE())";

    /** size of the log files of the connected database in MB (size counts 8 KB pages) */
    private static final String LOG_SIZE_SQL = "select CAST(SUM(size) * 8.0 / 1024 AS DECIMAL(18, 2)) from sys.database_files where type = 1";

    /**
     * back: the number of backups of the last day, "0" when there was none.
     */
    public static List<SqlServerDataWaring> getSqlServerDBBackWarings() {
        List<SqlServerDataWaring> rs = new ArrayList<>();
        for (Map<String, Object> db : databases()) {
            String value = queryValue(db, BACKUP_SQL);
            if (value != null) {
                rs.add(waring(db, SqlServerDataDTO.builder().back(value).build()));
            }
        }
        return rs;
    }

    /**
     * lognum: the transaction log size in MB.
     */
    public static List<SqlServerDataWaring> getSqlServerLogNumWarings() {
        List<SqlServerDataWaring> rs = new ArrayList<>();
        for (Map<String, Object> db : databases()) {
            String value = queryValue(db, LOG_SIZE_SQL);
            if (value != null) {
                rs.add(waring(db, SqlServerDataDTO.builder().lognum(value).build()));
            }
        }
        return rs;
    }

    private static List<Map<String, Object>> databases() {
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(DB_SQL, "sqlserver");
    }

    private static String nameOf(Map<String, Object> db) {
        return Monitoe_Mysql.nameOf((String) db.get("url"), (String) db.get("db_name"));
    }

    private static SqlServerDataWaring waring(Map<String, Object> db, SqlServerDataDTO dto) {
        List<SqlServerDataDTO> dtos = new ArrayList<>();
        dtos.add(dto);
        return SqlServerDataWaring.builder().sqlserverName(nameOf(db)).sqlServerDataDTOS(dtos).build();
    }

    /**
     * The first column of the first row; null when the database can't be reached or read.
     */
    private static String queryValue(Map<String, Object> db, String sql) {
        Connection conn = MysqlUtil.getInstance().getConnectionForSqlServer((String) db.get("url"), (String) db.get("name"), (String) db.get("paw"));
        if (conn == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet resultSet = ps.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        } catch (Exception e) {
            logger.error("query sqlserver " + nameOf(db), e);
            return null;
        } finally {
            MysqlUtil.getInstance().closeConn(conn);
        }
    }
}
