/*
 * Row of table remerge_server_task_step that records one step of a remerge task, tied to it by
 * taskId. Server, id, database, mapping and params collections are each kept in a single String
 * column, and progress is a Double.
 */
package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("remerge_server_task_step")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeServerTaskStep {
    private String taskId;

    private String beforeIds;

    private String beforeServers;

    private String afterServers;

    private String configMapping;

    private String beforeDbs;

    private String afterDbs;

    private String remergeServerMaps;

    private Integer enable;

    /**
     * The update time is held as a String, not a date type, so its format is whatever the writer
     * stores.
     */
    private String updateTime;

    private Integer success;

    private String operation;

    private String newDbs;

    private Double progress;

    private String stepName;

    private String remoteIp;

    private String params;
}
