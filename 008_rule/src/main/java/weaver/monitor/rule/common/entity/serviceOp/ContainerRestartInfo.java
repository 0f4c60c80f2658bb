/*
 * Row of table container_restart_info for one server. It holds an Integer state, a cron string, a
 * node count and a last time, with date and times kept as plain strings.
 */
package weaver.monitor.rule.common.entity.serviceOp;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.time.LocalDateTime;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("container_restart_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContainerRestartInfo {
    private String serverName;

    /**
     * On insert, MyBatis-Plus fills a null id with a generated value (ASSIGN_ID), stored as text
     * because the field is a String.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer state;

    private LocalDateTime lastTime;

    private String cron;

    private Integer nodeNum;

    private String date;

    private String times;
}
