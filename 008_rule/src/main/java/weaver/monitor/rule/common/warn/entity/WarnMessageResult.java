package weaver.monitor.rule.common.warn.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.warn.WarnWayInfo;
import weaver.monitor.rule.secondev.common.SendMsgRs;

/**
 * 一种告警方式的推送结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WarnMessageResult {
    /**
     * 推送所用的告警方式
     */
    private WarnWayInfo warnWayInfo;
    /**
     * 推送结果
     */
    private SendMsgRs sendMsgRs;
}
