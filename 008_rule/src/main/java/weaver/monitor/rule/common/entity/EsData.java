/*
 * Row of table es_data with query, write, fetch and shard figures for one ip. The builder and the
 * all-args constructor let callers set fields one by one.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("es_data")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsData {
    private Double queryAve;

    private Long queryTotal;

    private Long queryTimeInMillis;

    private Double writeAve;

    private Long indexTotal;

    private Long indexTimeInMillis;

    private String ip;

    /**
     * createTime is a String rather than a Date, so its format is whatever the writer stores.
     */
    private String createTime;

    private String status;

    private Integer activeShards;

    private Integer unassignedShards;

    private Integer activePrimaryShards;

    private Integer relocatingShards;

    private String nodekey;

    private String numberOfNodes;

    private String dataNodes;

    private Long fetchTimeInMillis;
}
