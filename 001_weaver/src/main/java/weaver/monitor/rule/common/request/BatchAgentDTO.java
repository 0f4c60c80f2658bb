/*
 * Serializable pair of an agent's IP and numeric status, with Lombok generating accessors, a
 * builder and both constructors.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量访问类
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchAgentDTO implements Serializable {
    private String ip;
    private Integer agentStatus;

}
