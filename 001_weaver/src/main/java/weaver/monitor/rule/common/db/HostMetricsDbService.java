package weaver.monitor.rule.common.db;

import java.text.SimpleDateFormat;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.util.SpringContextUtil;

/**
 * The host samples of CPU_INFO, MEM_INFO, IO_INFO, USER_INFO, PORT_INFO, THREAD_INFO, NET_INFO and
 * LOADAVG_INFO, one row a sample and INFO_TIME as yyyy-MM-dd HH:mm:ss: written by the platform's
 * own collectors (serverLocalCollectRule) for its ip and by the robot packet handlers for the
 * robot's ip.
 */
public class HostMetricsDbService {

    private HostMetricsDbService() {
    }

    private static JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /** INFO_TIME of a sample taken at seconds (epoch) */
    public static String infoTime(long seconds) {
        return new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss").format(seconds * 1000L);
    }

    public static void insertCpu(String time, float cpuUsage, int mxPid, String maxUseName, String ip) {
        jdbcTemplate().update("insert into CPU_INFO(INFO_TIME,TOTAL_CPU,PID,P_CPU,P_NAME,IP) values(?,?,?,?,?,?)", time,cpuUsage,mxPid,"777",maxUseName,ip);
    }

    public static void insertMem(String time, String memUsage, String swapUsage, String ip) {
        jdbcTemplate().update("insert into MEM_INFO(INFO_TIME,MEMUSAGE,SWAPUSAGE,IP) "
                + "values(?,?,?,?)", new Object[] {
                time,
                memUsage,
                swapUsage,
                ip});
    }

    /**
     * ORACLE and PG take READ and WRITE bare, other databases backquoted (reserved words in
     * MySQL). All values are bound as strings.
     */
    public static void insertIo(String time, String device, double read, double write, String ip) {
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){//兼容oracle，pg
            jdbcTemplate().update("insert into IO_INFO(INFO_TIME,DEVICE,READ,WRITE,IP) values(?,?,?,?,?)", new Object[]{time, (device + ""), (read + ""), (write + ""),ip});
        }else{
            jdbcTemplate().update("insert into IO_INFO(INFO_TIME,DEVICE,`READ`,`WRITE`,IP) values(?,?,?,?,?)", new Object[]{time, (device + ""), (read + ""), (write + ""),ip});
        }
    }

    public static void insertUsers(String time, int users, String ip) {
        jdbcTemplate().update("insert into USER_INFO(INFO_TIME,USERS,IP) values(?,?,?)", new Object[]{
                time,""+users,ip
        });
    }

    public static void insertPorts(String time, int ports, String ip) {
        jdbcTemplate().update("insert into PORT_INFO(INFO_TIME,PORTS,IP) values(?,?,?)", new Object[]{
                time, ports + "", ip
        });
    }

    public static void insertThreads(String time, int threads, String ip) {
        jdbcTemplate().update("insert into THREAD_INFO(INFO_TIME,THREADS,IP) values(?,?,?)", new Object[]{
                time, threads + "",ip
        });
    }

    public static void insertNet(String time, String ifFace, double rxkb, double txkb, String ip) {
        jdbcTemplate().update("insert into NET_INFO(INFO_TIME,IFFACE,RXKB,TXKB,IP) values(?,?,?,?,?)", new Object[]{
                time, ifFace + "", rxkb + "", txkb + "", ip
        });
    }

    public static void insertLoadavg(String time, double loadAvg1, double loadAvg5, double loadAvg15, int active, int total, int lastPid, String ip) {
        jdbcTemplate().update("insert into LOADAVG_INFO(INFO_TIME,LOADAVG1,LOADAVG5,LOADAVG15,ACTIVE,TOTAL,LASTPID,IP) values(?,?,?,?,?,?,?,?)", new Object[] { time, (loadAvg1 + ""), (loadAvg5 + ""), (loadAvg15+""), (active + ""), (total + ""),(lastPid+""),ip});
    }
}
