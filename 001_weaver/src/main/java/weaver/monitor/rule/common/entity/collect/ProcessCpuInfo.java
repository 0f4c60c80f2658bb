package weaver.monitor.rule.common.entity.collect;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCpuInfo {
    private String ip;

    private Date createTime;

    private String cpuPercent;

    private Integer pid;

    private String processName;

    private Double memUsage;
}
