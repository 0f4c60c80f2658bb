package weaver.monitor.netty.handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * Contract for handlers that turn a decoded DataPacket into a result object; the logger is
 * implicitly static and final and is shared by every implementor.
 */
public interface BasePacketHandler {
    Logger logger = LogManager.getLogger(BasePacketHandler.class);
    Object run(DataPacket dataPacket);
}
