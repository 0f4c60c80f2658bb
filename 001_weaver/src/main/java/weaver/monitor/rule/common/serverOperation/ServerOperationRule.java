package weaver.monitor.rule.common.serverOperation;

public class ServerOperationRule {
}
