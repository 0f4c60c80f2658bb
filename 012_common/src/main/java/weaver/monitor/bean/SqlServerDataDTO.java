package weaver.monitor.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL Server 查询结果
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlServerDataDTO {
    /** "0" when no backup was found */
    private String back;
    /** transaction log size */
    private String lognum;
}
