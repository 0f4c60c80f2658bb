package weaver.monitor.rule.common.constant;

/**
 * 日志类型
 */
public enum LogType {
    /**
     * 指令日志
     */
    COMMAND,
    /**
     * 影像日志
     */
    IMAGE,
    /**
     * 回溯日志
     */
    RESTORE,
    /**
     * 错误日志
     */
    ERROR,
    /**
     * 其它
     */
    INFO
}
