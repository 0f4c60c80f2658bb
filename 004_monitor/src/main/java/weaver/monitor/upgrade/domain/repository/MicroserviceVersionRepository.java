/*
 * Declares one lookup that returns a microservice server's highest version as a string, given the
 * server name.
 */
package weaver.monitor.upgrade.domain.repository;

public interface MicroserviceVersionRepository {
    /**
     * 根据微服务服务器和目标版本的最大版本号
     * @param serverName
     * @return
     */
    public String getSingleMaxVersionByServerName(String serverName);
}
