/*
 * Computes MD5 digests and renders them as 32 lowercase hex characters. Text and files share one
 * digest factory and one hex encoder.
 */
package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, of a text or of a file's bytes (checks of uploaded packages).
 */
public class MD5Coder {

    /**
     * An instance method, unlike fileMD5. The text is hashed by its UTF-8 bytes, and null text
     * throws NullPointerException.
     */
    public String getMD5ofStr(String text) {
        return toHex(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MD5 of the file's content; null when it can't be read.
     */
    public static String fileMD5(File file) {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks, so a large package is never held in memory whole.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // A read failure, even partway through, yields null rather than a partial digest.
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required of every Java platform, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two hex digits, high nibble first, and masking with 0xF drops sign
            // extension. For example, byte -1 gives "ff" and byte 10 gives "0a", keeping the
            // leading zero.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
