/*
 * String names for log categories, kept as interface constants, so each is implicitly public
 * static final.
 */
package weaver.monitor.robot.core.constant;

/**
 * 日志类型。
 */
public interface LogType {
    String NACOS = "nacos";
    String COMMAND = "command";
    String IMAGE = "image";
    String RESTORE = "restore";
    /**
     * errorlog
     */
    String ERROR = "error";
    /**
     * infolog
     */
    String INFO = "info";
}
