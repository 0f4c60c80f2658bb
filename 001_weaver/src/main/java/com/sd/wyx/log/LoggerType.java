/*
 * Lists the named logger categories. Logger.getLogger(LoggerType) passes each constant's name to
 * LogManager, so log configuration targets these strings; SPLIT_SQL_LOGGER maps to "SqlLogger".
 */
package com.sd.wyx.log;

public enum LoggerType {
    NETTY_LOGGER("NettyLogger"),
    WARN_LOGGER("WarnLogger"),
    DELETE_FILE_LOGGER("DeleteFileLogger"),
    MONITOR_SQL_LOGGER("MonitorSqlLogger"),
    MONITOR_POOL_LOGGER("MonitorPoolLogger"),
    MONITOR_MEM_LOGGER("MonitorMemLogger"),
    INSTALL_LOGGER("InstallLogger"),
    UPGRADE_LOGGER("UpgradeLogger"),
    SPLIT_SERVER_LOGGER("SplitServerLogger"),
    SPLIT_SQL_LOGGER("SqlLogger"),
    SPLIT_SERVER_SQL_LOGGER("SplitServerSqlLogger"),
    BACKUP_MONITOR_LOGGER("BackupMonitorLogger"),
    MERGE_SERVER_LOGGER("MergeServerLogger"),
    REMERGE_SERVER_LOGGER("RemergeServerLogger"),
    COMMON_DETECT_LOGGER("CommonDetectLogger"),
    NACOS_CONFIG_LOGGER("NacosConfigLogger");

    /**
     * Fixed per constant by the constructor; this is what getName returns.
     */
    private String name;

    LoggerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
