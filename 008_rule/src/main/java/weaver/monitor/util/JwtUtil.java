package weaver.monitor.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import cn.hutool.jwt.JWTUtil;

import weaver.monitor.common.SystemSetting;

/**
 * Login tokens: a JWT (HS256) carrying the user id and its issue time, signed with this
 * platform's secret (system setting jwt.secret, created on first use).
 */
public class JwtUtil {

    private static final String SECRET_KEY = "jwt.secret";

    private JwtUtil() {
    }

    private static synchronized byte[] secret() {
        String secret = SystemSetting.getProperty(SECRET_KEY);
        if (secret == null || secret.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = java.util.Base64.getEncoder().encodeToString(bytes);
            SystemSetting.setProperty(SECRET_KEY, secret);
        }
        return secret.getBytes(StandardCharsets.UTF_8);
    }

    public static String createJWT(String userId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("sub", userId);
        payload.put("iat", System.currentTimeMillis() / 1000);
        payload.put("jti", Util.getUUID());
        return JWTUtil.createToken(payload, secret());
    }

    /** True when the token was signed by this platform. */
    public static boolean verify(String token) {
        try {
            return token != null && JWTUtil.verify(token, secret());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
