package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.vo.dto.WaringMessageDTO;

/**
 * @description: RabbitMq的返回值
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RabbitMQInfoResp implements Serializable{

    /**
     * 服务
     */
    private List<String> nodeNum;
    /**
     * 队列总数
     */
    private Integer queuesTotal;
    /**
     * 消息预警
     */
    private List<WaringMessageDTO> message;
    /**
     * 状态
     */
    private Integer status;
    /**
     * 是否集群，true：是集群，false：不是集群
     */
    private Boolean isColony;

}
