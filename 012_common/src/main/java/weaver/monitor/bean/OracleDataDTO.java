package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Oracle 表空间使用率
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OracleDataDTO {
    /** tablespace name */
    private String ecology;
    /** used percent */
    private String userpr;
}
