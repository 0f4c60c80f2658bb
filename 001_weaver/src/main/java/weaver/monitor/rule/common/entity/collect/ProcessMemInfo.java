package weaver.monitor.rule.common.entity.collect;

import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProcessMemInfo {
    private String ip;

    private Date createTime;

    private BigDecimal memPercent;

    private Integer pid;

    private String processName;

    private String processPath;

    private Double memUsage;

    private Long uptime;
}
