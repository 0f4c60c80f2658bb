/*
 * Lists named loggers; each constant carries a name string that getName returns.
 */
package weaver.monitor.robot.core.monitor.common;

public enum LoggerType {
    NETTY_LOGGER("NettyLogger"),
    DELETE_FILE_LOGGER("DeleteFileLogger"),
    MONITOR_POOL_LOGGER("MonitorPoolLogger"),
    MONITOR_MEM_LOGGER("MonitorMemLogger"),
    INSTALL_LOGGER("InstallLogger"),
    UPGRADE_LOGGER("UpgradeLogger"),
    SPLIT_SERVER_LOGGER("SplitServerLogger"),
    /**
     * Its name is SqlLogger, without the Split prefix its neighbours use, so lookups by name must
     * use that exact string.
     */
    SPLIT_SQL_LOGGER("SqlLogger"),
    SPLIT_SERVER_SQL_LOGGER("SplitServerSqlLogger"),
    MERGE_SERVER_LOGGER("MergeServerLogger"),
    MERGE_SQL_LOGGER("MergeSqlLogger"),
    MERGE_SERVER_SQL_LOGGER("MergeServerSqlLogger"),;
    private String name;
    LoggerType(String name){
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
