/*
 * Row of table machine_cpu_top_data that gives a cpuPercent for one pid on one ip. Every field,
 * including cpuPercent, is a String, and no key field is declared.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("machine_cpu_top_data")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineCpuTopData {
    private String path;

    private String ip;

    private String pid;

    private String serverName;

    private String cpuPercent;
}
