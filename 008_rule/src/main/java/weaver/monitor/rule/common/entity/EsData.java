package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsData {
    private Double queryAve;

    private Long queryTotal;

    private String queryTimeInMillis;

    private Double writeAve;

    private Long indexTotal;

    private String indexTimeInMillis;

    private String ip;

    private String createTime;

    private Integer status;

    private Integer activeShards;

    private Integer unassignedShards;

    private Integer activePrimaryShards;

    private Integer relocatingShards;

    private String nodekey;

    private String numberOfNodes;

    private String dataNodes;

    private String fetchTimeInMillis;
}
