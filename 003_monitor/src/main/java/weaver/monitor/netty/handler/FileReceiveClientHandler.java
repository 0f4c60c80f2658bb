/*
 * Splits incoming buffers by their first four bytes. Buffers that start with the protocol header
 * marker are rewound and passed on. Anything else is treated as a chunk of the file announced by
 * FilePacketClientHandler and appended to the shared output stream. readLength counts bytes across
 * chunks until it reaches fileLength, then the stream is closed and the count reset.
 */
package weaver.monitor.netty.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.common.NettyCommon;
import weaver.monitor.netty.protocol.packet.Packet;

/**
 * 客户端接收服务器发送的文件处理器
 */
public class FileReceiveClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LogManager.getLogger(FileReceiveClientHandler.class);

    /**
     * Set by FilePacketClientHandler before file bytes arrive; written and closed here.
     */
    static FileOutputStream outputStream;
    static long fileLength;
    //已经读取文件字节数总
    private static long readLength;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // 当接收的数据非文件数据，如BasePacket，则将其以父类方式遍历传递，传送给下一个管道。
            // 如本管道[FileReceiveClientHandler],接下来执行父类的channelRead方法
            ByteBuf byteBuf = (ByteBuf) msg;
            // A buffer with fewer than four written bytes cannot hold the marker and counts as
            // file data.
            int type = byteBuf.writerIndex() >= 4 ? byteBuf.getInt(0) : 0;
            // 以包头标识区分协议数据包与文件数据
            if (type != 305419896) {
                readLength += byteBuf.readableBytes();
                writeToFile(byteBuf);
                sendComplete(readLength);
                // The buffer is consumed here rather than forwarded, so this handler releases it.
                byteBuf.release();
            } else {
                // Rewinds to the marked reader index so the next handler reads the header from the
                // start.
                byteBuf.resetReaderIndex();
                super.channelRead(ctx, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // 旧版本的处理逻辑
    public void channelRead_bak(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet) {
            // 当接收的数据非文件数据，如BasePacket，则将其以父类方式遍历传递，传送给下一个管道。
            // 如本管道[FileReceiveClientHandler],接下来执行父类的channelRead方法
            super.channelRead(ctx, msg);
        } else {
            ByteBuf byteBuf = (ByteBuf) msg;
            readLength += byteBuf.readableBytes();
            writeToFile(byteBuf);
            sendComplete(readLength);
        }
    }

    /**
     * A write failure resets the byte count and rethrows it unchecked, which brings it to
     * exceptionCaught.
     */
    private void writeToFile(ByteBuf byteBuf) {
        byte[] bytes = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(bytes);
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            readLength = 0;
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closes the stream once the running total reaches the announced length. With fileLength 10
     * and chunks of 6 and 4 bytes, the first chunk leaves readLength at 6; the second brings it to
     * 10, closes the stream and resets the count to 0.
     */
    private void sendComplete(long readBytesLength) throws IOException {
        if (readBytesLength >= fileLength) {
            logger.info("客户端已将文件成功写入！");
            readLength = 0;
            outputStream.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        NettyCommon.getInstance().setRemoteDataConnected(false);
        ctx.close();
        logger.error("Unexpected error occur at FileReceiveClientHandler , cause: ", cause);
    }
}
