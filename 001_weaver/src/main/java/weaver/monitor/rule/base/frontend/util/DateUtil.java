package weaver.monitor.rule.base.frontend.util;

/**
 * Date helpers of the front resource management: those of the platform.
 */
public class DateUtil extends weaver.monitor.rule.common.util.DateUtil {
}
