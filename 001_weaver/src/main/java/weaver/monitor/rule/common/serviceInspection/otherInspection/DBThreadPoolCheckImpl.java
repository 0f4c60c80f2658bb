/*
 * Reads connection-pool snapshots for one server over a time window from the e10druidpoolinfo
 * table and turns each row into a DBPoolRes. The constructor takes a JdbcTemplate from the Spring
 * context, and every queryDBPool call reuses it. queryDBPool formats both dates as text, binds
 * them with the server id, and maps the rows in INFO_TIME order. config and groupName fill in the
 * Config contract; config reads the server list but returns a list it never adds to.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.util.SpringContextUtil;

public class DBThreadPoolCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(DBThreadPoolCheckImpl.class);
    /**
     * Both bounds are inclusive, and rows come back oldest first because of the ORDER BY on
     * INFO_TIME.
     */
    private final String SQL_QUERY_DBPOOL = "SELECT name,ID,INFO_TIME,ActiveCount,InitialSize,MaxActive FROM e10druidpoolinfo " +
            "WHERE INFO_TIME>=? AND INFO_TIME<=? AND SERVERID=? ORDER BY INFO_TIME";

    /**
     * The quoted hyphens and space are literal, so each bound is bound as a single "date time"
     * string with seconds and no zone.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy'-'MM'-'dd' 'HH:mm:ss";


    private JdbcTemplate jdbcTemplate;

    /**
     * The bean is looked up only once here, so the Spring context must already be up when this
     * class is constructed.
     */
    public DBThreadPoolCheckImpl() {
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    @Override
    public String groupName() {
        return "日志文件大小检查";
    }


    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        ServerInfoManager serverInfoManger = ServerInfoManager.getInstance(ActionType.OTHER);
        List<ServerInfo> allServerInfos = serverInfoManger.getAllServerInfos();
        for (ServerInfo s: allServerInfos) {
            s.getId();
        }
        return resultList;
    }

    public List<DBPoolRes> queryDBPool(Date start, Date end, String serverId){
        try {
            List<DBPoolRes> result = new ArrayList<>();
            // A fresh formatter is made on each call because SimpleDateFormat keeps mutable state.
            // It formats in the JVM's default time zone.
            SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT_PATTERN);
            String startStr = sdf.format(start);
            String endStr = sdf.format(end);
            // The array order matches the placeholders: start, end, then server id.
            List<Map<String, Object>> maps = this.jdbcTemplate.queryForList(SQL_QUERY_DBPOOL, new Object[]{startStr, endStr, serverId});
            for (Map<String, Object> map : maps) {
                // A null name becomes "", while a null numeric or time column stays null.
                // INFO_TIME is read as a LocalDateTime in the system default zone and stored as
                // epoch milliseconds. A column of another Java type throws ClassCastException,
                // which ends in the catch below.
                result.add(DBPoolRes.builder()
                        .name(map.get("name") == null ? "" : (String) map.get("name"))
                        .InitialSize(map.get("InitialSize") == null ? null : (Integer) map.get("InitialSize"))
                        .INFO_TIME(map.get("INFO_TIME") == null ? null : ((LocalDateTime) map.get("INFO_TIME")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                        .ID(map.get("ID") == null ? null : (Integer) map.get("ID"))
                        .ActiveCount(map.get("ActiveCount") == null ? null : (Integer) map.get("ActiveCount"))
                        .MaxActive(map.get("MaxActive") == null ? null : (Integer) map.get("MaxActive"))
                        .build());
            }
            return result;
        } catch (Exception e) {
            // On any failure the caller gets null, not an empty list, so "no rows" and "query
            // failed" can be told apart.
            logger.warn("queryDBPool error, errMsg: {}", e.getMessage());
            return null;
        }
    }
}
