package weaver.monitor.rule.common.util;

/**
 * AES of the platform (weaver.monitor.util.AESCoder) under the name some callers use.
 */
public class AESCoder {

    public static String encrypt(String content, String key) throws Exception {
        return weaver.monitor.util.AESCoder.encrypt(content, key);
    }
}
