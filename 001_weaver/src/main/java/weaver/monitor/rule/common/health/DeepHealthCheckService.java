/*
 * Runs a registered set of health checkers, either all together on a fixed thread pool or one by
 * name, and honours a per-service on/off setting. Checkers are added first. checkAllServices then
 * submits one task per checker and gathers the results keyed by service name, while checkService
 * runs a single matching checker on the caller's thread. generateReport wraps such a result map
 * with a summary entry. shutdown stops the pool's threads once the service is no longer needed.
 */
package weaver.monitor.rule.common.health;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;

/**
 * 深度健康检查服务
 * 管理多个服务的健康检查器,支持并发执行和超时控制
 */
public class DeepHealthCheckService {

    private static final Logger log = Logger.getLogger(DeepHealthCheckService.class);

    /**
     * Registration order matters for checkService, which picks the first checker whose name
     * matches.
     */
    private final List<DeepHealthChecker> checkers = new ArrayList<>();
    private final ExecutorService executorService;

    public DeepHealthCheckService() {
        // The default pool runs up to ten checks at once; any further checkers wait for a free
        // thread within the same overall deadline.
        this.executorService = Executors.newFixedThreadPool(10);
    }

    public DeepHealthCheckService(int threadPoolSize) {
        this.executorService = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * 注册健康检查器
     *
     * @param checker 检查器
     */
    public void addChecker(DeepHealthChecker checker) {
        checkers.add(checker);
    }

    /**
     * 注册多个健康检查器
     *
     * @param checkerList 检查器列表
     */
    public void addAllCheckers(List<DeepHealthChecker> checkerList) {
        checkers.addAll(checkerList);
    }

    /**
     * 执行所有服务的健康检查(并发执行)
     *
     * @return 检查结果Map(服务名 -> 结果)
     */
    public Map<String, DeepHealthCheckResult> checkAllServices() {
        // Tasks write from pool threads, so the map must be concurrent. When two checkers share a
        // service name, the map keeps whichever result is put last.
        Map<String, DeepHealthCheckResult> results = new ConcurrentHashMap<>();

        // 创建任务列表
        List<Callable<Void>> tasks = new ArrayList<>();
        for (DeepHealthChecker checker : checkers) {
            tasks.add(() -> {
                try {
                    // 检查该服务的深度检测开关
                    String switchKey = "server.check.deep.health." + checker.getServiceName() + ".enabled";
                    String switchValue = SystemSetting.getProperty(switchKey, "1"); // 默认开启

                    // 如果开关关闭(0),跳过检查
                    if (switchValue.equals("0")) {
                        // A disabled check is reported healthy with zero response time, so it
                        // never lowers the healthy count in generateReport.
                        results.put(checker.getServiceName(),
                                new DeepHealthCheckResult(checker.getServiceName(), true, 0, "检查未启用", new HashMap<>()));
                        return null;
                    }

                    DeepHealthCheckResult result = checker.check();
                    results.put(checker.getServiceName(), result);
                } catch (Exception e) {
                    // A checker that throws instead of returning is recorded as unhealthy with the
                    // exception message, so one failure does not stop the other tasks.
                    log.error("服务检查异常: {}", new Object[]{checker.getServiceName(), e});
                    results.put(checker.getServiceName(),
                            new DeepHealthCheckResult(
                                    checker.getServiceName(), false, 0,
                                    "检查过程发生异常: " + e.getMessage(), new HashMap<>()
                            )
                    );
                }
                return null;
            });
        }

        // 并发执行,整体超时时间为30秒
        try {
            // invokeAll blocks until every task finishes or 30 seconds pass, and then cancels the
            // rest. A service whose task was cut off has no entry in the returned map.
            executorService.invokeAll(tasks, 30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("健康检查被中断", e);
            // Restoring the interrupt flag lets the caller see the interruption, and the partial
            // results gathered so far are still returned.
            Thread.currentThread().interrupt();
        }

        return results;
    }

    /**
     * 执行单个服务的健康检查
     *
     * @param serviceName 服务名称
     * @return 检查结果
     */
    public DeepHealthCheckResult checkService(String serviceName) {
        // 检查该服务的深度检测开关
        String switchKey = "server.check.deep.health." + serviceName + ".enabled";
        // The switch is read before the lookup, so a disabled name returns the skipped result even
        // if no checker is registered for it.
        String switchValue = SystemSetting.getProperty(switchKey, "1"); // 默认开启

        // 如果开关关闭(0),返回跳过检查的结果
        if (switchValue.equals("0")) {
            return new DeepHealthCheckResult(serviceName, true, 0, "检查未启用", new HashMap<>());
        }

        // This runs on the calling thread with no overall deadline and no catch, so an exception
        // from check reaches the caller, and an unknown name throws IllegalArgumentException.
        return checkers.stream()
                .filter(checker -> checker.getServiceName().equals(serviceName))
                .findFirst()
                .map(DeepHealthChecker::check)
                .orElseThrow(() -> new IllegalArgumentException("未找到服务检查器: " + serviceName));
    }

    /**
     * 关闭执行器
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            // Running checks get five seconds to finish before shutdownNow interrupts them. After
            // this the pool rejects new work, so checkAllServices can no longer run.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 生成健康报告
     *
     * @param results 检查结果
     * @return 报告Map
     */
    public static Map<String, DeepHealthCheckResult> generateReport(Map<String, DeepHealthCheckResult> results) {
        // A LinkedHashMap keeps SUMMARY as the first entry, followed by the service results in the
        // iteration order of the given map.
        Map<String, DeepHealthCheckResult> report = new LinkedHashMap<>();

        // 统计
        long healthyCount = results.values().stream().filter(DeepHealthCheckResult::isHealthy).count();
        long totalCount = results.size();

        // 添加汇总信息
        Map<String, Object> summaryDetails = new HashMap<>();
        summaryDetails.put("总服务数", totalCount);
        summaryDetails.put("健康服务数", healthyCount);
        summaryDetails.put("异常服务数", totalCount - healthyCount);
        // With 3 of 4 services healthy this gives "75.0%". The counts cover every result,
        // including checks reported as not enabled.
        summaryDetails.put("健康率", String.format("%.1f%%", healthyCount * 100.0 / totalCount));

        // 异常服务列表
        List<String> unhealthyServices = results.entrySet().stream()
                .filter(e -> !e.getValue().isHealthy())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (!unhealthyServices.isEmpty()) {
            summaryDetails.put("异常服务列表", unhealthyServices);
        }

        // The summary is healthy only when every service result is healthy.
        report.put("SUMMARY", new DeepHealthCheckResult(
                "SUMMARY", healthyCount == totalCount, 0,
                String.format("健康检查完成：%d/%d 服务正常", healthyCount, totalCount),
                summaryDetails
        ));

        // 添加各个服务的结果
        report.putAll(results);

        return report;
    }
}
