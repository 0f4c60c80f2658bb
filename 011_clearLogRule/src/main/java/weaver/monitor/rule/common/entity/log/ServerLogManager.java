/*
 * Maps one server_log_manager row: a log identified by server, machine, path and file name, plus
 * clearing timing fields, kept mostly as strings.
 */
package weaver.monitor.rule.common.entity.log;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_log_manager")
@Data
@NoArgsConstructor
public class ServerLogManager {
    private Date nextClearTime;

    private String checkCycle;

    private String machineId;

    private String clearTime;

    private String clearTimeRange;

    private String fileName;

    private String logPath;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverId;

    private String logName;
}
