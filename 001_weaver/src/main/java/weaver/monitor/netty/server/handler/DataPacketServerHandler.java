/*
 * Dispatches each robot DataPacket by its action to a BasePacketHandler instance. The instances
 * are found by a classpath scan on the first packet, kept in a map built once under double-checked
 * locking, and then shared by every channel. A result goes back on the same channel only when the
 * packet carries callback bytes.
 */
package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Runs a robot's DataPacket on the BasePacketHandler of the platform rules whose simple class name
 * is the packet's action; when the packet carries a callback, the result goes back in a
 * CallBackPacket.
 */
@ChannelHandler.Sharable
public class DataPacketServerHandler extends SimpleChannelInboundHandler<DataPacket> {
    private static final Logger logger = Logger.getLogger(DataPacketServerHandler.class);
    private static final String HANDLER_PACKAGE = "weaver.monitor.rule";

    /**
     * Volatile so the double-checked build in getHandlers publishes the finished map; it stays
     * null until the first packet arrives.
     */
    private volatile Map<String, BasePacketHandler> handlers;

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, DataPacket dataPacket) throws Exception {
        // The action must equal a handler's simple class name: a class FooHandler under
        // weaver.monitor.rule is keyed "FooHandler". If two classes share a simple name, only one
        // is kept.
        BasePacketHandler handler = getHandlers().get(dataPacket.getAction());
        if (handler == null) {
            logger.warn("no handler for rule {} action {} from {}", dataPacket.getRule(), dataPacket.getAction(), dataPacket.getIp());
            return;
        }
        // Runs on the channel's event-loop thread. An exception here reaches exceptionCaught, and
        // no reply is sent.
        Object result = handler.run(dataPacket);
        // Without callback bytes the result is dropped. With them, the same bytes are copied into
        // the reply.
        if (dataPacket.getCallBackByte() != null) {
            CallBackPacket callBackPacket = new CallBackPacket();
            callBackPacket.setResult(result);
            callBackPacket.setCallBackByte(dataPacket.getCallBackByte());
            ctx.writeAndFlush(callBackPacket);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only logs. The channel stays open, unlike in JoinClusterRequestHandler.
        logger.error("robot packet failed", cause);
    }

    private Map<String, BasePacketHandler> getHandlers() {
        if (handlers == null) {
            synchronized (this) {
                if (handlers == null) {
                    Map<String, BasePacketHandler> found = new ConcurrentHashMap<>();
                    // With default filters off, only the include filter below selects classes.
                    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
                    scanner.addIncludeFilter(new AssignableTypeFilter(BasePacketHandler.class));
                    for (BeanDefinition definition : scanner.findCandidateComponents(HANDLER_PACKAGE)) {
                        try {
                            Class<?> type = Class.forName(definition.getBeanClassName());
                            // Needs a no-argument constructor. Any failure is logged and that
                            // class is skipped, so its action later gets the no-handler warning.
                            found.put(type.getSimpleName(), (BasePacketHandler) type.getDeclaredConstructor().newInstance());
                        } catch (Throwable e) {
                            logger.error("packet handler " + definition.getBeanClassName() + " can not be created", e);
                        }
                    }
                    // Assigned only after filling, so no other thread sees a partly built map.
                    handlers = found;
                }
            }
        }
        return handlers;
    }
}
