/*
 * Row of table rabbitmq_message for a queueName on an ip. Counts are Integers; incoming,
 * deliverGet and ack are kept as Strings; durable is a nullable Boolean.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("rabbitmq_message")
@Data
@NoArgsConstructor
public class RabbitMQInfo {
    private String ip;

    private String queueName;

    private Integer memory;

    private Integer consumerCount;

    private Integer readyCount;

    private Integer total;

    private Integer unackedCount;

    private Boolean durable;

    private String incoming;

    private String deliverGet;

    private String ack;
}
