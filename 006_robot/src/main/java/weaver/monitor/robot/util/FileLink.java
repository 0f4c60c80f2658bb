package weaver.monitor.robot.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * A Windows shortcut (.lnk, Shell Link Binary Format) and the local path it points to, read from
 * its LinkInfo structure (local base path followed by the common path suffix).
 */
public class FileLink {

    private static final int HAS_LINK_TARGET_ID_LIST = 0x1;
    private static final int HAS_LINK_INFO = 0x2;
    private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;

    private final String realFilename;

    public FileLink(File lnkFile) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(lnkFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.limit() < 0x4C || buf.getInt(0) != 0x4C) {
            throw new IOException("not a shortcut file: " + lnkFile);
        }
        int flags = buf.getInt(0x14);
        int pos = 0x4C;
        if ((flags & HAS_LINK_TARGET_ID_LIST) != 0) {
            pos += 2 + (buf.getShort(pos) & 0xFFFF);
        }
        if ((flags & HAS_LINK_INFO) == 0) {
            throw new IOException("shortcut has no link info: " + lnkFile);
        }
        int linkInfoFlags = buf.getInt(pos + 8);
        if ((linkInfoFlags & VOLUME_ID_AND_LOCAL_BASE_PATH) == 0) {
            throw new IOException("shortcut has no local path: " + lnkFile);
        }
        String basePath = readString(buf, pos + buf.getInt(pos + 16));
        String suffix = readString(buf, pos + buf.getInt(pos + 24));
        if (!suffix.isEmpty() && !basePath.endsWith("\\")) {
            basePath = basePath + "\\";
        }
        this.realFilename = basePath + suffix;
    }

    private static String readString(ByteBuffer buf, int offset) {
        int end = offset;
        while (end < buf.limit() && buf.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - offset];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buf.get(offset + i);
        }
        return new String(bytes, Charset.defaultCharset());
    }

    /**
     * The path the shortcut points to.
     */
    public String getRealFilename() {
        return realFilename;
    }
}
