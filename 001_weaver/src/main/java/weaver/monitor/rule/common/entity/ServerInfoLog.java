package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoLog {
    private Integer open;

    private Long time;

    private String isMasterMonitor;

    private String serverId;

    private String deleted;
}
