package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.util.AESCoder;

/**
 * A robot joins the platform: its LoginPacket registers its channel under its monitor id
 * ("&lt;ip&gt;:7070/emonitor-robot") and its ip, and the answer carries the platform's salt, which
 * the robot keeps to decrypt the platform's HTTP calls.
 */
@ChannelHandler.Sharable
public class JoinClusterRequestHandler extends SimpleChannelInboundHandler<LoginPacket> {
    private static final Logger logger = Logger.getLogger(JoinClusterRequestHandler.class);

    @Override
    protected void messageReceived(ChannelHandlerContext ctx, LoginPacket loginPacket) throws Exception {
        logger.info("robot {} ({}) joins", loginPacket.getMonitorId(), loginPacket.getIp());
        if (StringUtils.isNotBlank(loginPacket.getMonitorId())) {
            NettyServer.register(loginPacket.getMonitorId(), ctx.channel());
        }
        if (StringUtils.isNotBlank(loginPacket.getIp())) {
            NettyServer.register(loginPacket.getIp(), ctx.channel());
        }
        String salt = AESCoder.getSalt();
        if (salt == null) {
            AESCoder.initEncryptionKey();
            salt = AESCoder.getSalt();
        }
        LoginResponsePacket response = new LoginResponsePacket();
        response.setId(salt);
        ctx.writeAndFlush(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("robot channel failed: " + cause.getMessage());
        ctx.close();
    }
}
