/*
 * Values written to operation_log.operation_type, each constant carrying its stored text. Modified
 * is the only one.
 */
package weaver.monitor.rule.common.operationLog.entity;

/**
 * operation_log.operation_type 的取值
 */
public enum OperationType {
    /**
     * 修改了配置
     */
    Modified("Modified");

    private final String type;

    OperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
