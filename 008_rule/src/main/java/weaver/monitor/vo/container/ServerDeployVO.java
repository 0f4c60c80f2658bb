/*
 * Holds one row of a container deployment listing, with Lombok accessors, a builder and both
 * constructors.
 */
package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个容器部署的服务及其 pod 数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerDeployVO {
    private String serverName;
    private Long podNum;
}
