/*
 * Java-serializable result of a common detection run: the detection items it found, together with
 * the detection period.
 */
package weaver.monitor.rule.common.commondetect.response;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 公共检测结果：各检测项及检测周期（毫秒）
 */
@Data
@NoArgsConstructor
public class CommonDetVO implements Serializable {
    private List<DetItemVO> detItemList;
    private String time;
}
