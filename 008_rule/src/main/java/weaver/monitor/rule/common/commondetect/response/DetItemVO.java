package weaver.monitor.rule.common.commondetect.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 公共检测的一条结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DetItemVO implements Serializable {
    /**
     * 级别：严重 / 警告
     */
    private String level;
    /**
     * error / warning
     */
    private String sign;
    /**
     * 检测类型
     */
    private String type;
    /**
     * 概要
     */
    private String sketch;
    /**
     * 详情
     */
    private String detail;
    /**
     * 联系人
     */
    private String contact;
}
