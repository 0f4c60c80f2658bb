/*
 * Holds three Doubles, loadAvg1, loadAvg5 and loadAvg15, each null until set.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LoadAvgInfo {
    private Double loadAvg1;

    private Double loadAvg5;

    private Double loadAvg15;
}
