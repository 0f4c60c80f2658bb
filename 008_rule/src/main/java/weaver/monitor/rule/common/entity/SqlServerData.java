/*
 * Maps table sqlserver_data but declares no fields, so it carries no column values.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("sqlserver_data")
@Data
@NoArgsConstructor
public class SqlServerData {
}
