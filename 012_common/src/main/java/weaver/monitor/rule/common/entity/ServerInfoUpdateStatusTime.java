/*
 * Maps server_info_update_status_time, a table with one timestamp column, updateTime, and no id
 * field.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_info_update_status_time")
@Data
@NoArgsConstructor
public class ServerInfoUpdateStatusTime {
    private Date updateTime;
}
