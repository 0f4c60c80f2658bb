package weaver.monitor.rule.common.util;

public class CheckUtil {
}
