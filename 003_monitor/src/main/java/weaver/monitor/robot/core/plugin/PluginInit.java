package weaver.monitor.robot.core.plugin;

/**
 * Init class of a plugin (monitor.robot.plugin.init.class): init runs when the plugin is loaded,
 * clear before a newer version of it replaces it.
 */
public interface PluginInit {

    void init() throws Exception;

    void clear() throws Exception;
}
