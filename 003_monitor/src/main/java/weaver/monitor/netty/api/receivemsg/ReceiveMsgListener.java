/*
 * Resolves a data packet's handler class by name and runs a new instance of it, so no handler
 * state is shared between packets. handler builds the fully qualified name from the action, and
 * findClass tries class loaders in a fixed order and returns the first hit. A class that is
 * missing or is not a BasePacketHandler yields null and a warning, not an exception.
 */
package weaver.monitor.netty.api.receivemsg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoader;
import weaver.monitor.robot.core.loader.LoaderRobotClassLoaderContainer;

/**
 * Hands a data packet of the master to its handler: the class named by the packet's action in
 * weaver.monitor.robot.netty.handler, a BasePacketHandler, looked up in the plugin
 * "e-monitor-robot-" + rule, then in the core, then in the other plugins.
 */
public class ReceiveMsgListener {

    private static final Logger logger = LogManager.getLogger(ReceiveMsgListener.class);

    private static final String HANDLER_PACKAGE = "weaver.monitor.robot.netty.handler.";

    private static final String PLUGIN_PREFIX = "e-monitor-robot-";

    private ReceiveMsgListener() {
    }

    /**
     * The holder class is initialised on the first call, so the JVM creates the single instance
     * lazily and only once.
     */
    public static ReceiveMsgListener getInstance() {
        return ReceiveMsgListenerHolder.instance;
    }

    private static class ReceiveMsgListenerHolder {
        private static final ReceiveMsgListener instance = new ReceiveMsgListener();
    }

    public Object handler(DataPacket dataPacket) throws Exception {
        String className = HANDLER_PACKAGE + dataPacket.getAction();
        Class<?> handlerClass = findClass(className, dataPacket.getRule());
        if (handlerClass == null || !BasePacketHandler.class.isAssignableFrom(handlerClass)) {
            logger.warn("no handler for rule {} action {}", dataPacket.getRule(), dataPacket.getAction());
            return null;
        }
        // Needs a no-argument constructor. Reflection failures and anything run throws propagate
        // to the caller.
        BasePacketHandler handler = (BasePacketHandler) handlerClass.getDeclaredConstructor().newInstance();
        return handler.run(dataPacket);
    }

    private Class<?> findClass(String className, String rule) {
        LoaderRobotClassLoaderContainer container = LoaderRobotClassLoaderContainer.getInstance();
        // The rule "x", for example, selects the plugin registered as "e-monitor-robot-x"; a null
        // rule gives the key "e-monitor-robot-null".
        LoaderRobotClassLoader plugin = container.get(PLUGIN_PREFIX + rule);
        if (plugin != null && plugin.getUrlClassLoader() != null) {
            try {
                return plugin.getUrlClassLoader().loadClass(className);
            } catch (ClassNotFoundException ignored) {
                // looked up below
            }
        }
        try {
            // Uses the class loader of this class, which is the core's.
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
            // looked up in the plugins below
        }
        // The first plugin in the map's iteration order that has the class wins. The rule's own
        // plugin may be tried a second time here.
        for (LoaderRobotClassLoader loader : container.listAllClassLoader().values()) {
            if (loader.getUrlClassLoader() == null) {
                continue;
            }
            try {
                return loader.getUrlClassLoader().loadClass(className);
            } catch (ClassNotFoundException ignored) {
                // next plugin
            }
        }
        return null;
    }
}
