package weaver.monitor.rule.common.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MysqlDataDTO;
import weaver.monitor.bean.MysqlDataWaring;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * Binlog settings (log_bin, binlog_format) of the MySQL databases registered for monitoring
 * (dbSetting rows of db_type mysql that are not switched off), read live from each of them.
 */
public class Monitoe_Mysql {
    private static final Logger logger = Logger.getLogger(Monitoe_Mysql.class);

    private static final String DB_SQL = "select url, db_name, name, paw from dbSetting where isNow!=0 and db_type=?";

    /** host and port of a JDBC url: jdbc:mysql://host:port/..., jdbc:oracle:thin:@host:port:sid, @//host:port/service */
    private static final Pattern HOST_PORT = Pattern.compile("(?:@//|@|//)([^:/;?@]+):(\\d+)");

    public static List<MysqlDataWaring> getMysqlBinLogWaring() {
        return readBinlogSettings();
    }

    public static List<MysqlDataWaring> getMysqlBinLogformatWaring() {
        return readBinlogSettings();
    }

    /**
     * Master-slave sync rests on the binlog of the master, so this is the same reading.
     */
    public static List<MysqlDataWaring> getMysqlMasterWarings() {
        return readBinlogSettings();
    }

    /**
     * "host-port" of a JDBC url of any of the registered databases, the name the warnings show
     * (with "-" turned back into ":"); the given name when the url names no host and port.
     */
    public static String nameOf(String url, String dbName) {
        Matcher m = HOST_PORT.matcher(url == null ? "" : url);
        return m.find() ? m.group(1) + "-" + m.group(2) : dbName;
    }

    /**
     * One entry per reachable registered MySQL; one it can't reach or read is logged and left out.
     */
    private static List<MysqlDataWaring> readBinlogSettings() {
        List<MysqlDataWaring> rs = new ArrayList<>();
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (Map<String, Object> db : jdbcTemplate.queryForList(DB_SQL, "mysql")) {
            String url = (String) db.get("url");
            String mysqlName = nameOf(url, (String) db.get("db_name"));
            Connection conn = MysqlUtil.getInstance().getConnection(url, (String) db.get("name"), (String) db.get("paw"));
            if (conn == null) {
                continue;
            }
            try (PreparedStatement ps = conn.prepareStatement("SHOW VARIABLES WHERE variable_name IN ('log_bin','binlog_format')");
                 ResultSet resultSet = ps.executeQuery()) {
                MysqlDataDTO dto = new MysqlDataDTO();
                while (resultSet.next()) {
                    String name = resultSet.getString(1);
                    if ("log_bin".equalsIgnoreCase(name)) {
                        dto.setLogBin(resultSet.getString(2));
                    } else if ("binlog_format".equalsIgnoreCase(name)) {
                        dto.setBinLggFormat(resultSet.getString(2));
                    }
                }
                List<MysqlDataDTO> data = new ArrayList<>();
                data.add(dto);
                rs.add(MysqlDataWaring.builder().mysqlName(mysqlName).mysqlData(data).build());
            } catch (Exception e) {
                logger.error("read binlog settings of " + mysqlName, e);
            } finally {
                MysqlUtil.getInstance().closeConn(conn);
            }
        }
        return rs;
    }
}
