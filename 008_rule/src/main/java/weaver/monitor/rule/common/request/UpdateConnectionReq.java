/*
 * Lombok serializable bean with builder and both constructors. port is an Integer here, while
 * MachineInfoDTO holds it as text.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询/更新一台机器的连接信息（ansible 主机清单中的一行）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpdateConnectionReq implements Serializable {
    private String ip;
    private String user;
    private String pass;
    private Integer port;
}
