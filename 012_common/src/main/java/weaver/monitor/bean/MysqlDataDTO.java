package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MySQL 参数查询结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlDataDTO {
    /** binlog_format */
    private String binLggFormat;
    /** log_bin: ON / OFF */
    private String logBin;
}
