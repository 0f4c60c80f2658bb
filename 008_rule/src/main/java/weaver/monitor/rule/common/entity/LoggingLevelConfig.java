package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A logging level change in force until time: logging.level.&lt;loggerName&gt; = level in the config
 * of serverName; oldLevel is the value it had before (none: the key was absent).
 */
@TableName("logging_level_config")
@Data
@NoArgsConstructor
public class LoggingLevelConfig {
    private Date time;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverName;
    private String loggerName;
    private String level;
    private String oldLevel;
}
