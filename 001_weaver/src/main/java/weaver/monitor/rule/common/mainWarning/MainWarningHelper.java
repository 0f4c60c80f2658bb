/*
 * Holds three public static ConcurrentHashMaps as process-wide shared state; the class itself has
 * no methods.
 */
package weaver.monitor.rule.common.mainWarning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 主程序告警辅助类
 */
public class MainWarningHelper {
    public static Map<String,String> targetUser = new ConcurrentHashMap<>();
    public static Map<String,Map<String,Long>> userDelayOne = new ConcurrentHashMap<>();
    public static Map<String,Long> userDelayAll = new ConcurrentHashMap<>();
}
