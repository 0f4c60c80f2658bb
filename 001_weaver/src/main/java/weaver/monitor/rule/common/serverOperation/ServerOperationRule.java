package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.monitorX.bean.MemInfo;
import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.rule.common.entity.ServerCpuData;
import weaver.monitor.rule.common.entity.ThreadPoolInfo;
import weaver.monitor.rule.common.response.DBPoolRes;
import weaver.monitor.rule.common.serviceInspection.otherInspection.DBThreadPoolCheckImpl;
import weaver.monitor.util.SpringContextUtil;

/**
 * The operations on the applications of the platform's own machine and the reading of the
 * samples collected of them: CPU (CpuHelper), JVM memory (jvm_mem_info), thread counts
 * (concurrent_info), thread pools (thread_pool_info), database pools (e10druidpoolinfo), jstack
 * and heap dumps (JstackHelper, DumpHelper). The time columns hold "yyyy-MM-dd HH:mm:ss" text.
 */
public class ServerOperationRule {

    private static final Logger logger = Logger.getLogger(ServerOperationRule.class);

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Services (by id) whose thread logs are being taken. */
    public static final Set<String> serverList = ConcurrentHashMap.newKeySet();
    /** Service id to the time its thread log was started. */
    public static final Map<String, Long> staticTime = new ConcurrentHashMap<>();
    /** Service id to the pid of the process that takes its thread log. */
    public static final Map<String, Long> staticPid = new ConcurrentHashMap<>();

    private static final ServerOperationRule INSTANCE = new ServerOperationRule();

    private ServerOperationRule() {
    }

    public static ServerOperationRule getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(TIME_PATTERN).format(date);
    }

    // ---------------------------------------------------------------- CPU

    /** The threads of the application over minRatio percent CPU. */
    public List<CPUDataVO> captureAppCPUDatas(float minRatio, Map<String, Object> requestBody) {
        return CpuHelper.getInstance().captureAppCPUDatas(minRatio, requestBody);
    }

    public List<CpuInfo> queryCPUInfo(Date start, Date end) {
        return CpuHelper.getInstance().captureAppCPUDatas(start, end);
    }

    /** The CPU samples of the machine of the ip. */
    public List<CpuInfo> queryCPUInfo(Date start, Date end, String ip) {
        return CpuHelper.getInstance().captureAppCPUDatas(start, end, ip);
    }

    /** The CPU samples of the service of the id. */
    public List<ServerCpuData> queryServerCPUInfo(Date start, Date end, String serverId) {
        return CpuHelper.getInstance().captureAppServerCPUDatas(start, end, serverId);
    }

    /** Kills the threads working on the urls; how many. */
    public int killThreadsByUrl(List<String> urls) {
        return CpuHelper.getInstance().killThreadsByUrl(urls);
    }

    // ---------------------------------------------------------------- JVM samples

    /** The JVM memory samples of the service, oldest first (a list that may be added to). */
    public List<MemInfo> captureAppMemDatas(Date start, Date end, String serverId) {
        List<Map<String, Object>> rows = jdbc().queryForList(
                "select sc as \"SCommitted\", su as \"SUsed\", ec as \"ECommitted\", eu as \"EUsed\", oc as \"TCommitted\", ou as \"TUsed\","
                        + " pc as \"PCommitted\", pu as \"PUsed\", ygc as \"YGC\", ygct as \"YGCT\", fgc as \"FGC\", fgct as \"FGCT\", mc as \"mc\", mu as \"mu\","
                        + " info_time as \"currentTime\" from jvm_mem_info where serverid = ? and info_time >= ? and info_time <= ? order by info_time",
                serverId, format(start), format(end));
        List<MemInfo> rs = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            rs.add(MemInfo.mapToMemInfo(row));
        }
        return rs;
    }

    /** The thread counts of the service taken from its thread logs, oldest first. */
    public List<ConcurrentInfo> queryConcurrentInfo(Date start, Date end, String serverId) {
        return new ArrayList<>(jdbc().query("select * from concurrent_info where serverid = ? and info_time >= ? and info_time <= ? order by info_time",
                new BeanPropertyRowMapper<>(ConcurrentInfo.class), serverId, format(start), format(end)));
    }

    /** The thread pool samples of the service, oldest first. */
    public List<ThreadPoolInfo> queryThreadPool(Date start, Date end, String serverId) {
        return new ArrayList<>(jdbc().query("select * from thread_pool_info where serverid = ? and create_time >= ? and create_time <= ? order by create_time",
                new BeanPropertyRowMapper<>(ThreadPoolInfo.class), serverId, start, end));
    }

    /** The database pool samples of the service, oldest first. */
    public List<DBPoolRes> queryDBPool(Date start, Date end, String serverId) {
        return new DBThreadPoolCheckImpl().queryDBPool(start, end, serverId);
    }

    /** The database pool samples of the service in the minute up to the time (epoch ms). */
    public List<DBPoolRes> queryDBPoolData(long time, String serverId) {
        return queryDBPool(new Date(time - 60 * 1000L), new Date(time), serverId);
    }

    // ---------------------------------------------------------------- jstack and dumps

    /**
     * The folder of the service's files under the platform's data: type 0 its thread logs
     * (jstack), else its heap dumps.
     */
    public File getJstackDirInDefaultPath(int type, String name) {
        File dir = type == 0 ? new File(RuntimeUtil.getAppDataPath(), "jstack" + File.separator + name)
                : new File(RuntimeUtil.getDumpDirPath(), name);
        dir.mkdirs();
        return dir;
    }

    /** Takes a thread log of the process into a new file of the service's jstack folder. */
    public File generateResinJstack(Integer pid, String serverName, String serverPort) {
        File dir = getJstackDirInDefaultPath(0, serverName + "-" + serverPort);
        File jstackFile = new File(dir, "jstack_" + pid + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".log");
        if (!JstackHelper.getInstance().jstack(pid, jstackFile)) {
            logger.error("jstack失败,pid:{},{}", pid, jstackFile.getAbsolutePath());
        }
        return jstackFile;
    }

    /** The file of a new heap dump of the process, in the platform's dump folder. */
    public File generateDumpFilePath(int pid) {
        return new File(RuntimeUtil.getDumpDirPath(), "dump_" + pid + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".hprof");
    }

    /** Takes a heap dump of the process (its progress goes to the page); the dump file, or null. */
    public File dumpResin(String serverPid, String targetPage) {
        return DumpHelper.getInstance().dumpResin(serverPid, targetPage);
    }
}
