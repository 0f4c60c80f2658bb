package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("logging_level_config")
@Data
@NoArgsConstructor
public class LoggingLevelConfig {
    private Date time;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
