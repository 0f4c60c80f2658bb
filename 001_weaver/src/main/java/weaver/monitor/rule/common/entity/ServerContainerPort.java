/*
 * MyBatis-Plus row of server_container_port, mapping a server name to its container port number,
 * with a builder and constructors.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_container_port")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerContainerPort {
    private String serverName;

    private Integer serverContainerPort;
}
