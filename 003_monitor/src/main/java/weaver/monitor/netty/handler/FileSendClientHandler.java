/*
 * Reacts to a file packet with a nonzero ACK by streaming the file over the separate file channel
 * held by the socket client. It records the outcome per task ID in
 * FileTaskStatusConstant.FILE_SEND_STATUS_MAP and, on success, runs a callback deserialized from
 * the packet. channelRead decodes buffers that start with the protocol header marker and forwards
 * every other decoded packet to the next handler as a Packet, not a ByteBuf.
 */
package weaver.monitor.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.socket.SocketChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.NettyCallBackBase;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.constant.FileTaskStatusConstant;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.Packet;
import weaver.monitor.netty.util.ObjConverUtil;

/**
 * 客户端接收服务器ok 后，客户端发送文件给服务端
 */
public class FileSendClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(FileSendClientHandler.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // 当接收的数据非文件数据，如BasePacket，则将其以父类方式遍历传递，传送给下一个管道。
            // 如本管道[FileSendClientHandler],接下来执行父类的channelRead方法
            ByteBuf byteBuf = (ByteBuf) msg;
            // Reads the marker at absolute index 0; buffers without it are logged and not
            // forwarded.
            int type = byteBuf.getInt(0);
            // 以包头标识判断是否为协议数据包
            if (type == 305419896) {
                Packet packet = Codec.INSTANCE.decode(byteBuf);
                if (packet instanceof FilePacket) {
                    FilePacket filePacket = (FilePacket) packet;
                    // A nonzero ACK starts the upload; file packets with ACK 0, like all other
                    // packets, continue down the pipeline.
                    if (filePacket.getACK() != 0) {
                        writeAndFlushFileRegion(ctx, filePacket);
                    } else {
                        super.channelRead(ctx, packet);
                    }
                } else {
                    super.channelRead(ctx, packet);
                }
            }
            else {
                logger.warn("无法识别此类数据包!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // 旧版本的处理逻辑
    public void channelRead_bak(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Same routing as channelRead, but it decides by the message's Java type, so it expects
        // already decoded packets and forwards raw buffers unchanged.
        if (msg instanceof Packet) {
            if (msg instanceof FilePacket) {
                FilePacket filePacket = (FilePacket) msg;
                if (filePacket.getACK() != 0) {
                    writeAndFlushFileRegion(ctx, filePacket);
                } else {
                    super.channelRead(ctx, msg);
                }
            } else {
                super.channelRead(ctx, msg);
            }

        } else {
            super.channelRead(ctx, msg);
        }
    }

    private void writeAndFlushFileRegion(final ChannelHandlerContext ctx, final FilePacket filePacket) {
        File file = filePacket.getFile();
        NettyCommon nettyCommon = NettyCommon.getInstance();
        // 获取文件传输通道
        SocketChannel chanel = nettyCommon.getSocketClient().getFileSocketChannel();
        // If that channel is not writable, nothing is sent and no status is recorded for the task.
        if (chanel.isWritable()) {
            try {
                // The upload runs on the file channel's event loop after a 1000 ms delay. The
                // catch below only sees errors raised while scheduling, not failures inside the
                // task.
                chanel.eventLoop().schedule(() -> {
                // 创建文件映像传送体
                DefaultFileRegion fileRegion = new DefaultFileRegion(file, 0, file.length());
                chanel.writeAndFlush(fileRegion).addListener(future -> {
                    String taskId = filePacket.getTaskId();
                    // The listener runs after the write completes, when isDone is always true, so
                    // later statuses overwrite earlier ones: the map ends with SUCCESS on success
                    // and DONE otherwise.
                    if (future.isCancelled()) {
                        FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.CANCLLED);
                    }
                    if (future.isDone()) {
                        FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.DONE);
                    }
                    if (future.isSuccess()) {
                        FileTaskStatusConstant.FILE_SEND_STATUS_MAP.put(taskId, FileTaskStatusConstant.SUCCESS);
                        logger.info("服务端文件已发送完毕！");
                        // Without callback bytes, the task ends after recording success.
                        if (filePacket.getCallBackByte() == null) {
                            return;
                        }
                        NettyCallBackBase callBack = new NettyCallBackBase();
                        // The callback object is rebuilt from the packet's serialized bytes and
                        // run with a map holding the file, destAppName and its own callBackParam.
                        callBack = ObjConverUtil.binary2javaObj(filePacket.getCallBackByte(), callBack);
                        ctx.channel().id().asLongText();
                        String destAppName = "";
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("file", file);
                        paramMap.put("destAppName", destAppName);
                        paramMap.put("callBackParam", callBack.getCallBackParam());
                        callBack.run(paramMap);
                    }
                });
                }, 1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        try {
            logger.error("Unexpected error occur at FileSendClientHandler , cause: ", cause);
            NettyCommon.getInstance().setRemoteDataConnected(false);
        } catch (Exception ignore) {

        }
    }
}
