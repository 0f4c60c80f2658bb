package weaver.monitor.rule.common.request;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RabbitMQ 队列列表查询入参
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RabbitMqViewReq implements Serializable {
    /**
     * RabbitMQ 所在机器，可带端口
     */
    private String ip;
    /**
     * 排序字段
     */
    private String sortName;
    /**
     * 是否倒序
     */
    private Boolean sortReverse;
    /**
     * 按队列名搜索
     */
    private String searchValue;
}
