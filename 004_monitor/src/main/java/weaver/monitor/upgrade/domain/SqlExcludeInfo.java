package weaver.monitor.upgrade.domain;

import lombok.Data;

/**
 * A keyword of up_sqlexclude: a SQL error that holds it is skipped during the upgrade.
 */
@Data
public class SqlExcludeInfo {
    private String id;
    private String keyword;
}
