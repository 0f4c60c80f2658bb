/*
 * Records per-server HTTP p90 values as CSV rows and deletes old ones. Each writeData call appends
 * one row to a file under the base directory, in a subfolder named by the server and a file named
 * by the row's date, so each server gets one file per day. Loading the class starts a
 * single-thread scheduler. Once a day, from about 1:00 Shanghai time, it deletes each per-day file
 * whose name date falls more than seven days back. Writes are synchronized on the class, while
 * cleanup runs on its own thread without that lock.
 */
package weaver.monitor.rule.common.elk.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class CsvWriterUtil {
    private static final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.ES_SEARCH);

    /**
     * Holds one subdirectory per server; the cleanup task lists this directory to find them.
     */
    private static final File BASE_DIR= new File(RuntimeUtil.getAppDataPath(), "http-p90");

    private static final String FILE_PREFIX = "http-p90-";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

    static {
        // Runs once when the class is loaded, so the first use of the class arms the daily
        // cleanup.
        startCleanupTask();
    }

    /**
     * Synchronized so that concurrent callers can't interleave rows, or both see a missing file
     * and each write the header. Failures are logged rather than thrown, so callers never see an
     * IOException.
     */
    public static synchronized void writeData(String serverName, LocalDateTime time, double p90) {
        String dateStr = time.format(DATE_FORMAT);
        String filename = FILE_PREFIX + dateStr + ".csv";
        // The file name comes from the row's own date, not from the current clock, so a row for an
        // earlier day is appended to that day's file.
        Path filePath = Paths.get(BASE_DIR.getAbsolutePath(), serverName, filename);

        try {
            // If creating the directory fails, the error is logged and the write below still runs,
            // failing again and logging its own error.
            if (!Files.exists(filePath.getParent())) {
                Files.createDirectories(filePath.getParent());
            }
        } catch (IOException e) {
            logger.error("创建目录异常", e);
        }
        try {
            // 检查文件是否存在以写入标题
            boolean isNewFile = !Files.exists(filePath);
            // CREATE with APPEND either opens an existing file at its end or creates it. The
            // header check happens before this point because the open itself creates the file.
            try (BufferedWriter writer = Files.newBufferedWriter(
                    filePath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)) {
                if (isNewFile) {
                    writer.write("time,serverName,http-p90\n");
                }
                // 格式化数据行
                String line = String.format(
                        "%s,%s,%.2f\n",
                        time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                        serverName,
                        p90
                );
                writer.write(line);
            }
        } catch (Exception e) {
            logger.error("写入日志异常", e);
        }
    }

    private static void startCleanupTask() {
        // This scheduler is never shut down here.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        long initialDelay = calculateInitialDelay();

        // The task first runs after the computed delay, then every 86400 seconds. An exception
        // escaping it would cancel later runs, so both levels catch everything.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Example: on the 20th the cutoff is the 13th, so files dated the 12th or earlier
                // are deleted and the 13th is kept. LocalDate.now() uses the JVM default zone, not
                // the Shanghai zone used for scheduling.
                LocalDate retentionDate = LocalDate.now().minusDays(7);
                try (Stream<Path> servers = Files.list(Paths.get(BASE_DIR.getAbsolutePath()))) {
                    servers
                        .filter(Files::isDirectory)
                        .forEach(serverPath -> {
                            try (Stream<Path> files = Files.list(serverPath)) {
                                files
                                        .filter(path -> path.getFileName().toString().startsWith(FILE_PREFIX))
                                        .filter(path -> {
                                            String filename = path.getFileName().toString();
                                            // Takes the eight yyyyMMdd characters after the
                                            // prefix. A shorter or non-date name throws, which
                                            // stops processing of that server directory at the
                                            // catch below.
                                            String dateStr = filename.substring(
                                                    FILE_PREFIX.length(),
                                                    FILE_PREFIX.length() + 8
                                            );
                                            LocalDate fileDate = LocalDate.parse(dateStr, DATE_FORMAT);
                                            return fileDate.isBefore(retentionDate);
                                        })
                                        .forEach(path -> {
                                            try {
                                                // A failed delete is reported for that file only,
                                                // and the remaining files are still processed.
                                                Files.delete(path);
                                                System.out.println("Deleted old file: " + path);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        });

                            } catch (Exception e) {
                                logger.error("清理历史日志异常", e);
                            }
                        });
                }
            } catch (Exception e) {
                logger.error("清理历史日志异常", e);
            }
        }, initialDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }


    /**
     * Returns the seconds until the next 01:00 in Asia/Shanghai. Example: at 14:00 the next run is
     * tomorrow, 11 hours away, so it returns 39600.
     */
    private static long calculateInitialDelay() {
        // 计算距离下一个凌晨1点的秒数
        ZoneId zone = ZoneId.of("Asia/Shanghai"); // 根据实际时区调整
        ZonedDateTime now = ZonedDateTime.now(zone);
        ZonedDateTime nextRun = now.withHour(1)
                .withMinute(0)
                .withSecond(0);

        // At exactly 01:00 or earlier the run stays today: at 00:30 the delay is 1800 seconds.
        if (now.toLocalTime().isAfter(nextRun.toLocalTime())) {
            nextRun = nextRun.plusDays(1);
        }

        return Duration.between(now, nextRun).getSeconds();
    }

}
