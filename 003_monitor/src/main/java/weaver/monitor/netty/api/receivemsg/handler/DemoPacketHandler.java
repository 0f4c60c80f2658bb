/*
 * Logs an incoming DataPacket and whether the sender expects a return value, then returns a fixed
 * acknowledgement string as the handler's result.
 */
package weaver.monitor.netty.api.receivemsg.handler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.protocol.packet.DataPacket;

public class DemoPacketHandler {
    private static final Logger logger = LogManager.getLogger(DemoPacketHandler.class);

    public Object run(DataPacket message) {
        logger.info("接收到服务端的请求:{}，该请求是否需要返回值:{}", message, message.isNeedReturnValue());

        //处理逻辑
        return "客户端已接收并处理逻辑";
    }
}
