/*
 * Handles callback packets sent back over the channel: it deserializes the callback object carried
 * in the packet's bytes and runs it with the packet's result.
 */
package weaver.monitor.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.protocol.packet.CallBackPacket;
import weaver.monitor.netty.util.ObjConverUtil;

/**
 * 客户端调用此实现回调逻辑代码
 */
public class CallBackToClientHandler extends SimpleChannelInboundHandler<CallBackPacket> {
    @Override
    protected void messageReceived(ChannelHandlerContext channelHandlerContext,CallBackPacket callBackPacket) throws Exception {
        try {
            byte[] bytes = callBackPacket.getCallBackByte();
            // The fresh instance is passed to binary2javaObj, and the object that call returns
            // replaces it and is what runs.
            NettyCallBackBase callBack = new NettyCallBackBase();
            callBack = ObjConverUtil.binary2javaObj(bytes, callBack);
            callBack.run(callBackPacket.getResult());
        } catch (Exception e) {
            // Rethrown after printing, so the failure also goes through the pipeline's exception
            // handling.
            e.printStackTrace();
            throw e;
        }
    }

}
