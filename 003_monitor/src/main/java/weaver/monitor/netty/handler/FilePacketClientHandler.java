/*
 * Handles the server's FilePacket announcing an incoming file. It resolves the destination
 * directory, opens the output stream that FileReceiveClientHandler fills with the raw bytes that
 * follow, records the expected length there, and echoes the packet back with ACK incremented. Both
 * handlers share that stream and length through package-level static fields, so only one file can
 * be received at a time.
 */
package weaver.monitor.netty.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.protocol.packet.FilePacket;
import weaver.monitor.robot.core.util.MonitroConfig;
import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.core.util.UtilFile;

/**
 * 客户端接收服务器发送的文件处理器,准备好输出文件后将ACK加一写回,此处不调用ctx.fireChannelRead(filePacket)
 */
@ChannelHandler.Sharable
public class FilePacketClientHandler extends SimpleChannelInboundHandler<FilePacket> {
    private static final Logger logger = LogManager.getLogger(FilePacketClientHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error("Unexpected error occur at FilePacketClientHandler , cause: ", cause);
        // Closing here and on channel inactivity keeps a half-written file stream from staying
        // open.
        closeCurrentStream();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        closeCurrentStream();
        super.channelInactive(ctx);
    }

    @Override
    protected void messageReceived(final ChannelHandlerContext ctx, final FilePacket filePacket) throws Exception {
        try {
            final File file = filePacket.getFile();
            logger.info("receive file from server: {}", file.getName());
            FileReceiveClientHandler.fileLength = filePacket.getFileLength();
            String tmpPath = filePacket.getDestPath();
            // Without a destination path the file goes to the tmp directory under the resin home.
            if (StringUtil.isEmpty(filePacket.getDestPath())) {
                tmpPath = String.format("%s/%s", MonitroConfig.init().resinHome, "tmp");
            }
            UtilFile.createDirs(tmpPath);
            // Any stream still open from an earlier transfer is closed before the new one replaces
            // it.
            closeCurrentStream();
            FileReceiveClientHandler.outputStream = new FileOutputStream(resolveDestFile(tmpPath, filePacket.getDestFileName()));
            // The incremented ACK tells the server that the stream is ready; the packet is not
            // passed to later handlers.
            filePacket.setACK(filePacket.getACK() + 1);
            ctx.writeAndFlush(filePacket);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Clears the shared field before closing, so a failed close does not leave the old stream
     * referenced; close errors are only logged.
     */
    private static void closeCurrentStream() {
        OutputStream previous = FileReceiveClientHandler.outputStream;
        if (previous != null) {
            FileReceiveClientHandler.outputStream = null;
            try {
                previous.close();
            } catch (IOException e) {
                logger.warn("close output stream failed", e);
            }
        }
    }

    /**
     * Canonicalizes both paths and throws IOException for a file name that resolves outside the
     * directory, such as "../x", or to the directory itself.
     */
    private static File resolveDestFile(String dirPath, String fileName) throws IOException {
        File dir = new File(dirPath).getCanonicalFile();
        File target = new File(dir, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new IOException("Invalid destination file name: " + fileName);
        }
        return target;
    }
}
