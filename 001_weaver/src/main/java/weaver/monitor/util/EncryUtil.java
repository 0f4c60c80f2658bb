package weaver.monitor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;

/**
 * Encrypts a package zip into a .wes file and back, the way the agent's EncryUtil does
 * (AES/ECB/PKCS5Padding with a 128-bit key derived from the package key). The package key is a
 * setting of the platform (system setting package.encryptKey); without it nothing is encrypted or
 * decrypted.
 */
public class EncryUtil {

    private static final Logger logger = Logger.getLogger(EncryUtil.class);

    private static final String KEY_SETTING = "package.encryptKey";

    private static String packageKey() {
        String key = SystemSetting.getProperty(KEY_SETTING);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("未配置升级包密钥(" + KEY_SETTING + ")");
        }
        return key;
    }

    public static boolean encryptPackage(String sourceZipPath, String targetWesPath) {
        return transform(sourceZipPath, targetWesPath, Cipher.ENCRYPT_MODE);
    }

    public static boolean decryptPackage(String sourceWesPath, String targetZipPath) {
        return transform(sourceWesPath, targetZipPath, Cipher.DECRYPT_MODE);
    }

    private static boolean transform(String source, String target, int mode) {
        if (source == null || !new File(source).isFile()) {
            logger.error("package file not found: {}", source);
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(initSecretKey(packageKey()), "AES"));
            try (InputStream in = new BufferedInputStream(new FileInputStream(source));
                 InputStream out = new CipherInputStream(in, cipher)) {
                FileUtils.copyInputStreamToFile(out, new File(target));
            }
            return true;
        } catch (Exception e) {
            logger.error("{} {} failed", mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt", source, e);
            return false;
        }
    }

    /** A 128-bit AES key generated from the seed with SHA1PRNG. */
    public static byte[] initSecretKey(String seed) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed.getBytes());
        keyGenerator.init(128, random);
        return keyGenerator.generateKey().getEncoded();
    }
}
