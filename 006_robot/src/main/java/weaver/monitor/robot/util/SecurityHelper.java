package weaver.monitor.robot.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Check codes of upgrade packages: encrypt(key, data) is AES/ECB/PKCS5Padding of data under the
 * 16-byte MD5 of key, as lowercase hex. The same key and data always give the same code, so a
 * package's code can be recomputed and compared.
 */
public class SecurityHelper {

    private SecurityHelper() {
    }

    /**
     * The code of data under key; null when encryption fails.
     */
    public static String encrypt(String key, String data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] aesKey = MD5Coder.newDigest().digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return MD5Coder.toHex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
