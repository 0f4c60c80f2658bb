package weaver.monitor.robot.core.plugin;

import java.util.Map;

/**
 * Execute class of a plugin (monitor.robot.plugin.execute.class): execute receives the request
 * JSON of /robot and returns the result map sent back to the master.
 */
public interface PluginController {

    Map<String, Object> execute(Object object);
}
