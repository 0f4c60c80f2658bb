package weaver.monitor.rule.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import weaver.monitor.util.AESCoder;

/**
 * AES of package files exchanged with the agents: the cipher of the agent protocol
 * (AES/ECB/PKCS5Padding) over the raw bytes, keyed with the platform's salt.
 */
public final class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtils() {
    }

    /**
     * Decrypts the file source into target.
     */
    public static void decrypt(String source, String target) throws Exception {
        if (AESCoder.getSalt() == null) {
            AESCoder.initEncryptionKey();
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESCoder.getSalt().getBytes(StandardCharsets.UTF_8), "AES"));
        try (InputStream in = new CipherInputStream(new BufferedInputStream(new FileInputStream(source)), cipher);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
