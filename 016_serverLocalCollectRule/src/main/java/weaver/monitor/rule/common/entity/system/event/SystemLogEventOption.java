/*
 * MyBatis-Plus entity of table system_log_event_option; MyBatis-Plus fills in id on insert when it
 * is left null, and every other field is a string.
 */
package weaver.monitor.rule.common.entity.system.event;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("system_log_event_option")
@Data
@NoArgsConstructor
public class SystemLogEventOption {
    private String catchKeywords;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String enable;

    private String systemLogPath;
}
