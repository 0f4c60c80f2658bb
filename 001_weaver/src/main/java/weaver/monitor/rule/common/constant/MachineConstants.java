/*
 * Each instance owns its own thread-safe map from string keys to integer statuses.
 */
package weaver.monitor.rule.common.constant;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 机器相关常量
 **/
public class MachineConstants {

    public ConcurrentHashMap<String, Integer> monitorStatusMap = new ConcurrentHashMap<>();
}
