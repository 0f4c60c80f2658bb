/*
 * Everything a remerge view draws: server and database nodes as UIVO lists, and the links between
 * them as RemergeUILine entries.
 */
package weaver.monitor.rule.common.entity.remerge;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergeUiResult {
    private List<UIVO> servers;

    private List<UIVO> dbs;

    private List<RemergeUILine> maps;
}
