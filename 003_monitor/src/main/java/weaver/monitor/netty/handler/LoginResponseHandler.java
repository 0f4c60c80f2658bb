/*
 * Handles the server's reply to a login on the client channel. When a LoginResponsePacket arrives,
 * the value from packet.getId() is stored as the salt property and the properties are saved to
 * disk. When the channel is unregistered, the remote data link is marked as disconnected in the
 * NettyCommon singleton.
 */
package weaver.monitor.netty.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.robot.core.util.UtilProperties;

/**
 * Sharable is allowed because the handler keeps no per-connection state, only a static logger, so
 * one instance can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class LoginResponseHandler extends SimpleChannelInboundHandler<LoginResponsePacket> {

    private static final Logger logger = LogManager.getLogger(LoginResponseHandler.class);

    /**
     * 用于处理被去除掉时调用该方法，当客户端连接不上服务器时，调用该方法
     * */
    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception{
        NettyCommon.getInstance().setRemoteDataConnected(false);

        logger.debug("channelUnregistered event: " + ctx);
    }

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, LoginResponsePacket packet) throws Exception {
        logger.info("登录成功！");

        try {
            // 保存服务端返回的salt
            UtilProperties.getInstance().setProperty("weaver.monitor.robot.salt", packet.getId());
            UtilProperties.getInstance().saveProp();
        } catch (Exception e) {
            e.printStackTrace();
            // After printing, the exception is rethrown so the pipeline's exceptionCaught handlers
            // still see the failure.
            throw e;
        }
    }
}
