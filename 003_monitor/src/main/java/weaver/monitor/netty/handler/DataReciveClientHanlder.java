/*
 * Receives DataPackets from the server and hands each to the ReceiveMsgListener singleton for
 * processing. When the packet carries callback bytes, it writes a CallBackPacket holding the
 * result and those same bytes back on the channel, so the sender can run its callback; packets
 * without callback bytes get no reply.
 */
package weaver.monitor.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.receivemsg.ReceiveMsgListener;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.protocol.packet.DataPacket;

/**
 * 客户端接收服务器数据处理器
 */
public class DataReciveClientHanlder extends SimpleChannelInboundHandler<DataPacket> {
    private static final Logger logger = LogManager.getLogger(DataReciveClientHanlder.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("Unexpected error occur at DataReciveClientHanlder , cause: ", cause);
    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, DataPacket dataPacket) throws Exception {
        try {
            CallBackPacket callBackPacket = new CallBackPacket();
            // Processing runs before the callback check, so the work is done even when no reply is
            // sent.
            Object result = ReceiveMsgListener.getInstance().handler(dataPacket);

            if (dataPacket.getCallBackByte() == null) {
                return;
            }
            //将处理结果和回调数据包装到CallBackPacket中，写回到服务端
            callBackPacket.setResult(result);
            callBackPacket.setCallBackByte(dataPacket.getCallBackByte());
            ctx.writeAndFlush(callBackPacket);
        } catch (Exception e) {
            // Printed and rethrown, which brings it to exceptionCaught above, where it is logged.
            e.printStackTrace();
            throw e;
        }
    }
}
