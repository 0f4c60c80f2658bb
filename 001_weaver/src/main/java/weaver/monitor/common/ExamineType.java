package weaver.monitor.common;

/**
 * Area an examine rule checks.
 */
public enum ExamineType {
    应用服务
}
