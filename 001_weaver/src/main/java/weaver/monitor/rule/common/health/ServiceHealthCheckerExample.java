/*
 * Runnable demonstration that registers seven deep health checkers on one DeepHealthCheckService,
 * runs them all once and prints a report to standard output. main builds each checker from its
 * config, collects the map returned by checkAllServices, hands it to printResults, and shuts the
 * service down in a finally block. printResults writes one block per map entry and uses
 * formatDetailsSimple to flatten each details map into a single line.
 */
package weaver.monitor.rule.common.health;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceHealthCheckerExample {

    public static void main(String[] args) {
        // 初始化深度健康检查服务
        DeepHealthCheckService healthCheckService = new DeepHealthCheckService();

        // 1. RabbitMQ
        healthCheckService.addChecker(new RabbitMQDeepHealthChecker(
                new RabbitMQDeepHealthChecker.RabbitMQConfig("10.12.251.59", 20200, "admin", "<RABBITMQ_PASSWORD>")
        ));

        // 2. Redis
        healthCheckService.addChecker(new RedisDeepHealthChecker(
                new RedisDeepHealthChecker.RedisConfig("10.12.251.59", 20100, "<REDIS_PASSWORD>")
        ));

        // 3. Nacos
        healthCheckService.addChecker(new NacosHealthChecker(
                new NacosHealthChecker.NacosConfig("10.12.251.59", 20000, "nacos", "<NACOS_PASSWORD>")
        ));

        // 4. Nginx
        healthCheckService.addChecker(new HttpDeepHealthChecker(
                "Nginx",
                new HttpDeepHealthChecker.HttpServiceConfig("10.12.251.59", 10600, "/", 5000)
        ));

        // 5. MongoDB
        healthCheckService.addChecker(new MongoDBDeepHealthChecker(
                new MongoDBDeepHealthChecker.MongoDBConfig("mongodb://appuser:<MONGODB_PASSWORD>@10.12.251.59:20500/admin")
        ));

        // 6. Elasticsearch
        healthCheckService.addChecker(new ElasticsearchDeepHealthChecker(
                new ElasticsearchDeepHealthChecker.ElasticsearchConfig("10.12.251.59", 20400, "elastic", "<ELASTICSEARCH_PASSWORD>", 10000)
        ));

        // 7. Kafka
        healthCheckService.addChecker(new KafkaDeepHealthChecker(
                new KafkaDeepHealthChecker.KafkaConfig("10.12.251.58:22100")
        ));


        // The finally block shuts the service down even if checking or printing throws.
        try {
            // 执行全面健康检查
            Map<String, DeepHealthCheckResult> results = healthCheckService.checkAllServices();

            // 输出检查结果
            printResults(results);

        } finally {
            // 关闭健康检查服务
            healthCheckService.shutdown();
        }
    }

    /**
     * 打印检查结果
     */
    private static void printResults(Map<String, DeepHealthCheckResult> results) {
        // 构建分隔线
        StringBuilder separatorBuilder = new StringBuilder();
        // Builds the 50-character line of '=' printed above and below the report.
        for (int i = 0; i < 50; i++) {
            separatorBuilder.append("=");
        }
        String separator = separatorBuilder.toString();

        System.out.println(separator);
        System.out.println("深度健康检查结果");
        System.out.println(separator);

        for (Map.Entry<String, DeepHealthCheckResult> entry : results.entrySet()) {
            String serviceName = entry.getKey();
            DeepHealthCheckResult result = entry.getValue();

            String status = result.isHealthy() ? "正常" : "异常";

            System.out.println(String.format("%-20s: %s", serviceName, status));

            // Response time is printed only when positive, so a result reporting 0 gets no timing
            // line.
            if (result.getResponseTime() > 0) {
                System.out.println(String.format("    响应时间: %dms", result.getResponseTime()));
            }

            System.out.println(String.format("    状态说明: %s", result.getMessage()));

            // 输出详细信息（排除汇总信息）
            if (result.getDetails() != null && !result.getDetails().isEmpty() && !"SUMMARY".equals(serviceName)) {
                String detailsStr = formatDetailsSimple(result.getDetails());
                System.out.println(String.format("    检查详情: %s", detailsStr));
            }

            System.out.println(); // 空行分隔
        }

        System.out.println(separator);
    }

    /**
     * 简单的详细信息格式化方法
     */
    private static String formatDetailsSimple(Map<String, Object> details) {
        // Entries are joined in the map's iteration order. For example, a single entry 进程状态=运行中
        // becomes {进程状态=运行中}, and a null or empty map gives {}.
        if (details == null || details.isEmpty()) {
            return "{}";
        }

        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            pairs.add(entry.getKey() + "=" + entry.getValue());
        }

        return "{" + String.join(", ", pairs) + "}";
    }
}
