package weaver.monitor.rule.common.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.MqMonitorMessage;
import weaver.monitor.rule.common.ui.vo.RabbitMQNode;

/**
 * @description: 用于展示最后一条消息数据响应
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RabbitMqMessageResp implements Serializable {
    /**
     * 服务
     */
    private List<RabbitMQNode> mqMonitor;
    /**
     * 消息内容
     */
    private List<MqMonitorMessage> monitorMessages;

}
