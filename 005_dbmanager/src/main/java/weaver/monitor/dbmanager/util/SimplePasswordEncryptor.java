/*
 * Derives a six-digit numeric code from a string. It appends a fixed salt, hashes the result with
 * SHA-256, packs the first eight hash bytes into a long, and keeps the last six decimal digits of
 * its absolute value. The same input on the same platform gives the same code.
 */
package weaver.monitor.dbmanager.util;

import java.security.MessageDigest;

/**
 * 简单的自定义加密算法
 */
public class SimplePasswordEncryptor {

    private final static String DEFAULT_SALT = "weaver";

    public static String encryptToSixDigit(String s) {
        return encryptToSixDigit(s, DEFAULT_SALT);
    }

    /**
     * 将字符串加密为6位数字
     */
    private static String encryptToSixDigit(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String input = password + salt;
            // getBytes() without an argument uses the platform default charset.
            byte[] hash = digest.digest(input.getBytes());

            // 取前8个字节转换为long，然后取6位数字
            return bytesToSixDigit(hash);
        } catch (Exception e) {
            throw new RuntimeException("加密失败", e);
        }
    }

    private static String bytesToSixDigit(byte[] bytes) {
        // 将字节数组转换为一个长整数
        long value = 0;
        for (int i = 0; i < Math.min(8, bytes.length); i++) {
            // Big-endian packing: byte 0 ends up as the highest byte of the long, and masking with
            // 0xFF stops sign extension from filling the upper bits.
            value = (value << 8) | (bytes[i] & 0xFF);
        }

        // 取绝对值并取6位数字
        int sixDigit = (int) (Math.abs(value) % 1000000);

        // Zero-padded, so 4217 prints as "004217".
        return String.format("%06d", sixDigit);
    }

    // 测试
    public static void main(String[] args) {
        // Prints the code for one sample input.
        System.out.println(encryptToSixDigit("626452"));
    }
}
