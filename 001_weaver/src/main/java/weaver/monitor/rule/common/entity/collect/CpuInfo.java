/*
 * Maps one CPU sample row of cpu_info: the machine ip, the sample time and the total usage.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("cpu_info")
@Data
@NoArgsConstructor
public class CpuInfo {
    private Date infoTime;

    private String ip;

    /**
     * The Java name differs from the column, so the mapping names total_cpu explicitly.
     */
    @TableField("total_cpu")
    private Double cpuUsage;
}
