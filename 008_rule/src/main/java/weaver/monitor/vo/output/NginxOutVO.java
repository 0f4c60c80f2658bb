/*
 * nginx summary with every value as text except isColony, a boxed Boolean that may be null.
 */
package weaver.monitor.vo.output;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * nginx 概况
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NginxOutVO {
    private String ipPort;
    private Boolean isColony;
    private String status;
    /** average request time */
    private String reqTime;
}
