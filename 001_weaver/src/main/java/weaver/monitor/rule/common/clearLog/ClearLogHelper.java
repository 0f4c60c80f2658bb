package weaver.monitor.rule.common.clearLog;

public class ClearLogHelper {
}
