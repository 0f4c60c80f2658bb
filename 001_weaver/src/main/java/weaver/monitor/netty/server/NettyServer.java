package weaver.monitor.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.codec.CompatibleLengthFieldPrepender;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.server.handler.DataPacketServerHandler;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;

/**
 * TCP server (port 40003) that the robots connect to. Frame: int length, int magic
 * {@link Codec#TYPE}, byte command, JSON of the packet. A robot first sends a LoginPacket
 * (JoinClusterRequestHandler), then DataPackets that DataPacketServerHandler routes to the
 * BasePacketHandler its action names. Logged-in robots are kept by client id for
 * {@link #sendToClient}.
 */
public class NettyServer {
    private static final Logger logger = Logger.getLogger(NettyServer.class);

    private static final Map<String, Channel> CLIENTS = new ConcurrentHashMap<>();

    private int port = 40003;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    public void setPort(int port) {
        this.port = port;
    }

    public void start() {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        final JoinClusterRequestHandler loginHandler = new JoinClusterRequestHandler();
        final DataPacketServerHandler dataHandler = new DataPacketServerHandler();
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
                        ch.pipeline().addLast(new PacketDecoder());
                        ch.pipeline().addLast(new CompatibleLengthFieldPrepender(4));
                        ch.pipeline().addLast(new PacketEncoder());
                        ch.pipeline().addLast(loginHandler);
                        ch.pipeline().addLast(dataHandler);
                    }
                });
        try {
            ChannelFuture future = bootstrap.bind(port).sync();
            serverChannel = future.channel();
            logger.info("netty server listens on port {}", port);
        } catch (Exception e) {
            logger.error("netty server can not listen on port " + port, e);
            stop();
        }
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        CLIENTS.clear();
    }

    public static void register(String clientId, Channel channel) {
        CLIENTS.put(clientId, channel);
        channel.closeFuture().addListener(f -> CLIENTS.remove(clientId, channel));
    }

    /**
     * Whether a robot is logged in under that client id (its monitor id or its ip).
     */
    public static boolean isConnected(String clientId) {
        Channel channel = clientId == null ? null : CLIENTS.get(clientId);
        return channel != null && channel.isActive();
    }

    /**
     * Writes a packet to a logged-in robot; false when it is not connected.
     */
    public static boolean sendToClient(String clientId, Packet packet) {
        Channel channel = clientId == null ? null : CLIENTS.get(clientId);
        if (channel == null || !channel.isActive()) {
            logger.warn("robot {} is not connected", clientId);
            return false;
        }
        channel.writeAndFlush(packet);
        return true;
    }

    /** Strips magic and command, then reads the packet from its JSON. */
    static class PacketDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (in.readableBytes() < 5) {
                return;
            }
            if (in.readInt() != Codec.TYPE) {
                in.skipBytes(in.readableBytes());
                return;
            }
            in.readByte();
            out.add(Codec.INSTANCE.decode(in));
        }
    }

    static class PacketEncoder extends MessageToByteEncoder<Packet> {
        @Override
        protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {
            Codec.INSTANCE.encode(out, packet);
        }
    }
}
