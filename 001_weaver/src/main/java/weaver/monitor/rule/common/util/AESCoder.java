package weaver.monitor.rule.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of the platform (weaver.monitor.util.AESCoder) under the name some callers use. A key of a
 * length AES takes (16, 24 or 32 bytes) is used as it is; any other key, such as the upgrade
 * centre's salt, is turned into 16 bytes by its MD5, as the upgrade centre's SecurityHelper does.
 */
public class AESCoder {

    public static String encrypt(String content, String key) throws Exception {
        int length = key.getBytes(StandardCharsets.UTF_8).length;
        if (length == 16 || length == 24 || length == 32) {
            return weaver.monitor.util.AESCoder.encrypt(content, key);
        }
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
