/*
 * Holds RabbitMQ message statistics for one IP: a list of node entries plus total, ready,
 * unacknowledged and queue counts, with Lombok generating accessors, a builder and both
 * constructors.
 */
package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;

/**
 * Fields left unset by the builder or the no-argument constructor stay null rather than zero, so
 * callers must null-check the Integer counts.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RabbitMqMessageDTO implements Serializable{
    /**
     * mq消息
     */
    private List<RabbitMQNode> mqMonitors;
    /**
     * 总消息数量
     */
    private Integer total;
    /**
     * ip
     */
    private String ip;
    /**
     * ready
     */
    private Integer ready;
    /**
     * Unacknowledged
     */
    private Integer unacknowledged;
    /**
     * queue统计数量
     */
    private Integer queuesTotal;

}
