package weaver.monitor.rule.common.health;

/**
 * 深度健康检查器接口
 * 用于检测外部依赖服务的连通性
 */
public interface DeepHealthChecker {

    /**
     * 执行健康检查
     *
     * @return 检查结果
     */
    DeepHealthCheckResult check();

    /**
     * 获取服务名称
     *
     * @return 服务名称(用于标识不同的服务)
     */
    String getServiceName();
}
