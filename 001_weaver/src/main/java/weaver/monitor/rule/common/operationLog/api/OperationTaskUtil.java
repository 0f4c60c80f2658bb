package weaver.monitor.rule.common.operationLog.api;

public class OperationTaskUtil {
}
