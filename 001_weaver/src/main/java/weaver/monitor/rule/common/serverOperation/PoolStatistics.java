package weaver.monitor.rule.common.serverOperation;

import java.util.Date;

import lombok.Data;

/**
 * Connection pool counters of one data source alias of a server.
 */
@Data
public class PoolStatistics {
    private String alias;
    private int active;
    private int available;
    private int max;
    private Date startDate;
    private Date snapshotDate;
    private long served;
    private long refused;
}
