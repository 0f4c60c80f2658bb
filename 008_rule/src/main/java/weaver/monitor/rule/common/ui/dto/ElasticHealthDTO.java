/*
 * Holds one Elasticsearch cluster health snapshot (name, status colour, node and shard counts,
 * pending-task figures) plus serverHealth and security flags, with Lombok-generated accessors,
 * builder and constructors; the object is Serializable.
 */
package weaver.monitor.rule.common.ui.dto;

import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ElasticHealthDTO  implements Serializable  {

    private String cluster_name;
    private String status;                    // yellow / green / red

    private Boolean serverHealth;

    private boolean timed_out;

    /**
     * Boxed Integer and Boolean fields stay null when never set, while primitive fields such as
     * timed_out or task_max_waiting_in_queue_millis default to false or zero.
     */
    private Integer number_of_nodes;
    private Integer number_of_data_nodes;

    private Integer active_primary_shards;
    private Integer active_shards;
    private Integer relocating_shards;
    private Integer initializing_shards;
    private Integer unassigned_shards;
    private Integer delayed_unassigned_shards;

    private Integer number_of_pending_tasks;
    private Integer number_of_in_flight_fetch;

    private long task_max_waiting_in_queue_millis;

    private double active_shards_percent_as_number;

    private boolean security;                 // security mode aa癟覺k m覺 ?     XPACK Security active mi?
}
