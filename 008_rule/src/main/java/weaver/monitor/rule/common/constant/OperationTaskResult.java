/*
 * Defines the values written to operation_task.result. getName returns the stored column text,
 * such as "success".
 */
package weaver.monitor.rule.common.constant;

/**
 * operation_task.result 的取值
 */
public enum OperationTaskResult {
    SUCCESS("success");

    private final String name;

    OperationTaskResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
