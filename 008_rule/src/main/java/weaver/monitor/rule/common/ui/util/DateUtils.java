package weaver.monitor.rule.common.ui.util;

public class DateUtils {

}
