package weaver.monitor.netty.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.protocol.packet.LoginPacket;
import weaver.monitor.netty.protocol.packet.LoginResponsePacket;
import weaver.monitor.netty.server.NettyServer;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.util.AESCoder;

/**
 * A robot joins the platform: its LoginPacket registers its channel under its monitor id
 * ("&lt;ip&gt;:&lt;http port&gt;/emonitor-robot") and its ip, and the answer carries the platform's salt, which
 * the robot keeps to decrypt the platform's HTTP calls. The robot is recorded as an agent
 * (MonitorAgentService.register) with the port of its /robot servlets, that salt as its code, its
 * home and the JDK it runs on; its status drops to 0 when its connection closes.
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
        if (StringUtils.isNotBlank(loginPacket.getIp())) {
            String code = salt;
            register(loginPacket, code, 1);
            ctx.channel().closeFuture().addListener(f -> {
                if (!NettyServer.isConnected(loginPacket.getIp())) {
                    register(loginPacket, code, 0);
                }
            });
        }
        LoginResponsePacket response = new LoginResponsePacket();
        response.setId(salt);
        ctx.writeAndFlush(response);
    }

    private static void register(LoginPacket loginPacket, String salt, int monitorStatus) {
        String monitorId = StringUtils.defaultString(loginPacket.getMonitorId());
        Map<String, Object> agent = new HashMap<>();
        agent.put("ip", loginPacket.getIp());
        agent.put("port", StringUtils.substringAfterLast(StringUtils.substringBefore(monitorId, "/"), ":"));
        agent.put("code", salt);
        agent.put("monitorDir", loginPacket.getRobotPath());
        agent.put("jdkHome", loginPacket.getJdkPath());
        agent.put("monitorstatus", monitorStatus);
        try {
            new MonitorAgentService().register(agent);
        } catch (Exception e) {
            logger.error("robot " + loginPacket.getIp() + " not recorded", e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("robot channel failed: " + cause.getMessage());
        ctx.close();
    }
}
