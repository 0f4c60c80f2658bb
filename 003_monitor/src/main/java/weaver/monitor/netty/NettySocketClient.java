/*
 * Owns two TCP connections to one host and port, both built on a shared NIO event loop group.
 * start is synchronized and closes any old channels before it reconnects. It connects the data
 * channel first, and a failure there aborts with false. It then connects the file channel, where a
 * failure is only logged and flagged. Finally it returns the result of sending the login. The
 * NettyCommon singleton carries the connected flags that other classes read. sendPacket chooses a
 * channel by packet type, and the nested classes turn packets into header-plus-JSON bytes and
 * back.
 */
package weaver.monitor.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.codec.CompatibleLengthFieldPrepender;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.handler.CallBackToClientHandler;
import weaver.monitor.netty.handler.DataReciveClientHanlder;
import weaver.monitor.netty.handler.FilePacketClientHandler;
import weaver.monitor.netty.handler.FileReceiveClientHandler;
import weaver.monitor.netty.handler.FileSendClientHandler;
import weaver.monitor.netty.handler.LoginResponseHandler;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.Packet;

/**
 * Netty client of the robot. Two connections go to the master's port:
 * <ul>
 * <li>the data channel: frames of an int length followed by a packet (int magic, byte command,
 * JSON), for the login, the data packets and their call-backs;</li>
 * <li>the file channel: packets without length field and the raw bytes of the files, told apart
 * by the magic at their start; file packets are sent here, and the file content follows
 * them.</li>
 * </ul>
 */
public class NettySocketClient implements SocketClient {

    private static final Logger logger = LogManager.getLogger(NettySocketClient.class);

    /**
     * int magic + byte command before the JSON of a packet
     */
    private static final int HEADER_LENGTH = 5;

    /**
     * Frames are accepted up to the largest length an int field can express, so in practice no
     * frame is rejected for size.
     */
    private static final int MAX_FRAME_LENGTH = Integer.MAX_VALUE;

    private final String host;
    private final int port;
    /**
     * Reused across every reconnect, since close only closes the channels.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();

    /**
     * Volatile because isConnected and sendPacket read these fields without the lock that start
     * holds while it replaces them.
     */
    private volatile SocketChannel dataChannel;
    private volatile SocketChannel fileChannel;

    public NettySocketClient(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public synchronized boolean start() {
        // Any previous channels are closed and cleared first, so a restart never leaves two live
        // data channels.
        close();
        NettyCommon nettyCommon = NettyCommon.getInstance();
        try {
            dataChannel = connect(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // The length sits at offset 0 in 4 bytes and is stripped from the frame. For
                    // "00 00 00 0C" followed by 12 bytes, PacketDecoder receives exactly those 12
                    // bytes: magic, command and JSON.
                    ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
                    ch.pipeline().addLast(new PacketDecoder());
                    // Outbound data flows from the tail toward the head, so PacketEncoder runs
                    // first and this prepender then writes the 4-byte length in front of its
                    // output.
                    ch.pipeline().addLast(new CompatibleLengthFieldPrepender(4));
                    ch.pipeline().addLast(new PacketEncoder());
                    // These inbound handlers see decoded packets in this order: login response,
                    // data, then call-back.
                    ch.pipeline().addLast(new LoginResponseHandler());
                    ch.pipeline().addLast(new DataReciveClientHanlder());
                    ch.pipeline().addLast(new CallBackToClientHandler());
                }
            });
        } catch (Exception e) {
            logger.error("connect data channel to {}:{} error", host, port, e);
            nettyCommon.setRemoteDataConnected(false);
            return false;
        }
        // Set before the file channel and the login, so the flag reports only the socket state
        // until run overwrites it.
        nettyCommon.setRemoteDataConnected(true);
        try {
            fileChannel = connect(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // No frame decoder is used here, so each buffer arrives as TCP delivered it.
                    // Packets and raw file bytes are told apart only by the magic at the buffer's
                    // start.
                    ch.pipeline().addLast(new PacketHeaderSkipper());
                    ch.pipeline().addLast(new PacketEncoder());
                    ch.pipeline().addLast(new FileReceiveClientHandler());
                    ch.pipeline().addLast(new FileSendClientHandler());
                    ch.pipeline().addLast(new FilePacketClientHandler());
                }
            });
            nettyCommon.setRemoteFileConnected(true);
        } catch (Exception e) {
            logger.error("connect file channel to {}:{} error", host, port, e);
            nettyCommon.setRemoteFileConnected(false);
        }
        // A failed file channel does not change the return value; only the login outcome does.
        return SendMsgProcessor.getInstance().sendLoginToServer(host);
    }

    private SocketChannel connect(ChannelInitializer<SocketChannel> initializer) throws InterruptedException {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .handler(initializer);
        // sync blocks until the connect succeeds, fails, or hits the 5000 ms timeout, and it
        // rethrows the failure for start to catch.
        return (SocketChannel) bootstrap.connect(host, port).sync().channel();
    }

    private void close() {
        if (dataChannel != null) {
            // Netty's close is asynchronous. The fields are cleared right away, so isConnected and
            // sendPacket treat the client as down at once.
            dataChannel.close();
            dataChannel = null;
        }
        if (fileChannel != null) {
            fileChannel.close();
            fileChannel = null;
        }
    }

    @Override
    public boolean isConnected() {
        // The field is copied into a local so the null check and isActive test the same channel
        // even if start swaps it meanwhile.
        SocketChannel channel = dataChannel;
        return channel != null && channel.isActive();
    }

    /**
     * File packets go on the file channel, the others on the data channel.
     */
    @Override
    public boolean sendPacket(Packet packet) {
        SocketChannel channel = packet instanceof FilePacket ? fileChannel : dataChannel;
        // Before start has run, or after a failed connect, the field is null and the packet is
        // dropped with a warning.
        if (channel == null || !channel.isActive()) {
            logger.warn("netty channel is not connected, packet not sent : {}", packet.getCommand());
            return false;
        }
        // The write is asynchronous, so true means only that the packet was queued, not that it
        // was delivered.
        channel.writeAndFlush(packet);
        return true;
    }

    @Override
    public SocketChannel getFileSocketChannel() {
        return fileChannel;
    }

    /**
     * Packet to magic + command + JSON.
     */
    private static class PacketEncoder extends MessageToByteEncoder<Packet> {
        @Override
        protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) throws Exception {
            Codec.INSTANCE.encode(out, packet);
        }
    }

    /**
     * A frame of the data channel to its packet.
     */
    private static class PacketDecoder extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            // The frame decoder has already cut out exactly one frame, so skipping all readable
            // bytes drops only this frame. Frames shorter than 5 bytes or with a foreign magic are
            // dropped the same way.
            if (in.readableBytes() < HEADER_LENGTH || in.getInt(in.readerIndex()) != Codec.TYPE) {
                in.skipBytes(in.readableBytes());
                logger.warn("unknown frame dropped");
                return;
            }
            // The command byte is skipped together with the magic, so Codec.decode starts reading
            // at the JSON.
            in.skipBytes(HEADER_LENGTH);
            out.add(Codec.INSTANCE.decode(in));
        }
    }

    /**
     * On the file channel, places the reader of a packet after its header, where Codec.decode
     * begins, and marks it there; file bytes pass untouched.
     */
    private static class PacketHeaderSkipper extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof ByteBuf) {
                ByteBuf byteBuf = (ByteBuf) msg;
                // The magic is read at absolute index 0, not at the reader index.
                if (byteBuf.readableBytes() >= HEADER_LENGTH && byteBuf.getInt(0) == Codec.TYPE) {
                    byteBuf.skipBytes(HEADER_LENGTH);
                    // After the mark, a later resetReaderIndex returns to the start of the JSON
                    // rather than the magic.
                    byteBuf.markReaderIndex();
                }
            }
            // Every message is passed on, whether or not its header was skipped.
            ctx.fireChannelRead(msg);
        }
    }
}
