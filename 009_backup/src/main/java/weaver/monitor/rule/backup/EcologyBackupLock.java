/*
 * Implements a cross-process lock as a file created atomically with CREATE_NEW. The holder writes
 * key=value metadata into it and can refresh it on a daemon timer. Instances come only from
 * tryAcquire, which returns null when the file already exists. Later writes and the final delete
 * first check that the file still carries this instance's random token. So a holder whose file now
 * has another token stops writing and leaves that file in place. release, also reached through
 * close, runs its steps only once.
 */
package weaver.monitor.rule.backup;

import cn.hutool.system.SystemUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.util.LoggerUtil;

final class EcologyBackupLock implements AutoCloseable {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_PID = "pid";
    private static final String KEY_HOST = "host";
    private static final String KEY_TASK_ID = "taskId";
    private static final String KEY_HEARTBEAT_TIME = "heartbeatTime";

    private final Path lockPath;
    private final String token;
    private final long startTimeMs;
    private final String pid;
    private final String host;
    /**
     * Each lock owns one single-thread executor, shut down in release. Its daemon thread does not
     * keep the JVM alive.
     */
    private final ScheduledExecutorService heartbeatExecutor;
    /**
     * Written by the caller and read by the heartbeat thread in writeMetadata, hence volatile.
     */
    private volatile String taskId;
    private volatile ScheduledFuture<?> heartbeatFuture;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private EcologyBackupLock(Path lockPath, String token, long startTimeMs, String pid, String host) {
        this.lockPath = lockPath;
        this.token = token;
        this.startTimeMs = startTimeMs;
        this.pid = pid;
        this.host = host;
        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "ecology-backup-lock-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
    }

    static EcologyBackupLock tryAcquire(Path lockPath) throws IOException {
        if (lockPath == null) {
            return null;
        }
        // CREATE_NEW 确保原子创建，避免覆盖已有锁文件
        try {
            // The empty file is the claim and the metadata follows in a second write. Between the
            // two, another process reading the file finds no token.
            Files.write(lockPath, new byte[0], StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException ignored) {
            // An existing file means the lock is held elsewhere. Callers get null rather than an
            // exception, as they do for a null path.
            return null;
        }

        final String token = UUID.randomUUID().toString();
        final long now = System.currentTimeMillis();
        final String pid = String.valueOf(SystemUtil.getCurrentPID());
        final String host = SystemUtil.getHostInfo() != null ? SystemUtil.getHostInfo().getAddress() : "";
        final EcologyBackupLock lock = new EcologyBackupLock(lockPath, token, now, pid, host);
        try {
            lock.writeMetadata(now);
            return lock;
        } catch (Exception e) {
            // 写入元信息失败时清理锁文件，避免遗留“空锁”阻塞全局
            try {
                Files.deleteIfExists(lockPath);
            } catch (Exception ignoredDelete) {
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("write lock metadata failed: " + lockPath, e);
        }
    }

    /**
     * A blank id is ignored and keeps any earlier one. Otherwise the metadata is rewritten at once
     * with a fresh heartbeat time, if this instance still owns the file.
     */
    void updateTaskId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        this.taskId = taskId;
        safeWrite(System.currentTimeMillis());
    }

    /**
     * Only a positive interval, before release and with no beat scheduled, starts the timer. The
     * first beat comes one interval after the call: 30000 ms gives writes at 30 s, 60 s and so on.
     */
    void startHeartbeat(long intervalMs) {
        if (intervalMs <= 0) {
            return;
        }
        if (closed.get()) {
            return;
        }
        if (heartbeatFuture != null) {
            return;
        }
        heartbeatFuture = heartbeatExecutor.scheduleAtFixedRate(
                () -> safeWrite(System.currentTimeMillis()),
                intervalMs,
                intervalMs,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * The field is cleared before cancelling, so a later startHeartbeat can schedule again.
     * cancel(false) lets a write already running finish.
     */
    void stopHeartbeat() {
        final ScheduledFuture<?> f = heartbeatFuture;
        heartbeatFuture = null;
        if (f != null) {
            try {
                f.cancel(false);
            } catch (Exception ignored) {
            }
        }
    }

    void release() {
        // compareAndSet lets exactly one caller run the release steps, so repeated close calls do
        // nothing.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        stopHeartbeat();
        try {
            heartbeatExecutor.shutdownNow();
        } catch (Exception ignored) {
        }

        try {
            if (!Files.exists(lockPath)) {
                return;
            }

            // The file is deleted only when its token equals this instance's. A blank or different
            // token means it is half written or held by another owner, so it is kept.
            final String currentToken = readTokenFromFile();
            if (StringUtils.isBlank(currentToken)) {
                safeInfoLog("Ecology Backup: lock token missing, skip release -> " + lockPath);
                return;
            }
            if (!Objects.equals(token, currentToken)) {
                safeInfoLog("Ecology Backup: lock token mismatch, skip release -> " + lockPath);
                return;
            }
            Files.deleteIfExists(lockPath);
        } catch (Exception e) {
            safeErrorLog(e, "Ecology Backup: release lock failed -> " + lockPath);
        }
    }

    /**
     * Re-reads the file on every call. A missing file, a missing token line or a read error all
     * count as not owning.
     */
    boolean isOwner() {
        try {
            final String currentToken = readTokenFromFile();
            return StringUtils.isNotBlank(currentToken) && Objects.equals(token, currentToken);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * synchronized so that a heartbeat and updateTaskId cannot interleave their ownership check
     * and truncating rewrite.
     */
    private synchronized void safeWrite(long heartbeatTimeMs) {
        if (closed.get()) {
            return;
        }
        // Once the file holds another token, the heartbeat is stopped rather than overwriting it.
        if (!isOwner()) {
            stopHeartbeat();
            return;
        }
        try {
            writeMetadata(heartbeatTimeMs);
        } catch (Exception e) {
            safeErrorLog(e, "Ecology Backup: write lock metadata failed -> " + lockPath);
        }
    }

    private void writeMetadata(long heartbeatTimeMs) throws IOException {
        final List<String> lines = new ArrayList<>();
        lines.add(KEY_TOKEN + "=" + token);
        lines.add(KEY_START_TIME + "=" + startTimeMs);
        lines.add(KEY_PID + "=" + pid);
        lines.add(KEY_HOST + "=" + host);
        if (StringUtils.isNotBlank(taskId)) {
            lines.add(KEY_TASK_ID + "=" + taskId);
        }
        lines.add(KEY_HEARTBEAT_TIME + "=" + heartbeatTimeMs);
        // TRUNCATE_EXISTING is used without CREATE, so if the file has been removed this write
        // fails instead of re-creating it.
        Files.write(lockPath, lines, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    private String readTokenFromFile() {
        if (lockPath == null || !Files.exists(lockPath)) {
            return null;
        }
        try (Stream<String> stream = Files.lines(lockPath, StandardCharsets.UTF_8)) {
            // Takes the first trimmed non-blank line beginning with token=. An empty file or no
            // such line yields null.
            return stream
                    .filter(StringUtils::isNotBlank)
                    .map(String::trim)
                    .filter(line -> line.startsWith(KEY_TOKEN + "="))
                    .map(line -> line.substring((KEY_TOKEN + "=").length()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        release();
    }

    private static void safeInfoLog(String message) {
        try {
            LoggerUtil.writeInfoLog(message);
        } catch (Throwable ignored) {
        }
    }

    private static void safeErrorLog(Exception e, String message) {
        try {
            LoggerUtil.writeErrorLog(e, message);
        } catch (Throwable ignored) {
        }
    }
}
