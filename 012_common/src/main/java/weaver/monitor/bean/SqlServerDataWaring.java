package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 SQL Server 库的告警数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlServerDataWaring {
    /** ip-port of the database */
    private String sqlserverName;
    private List<SqlServerDataDTO> sqlServerDataDTOS;
}
