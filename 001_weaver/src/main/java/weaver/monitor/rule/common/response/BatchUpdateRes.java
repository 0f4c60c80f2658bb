package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 规则状态批量修改接口出参
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BatchUpdateRes implements Serializable {

    /**
     * 提示信息
     */
    private String message;

    /**
     * 是否展示
     */
    private Boolean display;

    /**
     * 拒绝
     */
    private Boolean refuse;
}
