/*
 * Holds one server's parent and database names before and after, and its main database. It also
 * carries four boolean flags, named for remerge, database remerge, split and fusion.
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
public class RemergeServerMap {
    private String serverName;

    private String afterParentName;

    private String beforeParentName;

    private String beforeDbName;

    private String afterDbName;

    private String mainDb;

    private boolean remergeDB;

    private boolean isRemerge;

    private boolean isSplit;

    private boolean isFusion;
}
