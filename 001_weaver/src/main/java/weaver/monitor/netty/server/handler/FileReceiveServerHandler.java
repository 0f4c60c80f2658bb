package weaver.monitor.netty.server.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import weaver.monitor.log.Logger;
import weaver.monitor.netty.codec.Codec;
import weaver.monitor.netty.codec.CompatibleLengthFieldPrepender;
import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.netty.protocol.packet.Packet;

/**
 * The platform's side of a robot's file connection, where the robot sends a file
 * (SendMsgProcessor.sendFileToServer): packets come there without length field, and a file's bytes
 * follow its packet. A connection that starts with a packet's magic is such a one: a FilePacket
 * with ACK 0 opens destPath/destFileName, is answered with its ACK raised by one (the robot's
 * FileSendClientHandler then sends the file) and the next fileLength bytes are written to the file;
 * other packets go on decoded. Any other connection (a robot's data connection) goes on untouched.
 */
public class FileReceiveServerHandler extends ByteToMessageDecoder {
    private static final Logger logger = Logger.getLogger(FileReceiveServerHandler.class);

    private FileOutputStream outputStream;
    private File target;
    private long remaining;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (outputStream != null) {
            int length = (int) Math.min(remaining, in.readableBytes());
            in.readBytes(outputStream, length);
            remaining -= length;
            if (remaining == 0) {
                close();
            }
            return;
        }
        if (in.readableBytes() < 4) {
            return;
        }
        if (in.getInt(in.readerIndex()) != Codec.TYPE) {
            ctx.pipeline().remove(this);
            return;
        }
        Packet packet;
        try {
            packet = Codec.INSTANCE.decode(in.slice(in.readerIndex() + 5, in.readableBytes() - 5));
        } catch (Exception e) {
            // the packet's JSON has not all come yet
            return;
        }
        in.skipBytes(in.readableBytes());
        if (ctx.pipeline().get(CompatibleLengthFieldPrepender.class) != null) {
            ctx.pipeline().remove(CompatibleLengthFieldPrepender.class);
        }
        if (!(packet instanceof FilePacket) || ((FilePacket) packet).getACK() != 0) {
            out.add(packet);
            return;
        }
        FilePacket filePacket = (FilePacket) packet;
        try {
            File dir = new File(filePacket.getDestPath()).getCanonicalFile();
            target = new File(dir, filePacket.getDestFileName()).getCanonicalFile();
            if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
                throw new IOException("Invalid destination file name: " + filePacket.getDestFileName());
            }
            dir.mkdirs();
            outputStream = new FileOutputStream(target);
        } catch (Exception e) {
            logger.warn("file {} from {} not received: {}", filePacket.getDestFileName(), ctx.channel().remoteAddress(), e.toString());
            return;
        }
        remaining = filePacket.getFileLength();
        if (remaining == 0) {
            close();
        }
        filePacket.setACK(filePacket.getACK() + 1);
        ctx.channel().writeAndFlush(filePacket);
    }

    private void close() throws IOException {
        outputStream.close();
        outputStream = null;
        logger.info("file {} received", target);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (outputStream != null) {
            logger.warn("file {} not received whole: connection closed", target);
            outputStream.close();
            outputStream = null;
        }
        super.channelInactive(ctx);
    }
}
