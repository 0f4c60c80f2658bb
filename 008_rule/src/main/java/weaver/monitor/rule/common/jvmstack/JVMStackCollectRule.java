package weaver.monitor.rule.common.jvmstack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.db.ConcurrentInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Works out the concurrency of a server from one of its thread dumps (jstack) and stores it in
 * CONCURRENT_INFO: all threads, user (non-daemon) threads, threads running weaver code, idle
 * (waiting) threads and Java-level deadlocks.
 */
public class JVMStackCollectRule {

    private static final Pattern JAVA_THREAD = Pattern.compile("^\".*\" #\\d+ .*");

    private static final String INSERT_SQL = "insert into CONCURRENT_INFO (SERVERID, INFO_TIME, THREAD_COUNT, USER_THREAD_COUNT,"
            + " WEAVER_THREAD_COUNT, IDLE_THREAD_COUNT, DEADLOCK_COUNT) values (?, ?, ?, ?, ?, ?, ?)";

    public ConcurrentInfo caculateAndSaveConcurrentInfo(String serverId, File jstackFile) throws IOException {
        ConcurrentInfo info = caculateConcurrentInfo(Files.readAllLines(jstackFile.toPath(), StandardCharsets.UTF_8));
        info.setInfoTime(new Date(jstackFile.lastModified()));
        String infoTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getInfoTime());
        SpringContextUtil.getBean(JdbcTemplate.class).update(INSERT_SQL, serverId, infoTime, info.getThreadCount(),
                info.getUserThreadCount(), info.getWeaverThreadCount(), info.getIdleThreadCount(), info.getDeadlockCount());
        return info;
    }

    /**
     * Counts over the lines of a jstack dump; a thread starts at its quoted header line (the one with
     * its nid), so the thread names of the deadlock report are not counted again.
     */
    public ConcurrentInfo caculateConcurrentInfo(List<String> lines) {
        ConcurrentInfo info = new ConcurrentInfo();
        int threads = 0;
        int userThreads = 0;
        int weaverThreads = 0;
        int idleThreads = 0;
        int deadlocks = 0;
        boolean inThread = false;
        boolean weaver = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("Found one Java-level deadlock")) {
                deadlocks++;
            }
            if (line.startsWith("\"") && line.contains(" nid=")) {
                if (inThread && weaver) {
                    weaverThreads++;
                }
                inThread = true;
                weaver = false;
                threads++;
                // a Java thread has its number (#N); VM-internal threads have none
                if (JAVA_THREAD.matcher(line).matches() && !line.contains(" daemon ")) {
                    userThreads++;
                }
            } else if (line.isEmpty()) {
                if (inThread && weaver) {
                    weaverThreads++;
                }
                inThread = false;
                weaver = false;
            } else if (inThread) {
                if (line.startsWith("java.lang.Thread.State: WAITING") || line.startsWith("java.lang.Thread.State: TIMED_WAITING")) {
                    idleThreads++;
                } else if (line.startsWith("at ") && line.contains("weaver")) {
                    weaver = true;
                }
            }
        }
        if (inThread && weaver) {
            weaverThreads++;
        }
        info.setThreadCount(threads);
        info.setUserThreadCount(userThreads);
        info.setWeaverThreadCount(weaverThreads);
        info.setIdleThreadCount(idleThreads);
        info.setDeadlockCount(deadlocks);
        return info;
    }
}
