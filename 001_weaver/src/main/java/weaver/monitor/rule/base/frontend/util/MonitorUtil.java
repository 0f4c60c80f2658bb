package weaver.monitor.rule.base.frontend.util;

public class MonitorUtil {
}
