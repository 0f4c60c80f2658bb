package weaver.monitor.rule.bus;

import java.util.Map;

/**
 * A rule that serves the business operations of the managed application: a custom server request
 * and starting, stopping and restarting its application server. The rule host hands out the loaded
 * one of highest priority (weaver.monitor.util.RuleUtil.getHighPriorityBusRule).
 */
public interface BusExecutable {

    Object custom(Map<String, Object> requestParam) throws Exception;

    Object startResin(Map<String, Object> requestParam) throws Exception;

    Object stopResin(Map<String, Object> requestParam) throws Exception;

    Object restartResin(Map<String, Object> requestParam) throws Exception;
}
