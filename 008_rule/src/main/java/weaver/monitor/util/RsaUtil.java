package weaver.monitor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.model.BaseException;

/**
 * Decrypts what the login and settings pages encrypt with the platform's RSA public key. The
 * private key (PKCS#8, Base64 or PEM) is app/config/rsa_private.key; the pages' public key (X.509,
 * Base64) stands beside it as rsa_public.key. Both are made at the first start when there is none.
 */
public class RsaUtil {

    private static volatile PrivateKey privateKey;

    private RsaUtil() {
    }

    public static File getPrivateKeyFile() {
        return new File(RuntimeUtil.getWebAppRootPath(), "config" + File.separator + "rsa_private.key");
    }

    public static File getPublicKeyFile() {
        return new File(getPrivateKeyFile().getParentFile(), "rsa_public.key");
    }

    /** Makes and stores a 2048-bit key pair when the private key file is missing. */
    public static synchronized void initKeyPair() {
        File privateFile = getPrivateKeyFile();
        if (privateFile.exists()) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            privateFile.getParentFile().mkdirs();
            Files.write(getPublicKeyFile().toPath(), Base64.getEncoder().encode(pair.getPublic().getEncoded()));
            Files.write(privateFile.toPath(), Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("RSA key pair can not be made in " + privateFile.getParent(), e);
        }
    }

    private static PrivateKey privateKey() throws Exception {
        if (privateKey == null) {
            initKeyPair();
            String pem = new String(Files.readAllBytes(getPrivateKeyFile().toPath()), StandardCharsets.UTF_8)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        return privateKey;
    }

    /** The plain text of a Base64 RSA (PKCS#1 v1.5) cipher text; null stays null. */
    public static String doFinal(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey());
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            // longer texts come as several key-sized blocks
            int block = ((RSAKey) privateKey()).getModulus().bitLength() / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new BaseException("401", "加密数据无法解析，请刷新页面后重试");
        }
    }
}
