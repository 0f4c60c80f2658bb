package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 Oracle 库的告警数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OracleDataWaring {
    /** ip-port of the database */
    private String oracleName;
    private List<OracleDataDTO> oracleData;
    /** one line per user whose password expires */
    private List<String> userMessages;
}
