/*
 * Maps a row of process_cpu_info: one process, by pid and name, with its CPU percent and memory
 * usage text per machine ip at createTime.
 */
package weaver.monitor.rule.common.entity.collect;

import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("process_cpu_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCpuInfo {
    private String ip;

    private Date createTime;

    private Double cpuPercent;

    private Integer pid;

    private String processName;

    private String memUsage;
}
