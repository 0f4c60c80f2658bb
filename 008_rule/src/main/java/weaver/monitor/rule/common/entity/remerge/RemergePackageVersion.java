package weaver.monitor.rule.common.entity.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergePackageVersion {
    private String afterServer;

    private Integer enable;

    private String afterIncludeServer;

    private String taskId;

    private String packageNumber;

    private String serverVersion;

    private Integer isMicro;
}
