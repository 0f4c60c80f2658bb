package weaver.monitor.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import weaver.monitor.common.SystemSetting;

/**
 * AES of the agent protocol (AES/ECB/PKCS5Padding, Base64 text, the 16-character salt as key), as
 * the agents' AESCoder does. The salt of this platform is kept in the system settings
 * (security.salt) and handed to agents when they join; texts the agents and the managed
 * application send back encrypted are decrypted with it.
 */
public class AESCoder {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SALT_KEY = "security.salt";
    private static final String SALT_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static volatile String salt;

    private AESCoder() {
    }

    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return new String(cipher.doFinal(Base64.getDecoder().decode(content.trim())), StandardCharsets.UTF_8);
    }

    /** Decrypts with this platform's salt (created first when there is none). */
    public static String decrypt(String content) throws Exception {
        if (getSalt() == null) {
            initEncryptionKey();
        }
        return decrypt(content, getSalt());
    }

    /** The platform's salt, or null before initEncryptionKey made one. */
    public static String getSalt() {
        if (salt == null) {
            String stored = SystemSetting.getProperty(SALT_KEY);
            if (stored != null && stored.length() == 16) {
                salt = stored;
            }
        }
        return salt;
    }

    /** Loads the stored salt, or creates and stores a new random one. */
    public static synchronized void initEncryptionKey() {
        if (getSalt() != null) {
            return;
        }
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        SystemSetting.setProperty(SALT_KEY, sb.toString());
        salt = sb.toString();
    }
}
