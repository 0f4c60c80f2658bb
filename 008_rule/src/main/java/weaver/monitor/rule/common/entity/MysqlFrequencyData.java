/*
 * Row of table mysql_frequency_data; only createTime is mapped, and no key field is declared.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("mysql_frequency_data")
@Data
@NoArgsConstructor
public class MysqlFrequencyData {
    private Date createTime;
}
