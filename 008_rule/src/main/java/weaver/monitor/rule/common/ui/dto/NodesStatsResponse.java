/*
 * Top-level model of a node-statistics JSON reply that ties the other DTOs together: each per-node
 * entry becomes a NodeStats, and the summary counts become a Nodes.
 */
package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodesStatsResponse implements Serializable {
    @JsonProperty("cluster_name")
    private String clusterName;

    @JsonProperty("nodes")
    private Map<String, NodeStats> nodes;

    /**
     * The JSON key is _nodes rather than nodes, so this mapping keeps the count summary apart from
     * the per-node map above.
     */
    @JsonProperty("_nodes")
    private Nodes nods;
}
