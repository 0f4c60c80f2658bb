/*
 * Describes one node's statistics as its name plus nested index stats. Instances are the values of
 * NodesStatsResponse's node map, and unknown JSON keys are ignored.
 */
package weaver.monitor.rule.common.ui.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeStats implements Serializable {
    private IndicesStats indices;
    private String name;
}
