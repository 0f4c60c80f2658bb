/*
 * Row of table mq_monitor: one sample per ip and createTime of disk, memory and socket figures
 * together with their limits. Disk and memory values are Longs and socket counts are Integers. The
 * id is generated at insert when it is null.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("mq_monitor")
@Data
@NoArgsConstructor
public class MqMonitor {
    private Date createTime;

    private String ip;

    private Long diskFree;

    private Long memUsed;

    private Long diskFreeLimit;

    private Integer socketsTotal;

    private Integer socketsUsed;

    private Long memLimit;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
