package weaver.monitor.rule.common.entity;

import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorVersionLogs {
    private String memo;

    private Integer versionType;

    private String version;

    private Date updateTime;

    private String monitorType;
}
