/*
 * MyBatis-Plus row of oracle_data: a used percentage with a name, an Oracle name and a creation
 * time, all kept as strings.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("oracle_data")
@Data
@NoArgsConstructor
public class OracleData {
    private String createTime;

    private String usedPercent;

    private String name;

    private String oracleName;
}
