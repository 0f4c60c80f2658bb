package weaver.monitor.rule.common.ui.services.aroundService;

/**
 * Implementations are told apart by the string returned from getType.
 */
public interface MiddlewareUpgrader {

    /**
     * 环境检查
     */
    void checkEnvironment();

    /**
     * 中间件升级方法
     *
     * @param fileName 文件路径
     * @param serverId 服务器ID
     */
    void upgradeMiddleware(String fileName, String serverId) throws Exception;

    /**
     * 获取中间件类型
     */
    String getType();
}
