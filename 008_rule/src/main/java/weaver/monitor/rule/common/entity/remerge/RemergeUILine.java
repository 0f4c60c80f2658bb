/*
 * A directed link between two UI nodes, running from id to nextId.
 */
package weaver.monitor.rule.common.entity.remerge;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeUILine {
    private String id;

    private String nextId;
}
