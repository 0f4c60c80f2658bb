/*
 * Holds one container scaling request; Lombok makes its accessors, builder and both constructors,
 * and any unset field stays null.
 */
package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 容器服务的伸缩操作：服务名和节点数
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationDeploymentVO {
    private String serverName;
    private Integer nodeNum;
}
