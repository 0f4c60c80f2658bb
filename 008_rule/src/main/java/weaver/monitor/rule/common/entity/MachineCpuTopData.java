package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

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
