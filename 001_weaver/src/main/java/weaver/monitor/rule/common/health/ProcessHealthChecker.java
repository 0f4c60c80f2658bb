/*
 * Checks whether an external process is healthy by running `pgrep -f` with the configured name.
 * When a log path is set and that file exists, it also checks how long ago the file was last
 * modified. Each outcome is built through the inherited `createResult`, passing the time the check
 * began. Every exception is turned into a failed result instead of escaping `check`.
 */
package weaver.monitor.rule.common.health;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Data;

public class ProcessHealthChecker extends BaseDeepHealthChecker {

    private final ProcessHealthChecker.ProcessConfig config;
    private final String serviceName; // 服务名称

    public ProcessHealthChecker(String serviceName, ProcessHealthChecker.ProcessConfig config) {
        this.serviceName = serviceName;
        this.config = config;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public DeepHealthCheckResult check() {
        // Captured before any work and passed to every `createResult` call, so each result,
        // including the exception paths, shares the same starting point.
        long startTime = System.currentTimeMillis();

        try {
            // 使用pgrep -f按完整命令行匹配进程
            ProcessBuilder pb = new ProcessBuilder("pgrep", "-f", config.getProcessName());
            // `pgrep` is started without reading its output; only its exit status is used to
            // decide whether anything matched.
            Process process = pb.start();
            int exitCode = process.waitFor();

            // `pgrep` exits 0 when at least one process matches. Any other status, whether no
            // match or a usage error, is reported as the process not running.
            if (exitCode != 0) {
                return createResult(false, startTime,
                        String.format("%s 进程未运行：未找到相关进程", getServiceName()),
                        createDetails("错误类型", "进程不存在"));
            }

            // 进程存在，检查日志文件（如果配置了日志路径）
            if (config.getLogPath() != null && !config.getLogPath().isEmpty()) {
                Path logPath = Paths.get(config.getLogPath());
                // If a log path is configured but the file is absent, this block is skipped and
                // the check falls through to the process-only success below.
                if (Files.exists(logPath)) {
                    long lastModified = Files.getLastModifiedTime(logPath).toMillis();
                    long timeDiff = System.currentTimeMillis() - lastModified;

                    HashMap<String, Object> details = new HashMap<>();
                    details.put("进程状态", "运行中");
                    details.put("距上次更新时间_ms", timeDiff);

                    // The comparison is strict. With a timeout of 300000 ms, a file modified
                    // 120000 ms ago passes, but one modified exactly 300000 ms ago is reported as
                    // stale.
                    if (timeDiff < config.getLogTimeout()) {
                        return createResult(true, startTime,
                                String.format("%s 运行正常，日志文件持续更新", getServiceName()),
                                details);
                    } else {
                        return createResult(false, startTime,
                                String.format("%s 进程运行中，但日志文件超过%dms未更新", getServiceName(), config.getLogTimeout()),
                                details);
                    }
                }
            }

            // 无日志文件检查时，仅检查进程存在
            return createResult(true, startTime,
                    String.format("%s 进程正在运行", getServiceName()),
                    createDetails("进程状态", "运行中"));

        } catch (java.io.IOException e) {
            // This can come from `ProcessBuilder.start`, for example when `pgrep` cannot be
            // launched, or from reading the log file's modification time.
            return createResult(false, startTime,
                    String.format("%s 进程检查失败：%s", getServiceName(), getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "进程检查失败"));
        } catch (Exception e) {
            // `waitFor` can be interrupted. Re-setting the interrupt flag lets callers up the
            // stack still see the interruption after it is turned into a result.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return createResult(false, startTime,
                    String.format("%s 检查异常：%s", getServiceName(), getSimplifiedErrorMessage(e)),
                    createDetails("错误类型", "未知异常"));
        }
    }

    /**
     * 进程检查配置
     */
    @Data
    @AllArgsConstructor
    public static class ProcessConfig {
        private String processName;      // 进程名称（支持部分匹配）
        private String logPath = "";     // 日志路径（可选）
        private long logTimeout = 300000; // 日志超时(ms)，默认5分钟
    }

}
