package weaver.monitor.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.codec.CompatibleLengthFieldPrepender;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.server.handler.DataPacketServerHandler;
import weaver.monitor.netty.server.handler.FileReceiveServerHandler;
import weaver.monitor.netty.server.handler.JoinClusterRequestHandler;

/**
 * TCP server (port 40003) that the robots connect to. Frame: int length, int magic
 * {@link Codec#TYPE}, byte command, JSON of the packet. A robot first sends a LoginPacket
 * (JoinClusterRequestHandler), then DataPackets that DataPacketServerHandler routes to the
 * BasePacketHandler its action names. Logged-in robots are kept by client id for
 * {@link #sendToClient}. A robot's second connection, its file connection, carries packets without
 * length field: FileReceiveServerHandler takes the files a robot sends there.
 */
public class NettyServer {
    private static final Logger logger = Logger.getLogger(NettyServer.class);

    private static final Map<String, Channel> CLIENTS = new ConcurrentHashMap<>();
    /** Every open connection, so that a robot's file connection can be found (sendFileToClient). */
    private static final Set<Channel> CHANNELS = ConcurrentHashMap.newKeySet();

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
                        CHANNELS.add(ch);
                        ch.closeFuture().addListener(f -> CHANNELS.remove(ch));
                        ch.pipeline().addLast(new FileReceiveServerHandler());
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

    /**
     * Sends a file to a logged-in robot over its file connection: the second connection the robot
     * opens from the same address without logging in (NettySocketClient), which carries packets
     * without length field. The robot answers the FilePacket with its ACK raised once the target
     * file is open (FilePacketClientHandler), then the file bytes follow
     * (FileReceiveClientHandler). True when the bytes were written within timeoutMs.
     */
    public static boolean sendFileToClient(String clientId, FilePacket filePacket, long timeoutMs) {
        Channel dataChannel = clientId == null ? null : CLIENTS.get(clientId);
        if (dataChannel == null || !dataChannel.isActive()) {
            logger.warn("robot {} is not connected", clientId);
            return false;
        }
        Channel fileChannel = fileChannelOf(dataChannel);
        if (fileChannel == null) {
            logger.warn("robot {} has no file connection", clientId);
            return false;
        }
        final File file = filePacket.getFile();
        final String taskId = filePacket.getTaskId();
        final CompletableFuture<Boolean> sent = new CompletableFuture<>();
        ChannelInboundHandlerAdapter ackHandler = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                if (msg instanceof FilePacket && taskId.equals(((FilePacket) msg).getTaskId())
                        && ((FilePacket) msg).getACK() != 0) {
                    ctx.pipeline().remove(this);
                    ctx.channel().writeAndFlush(new DefaultFileRegion(file, 0, file.length()))
                            .addListener(f -> sent.complete(f.isSuccess()));
                } else {
                    ctx.fireChannelRead(msg);
                }
            }
        };
        // One file at a time per robot: the robot keeps a single output file open.
        synchronized (fileChannel) {
            ChannelPipeline pipeline = fileChannel.pipeline();
            if (pipeline.get(LengthFieldBasedFrameDecoder.class) != null) {
                pipeline.remove(LengthFieldBasedFrameDecoder.class);
            }
            if (pipeline.get(CompatibleLengthFieldPrepender.class) != null) {
                pipeline.remove(CompatibleLengthFieldPrepender.class);
            }
            pipeline.addLast(ackHandler);
            fileChannel.writeAndFlush(filePacket);
            try {
                return sent.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                logger.warn("file {} not sent to robot {}: {}", file, clientId, e.toString());
                if (pipeline.context(ackHandler) != null) {
                    pipeline.remove(ackHandler);
                }
                return false;
            }
        }
    }

    /** The open connection from the robot's address that is not a logged-in one. */
    private static Channel fileChannelOf(Channel dataChannel) {
        String host = hostOf(dataChannel);
        for (Channel channel : CHANNELS) {
            if (channel.isActive() && !CLIENTS.containsValue(channel) && host != null && host.equals(hostOf(channel))) {
                return channel;
            }
        }
        return null;
    }

    private static String hostOf(Channel channel) {
        return channel.remoteAddress() instanceof InetSocketAddress
                ? ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress() : null;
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
