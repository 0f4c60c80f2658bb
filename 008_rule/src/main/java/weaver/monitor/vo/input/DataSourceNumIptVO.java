/*
 * System settings form in one object; every field is boxed, so an unset setting arrives as null,
 * and hostList is a raw List with no element type.
 */
package weaver.monitor.vo.input;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 系统设置
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataSourceNumIptVO {
    private Integer datasourceNum;
    /** ansible ... */
    private String agentUpgrade;
    private Boolean autoUpgrade;
    private Boolean h2ConsoleEnable;
    private Integer batchStartServerNum;
    private Boolean hostOpen;
    private List hostList;
}
