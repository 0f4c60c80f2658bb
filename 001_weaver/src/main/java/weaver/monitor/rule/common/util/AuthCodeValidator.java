/*
 * Validates an authorization code by decrypting it with AES-GCM. The plaintext must equal
 * "restore" after trimming. The key comes from the current environment code, the date code and a
 * fixed phrase, so a code made for one environment and date-code pair fails under another. The
 * decoded input must be a 12-byte IV followed by ciphertext that ends with a 16-byte tag. Bad
 * Base64, short input, a wrong key and a tag mismatch all come back as a failure result rather
 * than an exception. One lazily created instance is shared.
 */
package weaver.monitor.rule.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 授权码验证器
 */
public class AuthCodeValidator {

    // AES加密算法配置
    private static final String ALGORITHM = "AES";
    /**
     * With NoPadding, the ciphertext is as long as the plaintext plus the tag.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Given in bytes here and converted to the 128 bits GCMParameterSpec expects.
     */
    private static final int GCM_TAG_LENGTH = 16;

    // 固定的加密密钥要素
    private static final String SECRET_PHRASE = "SECRET_PHRASE_PLACEHOLDER";
    private static final String EXPECTED_CONTENT = "restore";

    // 单例实例
    private static volatile AuthCodeValidator instance;

    /**
     * 获取验证器实例（单例模式）
     * @return AuthCodeValidator实例
     */
    public static AuthCodeValidator getInstance() {
        // Double-checked locking; the volatile field makes sure other threads see a fully
        // constructed instance.
        if (instance == null) {
            synchronized (AuthCodeValidator.class) {
                if (instance == null) {
                    instance = new AuthCodeValidator();
                }
            }
        }
        return instance;
    }

    /**
     * 验证授权码
     * @param authCode 用户输入的授权码（Base64格式）
     * @return ValidationResult 验证结果
     */
    public ValidationResult validateAuthCode(String authCode) {
        try {
            // 1. 参数校验
            if (authCode == null || authCode.trim().isEmpty()) {
                return ValidationResult.failure("授权码不能为空");
            }

            // 2. 获取环境授权信息
            EnvironmentAuthInfoGenerator.EnvironmentAuthInfo currentAuthInfo = 
                EnvironmentAuthInfoGenerator.getInstance().generateAuthInfo();

            // 3. 解密授权码
            String decryptedContent = decryptAuthCode(authCode, 
                                                    currentAuthInfo.getEnvironmentCode(),
                                                    currentAuthInfo.getDateCode());
            
            // Null covers every decryption failure; the cause has already been logged in
            // decryptAuthCode.
            if (decryptedContent == null) {
                return ValidationResult.failure("授权码无效或解密失败");
            }

            // 4. 验证解密内容
            if (EXPECTED_CONTENT.equals(decryptedContent.trim())) {
                LoggerUtil.writeInfoLog("Auth code validation successful, content: {}", decryptedContent);
                return ValidationResult.success("授权验证成功");
            }

            // 5. 验证失败
            LoggerUtil.writeInfoLog("Auth code validation failed, unexpected content: {}", decryptedContent);
            return ValidationResult.failure("授权码内容无效");

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Auth code validation error");
            // Also catches failures from the environment generator, and puts the exception message
            // into the result.
            return ValidationResult.failure("验证过程出现错误: " + e.getMessage());
        }
    }

    /**
     * 使用AES-GCM解密授权码
     * @param authCode Base64编码的授权码
     * @param environmentCode 环境码
     * @param dateCode 日期码
     * @return 解密后的内容，失败返回null
     */
    private String decryptAuthCode(String authCode, String environmentCode, String dateCode) {
        try {
            // 1. Base64解码
            byte[] data = Base64.getDecoder().decode(authCode);
            
            // At least 28 bytes: the IV plus the tag with an empty plaintext. Invalid Base64
            // throws before this check and ends in the catch below.
            if (data.length < GCM_IV_LENGTH + GCM_TAG_LENGTH) {
                LoggerUtil.writeInfoLog("Auth code data length insufficient");
                return null;
            }

            // 2. 提取IV和密文
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] iv = new byte[GCM_IV_LENGTH];
            buffer.get(iv);
            
            // Everything after the IV, with the tag still at the end, which is the layout that
            // Cipher expects for GCM decryption.
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);

            // 3. 生成解密密钥
            String keyMaterial = environmentCode + "|" + dateCode + "|" + SECRET_PHRASE;
            SecretKeySpec secretKey = generateKey(keyMaterial);

            // 4. AES-GCM解密
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec);

            // doFinal checks the tag; a wrong key or altered data throws AEADBadTagException,
            // which makes this method return null.
            byte[] plaintext = cipher.doFinal(ciphertext);
            String result = new String(plaintext, StandardCharsets.UTF_8);
            
            LoggerUtil.writeInfoLog("Decryption successful, content: {}", result);
            return result;

        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Decryption failed for auth code");
            return null;
        }
    }

    /**
     * 根据密钥材料生成AES密钥
     */
    private SecretKeySpec generateKey(String keyMaterial) throws Exception {
        // 使用SHA-256生成固定长度的密钥
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, and the first 16 below form an AES-128 key.
        byte[] fullHash = digest.digest(keyMaterial.getBytes(StandardCharsets.UTF_8));
        
        // 取前16字节作为AES-128密钥
        byte[] keyBytes = new byte[16];
        System.arraycopy(fullHash, 0, keyBytes, 0, 16);
        
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }

    /**
     * 验证结果类
     */
    public static class ValidationResult {
        private final boolean success;
        private final String message;
        /**
         * Set when the result is created, not when validation started.
         */
        private final long timestamp;

        private ValidationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }

        public static ValidationResult success(String message) {
            return new ValidationResult(true, message);
        }

        public static ValidationResult failure(String message) {
            return new ValidationResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return String.format("ValidationResult{success=%s, message='%s', timestamp=%d}", 
                success, message, timestamp);
        }
    }
}
