/*
 * Holds one RabbitMQ node's socket, memory and disk usage figures with its IP and creation time,
 * as a serializable Lombok bean with builder, accessors and value equality.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * @package: weaver.monitor.rule.common.ui.vo
 * @description: rabbitmq节点信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RabbitMQNode implements Serializable {

    private Integer socketsUsed;

    private Integer socketsTotal;

    private BigDecimal socketPercent;

    /**
     * Used memory and free disk are kept as strings while their limits are Long, so the percent
     * fields are stored values and are not derived here.
     */
    private String memUsed;

    private Long memLimit;

    private BigDecimal memPercent;

    private Long diskFreeLimit;

    private String diskFree;

    private BigDecimal diskPercent;

    private String ip;

    private Date createTime;
}
