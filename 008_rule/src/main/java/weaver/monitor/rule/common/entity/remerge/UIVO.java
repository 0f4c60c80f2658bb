package weaver.monitor.rule.common.entity.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UIVO {
    private String dbHost;

    private String childs;

    private String id;

    private String dbName;

    private String serverName;

    private String chineseName;

    private Boolean isChild;

    private String microDbName;

    private Integer type;

    private String taskId;
}
