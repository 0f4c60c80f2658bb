package weaver.monitor.infracore.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import weaver.monitor.upgrade.entity.UpSettingEnum;

/**
 * Check codes of the upgrade centre, computed the same way as the robot's SecurityHelper:
 * encrypt(key, data) is AES/ECB/PKCS5Padding of data under the 16-byte MD5 of key, as lowercase
 * hex; decrypt reverses it. The same key and data always give the same code, so a code is checked
 * by computing it again.
 */
public class SecurityHelper {

    private SecurityHelper() {
    }

    /** The code of data under key; null when encryption fails. */
    public static String encrypt(String key, String data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            return toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The text a code of encrypt(key, ...) holds; null when it is not such a code. */
    public static String decrypt(String key, String code) {
        if (key == null || code == null || code.isEmpty() || code.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] bytes = new byte[code.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The encrypted form of a setting's value, "value_code", where the code ties the value to the
     * setting's key, the customer id and the salt of the setting's encrypt type (task id, date, ip
     * or customer id).
     */
    public static String encryptUpKey(UpSettingEnum setting, String value, String customerId, String salt) {
        String code = new MD5Coder().getMD5ofStr(setting.getKey() + "#" + value + "#" + customerId + "#" + salt);
        return value + "_" + code;
    }

    /** MD5 of the file's content as lowercase hex; null when it can't be read. */
    public static String geneMd5(File file) {
        return weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder.fileMD5(file);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * MD5 digests as lowercase hex, of a text or of a file named by its path.
     */
    public static class MD5Coder extends weaver.monitor.rule.toolupgrade.upgradeflow.Util.MD5Coder {

        public static String getMD5(String filePath) {
            return fileMD5(new File(filePath));
        }
    }
}
