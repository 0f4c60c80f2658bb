package weaver.monitor.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time passwords (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits) for the
 * authenticator apps of the second login factor.
 */
public class TotpUtils {

    private static final int TIME_STEP_SECONDS = 30;
    private static final int DIGITS = 6;
    /** Steps accepted before and after now, for clock drift. */
    private static final int WINDOW = 1;

    private TotpUtils() {
    }

    /** A new random 160-bit secret, Base32 encoded as the apps expect. */
    public static String generateSecretKey() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        return new Base32().encodeToString(bytes).replace("=", "");
    }

    /** True when the code is the current one (or one step around it) for the secret. */
    public static boolean verify(String secretKey, String code) {
        if (secretKey == null || secretKey.isEmpty() || code == null || !code.trim().matches("\\d{" + DIGITS + "}")) {
            return false;
        }
        byte[] key = new Base32().decode(secretKey.trim().toUpperCase());
        long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
        for (int i = -WINDOW; i <= WINDOW; i++) {
            if (generateCode(key, step + i).equals(code.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String generateCode(byte[] key, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%0" + DIGITS + "d", binary % (int) Math.pow(10, DIGITS));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
