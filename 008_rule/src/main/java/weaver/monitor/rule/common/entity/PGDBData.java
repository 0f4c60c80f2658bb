/*
 * Maps table pg_data but declares no fields, so it carries no column values.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("pg_data")
@Data
@NoArgsConstructor
public class PGDBData {
}
