/*
 * Maps a row of server_start_time_log: one start of a server with its start and finish times, run
 * time, state and enable flag.
 */
package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_start_time_log")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerStartTimeLog {
    private String serverId;

    private Date startTime;

    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer enable;

    private Long startRuntime;

    private Date startFinishTime;

    private Boolean startState;
}
