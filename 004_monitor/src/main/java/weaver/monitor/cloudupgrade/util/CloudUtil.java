package weaver.monitor.cloudupgrade.util;

import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;

/**
 * Cloud upgrade state for other parts of the platform, which load this class by name
 * (CheckUpgradeUtil of the file watch).
 */
public class CloudUtil {

    /**
     * True while a cloud upgrade task is under way: the same check that refuses a second
     * cloud_createTask.
     */
    public boolean isUpradingFlag() {
        return new CloudupgradeMapper().existClouUpgradeing();
    }
}
