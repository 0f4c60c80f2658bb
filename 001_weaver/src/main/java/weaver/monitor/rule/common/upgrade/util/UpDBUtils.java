package weaver.monitor.rule.common.upgrade.util;

public class UpDBUtils {
}
