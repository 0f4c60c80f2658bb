/*
 * Singleton whose eight capture methods each hand a fixed table name to one shared query. Callers
 * pass a Date window and an IP. capture formats both dates to text, and the database compares them
 * with INFO_TIME as text.
 */
package weaver.monitor.rule.common.serverOperation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * The machine samples the collect rules store (MEM_INFO, IO_INFO, FILE_INFO, PORT_INFO, USER_INFO,
 * THREAD_INFO, NET_INFO, LOADAVG_INFO) of one machine between two times, both inclusive, oldest
 * first. INFO_TIME is compared as "yyyy-MM-dd HH:mm:ss".
 */
public class ServerHelper {

    private static final ServerHelper INSTANCE = new ServerHelper();

    private ServerHelper() {
    }

    public static ServerHelper getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> captureMemDatas(Date start, Date end, String ip) {
        return capture("MEM_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureIODatas(Date start, Date end, String ip) {
        return capture("IO_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureFileDatas(Date start, Date end, String ip) {
        return capture("FILE_INFO", start, end, ip);
    }

    public List<Map<String, Object>> capturePortDatas(Date start, Date end, String ip) {
        return capture("PORT_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureUserDatas(Date start, Date end, String ip) {
        return capture("USER_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureThreadDatas(Date start, Date end, String ip) {
        return capture("THREAD_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureNetDatas(Date start, Date end, String ip) {
        return capture("NET_INFO", start, end, ip);
    }

    public List<Map<String, Object>> captureLoadAvgDatas(Date start, Date end, String ip) {
        return capture("LOADAVG_INFO", start, end, ip);
    }

    private List<Map<String, Object>> capture(String table, Date start, Date end, String ip) {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and the
        // singleton is shared between threads. It uses the JVM default zone, so an instant at
        // 08:00 UTC becomes "16:00:00" on a UTC+8 JVM.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
        // The table name is concatenated, so only the fixed names passed above should reach it;
        // times and IP are bound. Zero-padded text sorts like time, for example "09:05:00" before
        // "10:00:00". A null date throws in format before any query runs.
        return SpringContextUtil.getBean(JdbcTemplate.class).queryForList(
                "select * from " + table + " where INFO_TIME>=? AND INFO_TIME<=? AND IP=? order by INFO_TIME",
                sdf.format(start), sdf.format(end), ip);
    }
}
