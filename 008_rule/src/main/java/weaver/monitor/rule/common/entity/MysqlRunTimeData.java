/*
 * Row of table mysql_run_time_data that maps only createTime and declares no key field.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("mysql_run_time_data")
@Data
@NoArgsConstructor
public class MysqlRunTimeData {
    private Date createTime;
}
