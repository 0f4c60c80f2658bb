package weaver.monitor.log;

/**
 * Named business loggers. The string, not the constant name, is the log4j logger name that
 * Logger.getLogger(LoggerType) and LoggerUtil.createNewTypeLog use.
 */
public enum LoggerType {
    WARN_LOGGER("WarnLogger"),
    INSTALL_LOGGER("InstallLogger"),
    SPLIT_SERVER_LOGGER("SplitServerLogger"),
    SPLIT_SERVER_SQL_LOGGER("SplitServerSqlLogger"),
    MERGE_SERVER_LOGGER("MergeServerLogger"),
    REMERGE_SERVER_LOGGER("RemergeServerLogger"),
    SERVER_OPERATION("ServerOperationLogger"),
    ES_SEARCH("EsSearchLogger"),
    H2_LOGGER("H2Logger"),
    AI_CHAT_LOGGER("AiChatLogger"),
    REPAIR_CHARSET("RepairCharsetLogger"),
    EVENT_LOGGER("EventLogger");

    private final String name;

    LoggerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
