/*
 * Gates an action behind a challenge code. verify() shows a random six-digit key, and the user
 * must type the code that SimplePasswordEncryptor.encryptToSixDigit derives from that key, which
 * they get from the operations platform staff.
 */
package weaver.monitor.dbmanager.core;

import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.dbmanager.util.AnsiUtil;
import weaver.monitor.dbmanager.util.InputUtil;
import weaver.monitor.dbmanager.util.SimplePasswordEncryptor;
import weaver.monitor.dbmanager.util.log.ConsoleOutput;

/**
 * 安全相关的操作
 */
public class Security {
    private static final String CHAR_POOL = "0123456789"; // 仅数字

    /**
     * 校验验证码，输入错误时提示重新输入，直到输入正确后返回true
     */
    public static boolean verify() {
        String key = getKey();
        ConsoleOutput.println(AnsiUtil.borderedTitle( "复制此key给运维平台技术人员获取验证码:" + key,27));
        String input = InputUtil.getStringInput("请输入验证码：");
        // Loops with no attempt limit until the input matches, ignoring case. The expected code is
        // recomputed on each pass from the same key, so it never changes during one call.
        while (!StringUtils.equalsIgnoreCase(input, SimplePasswordEncryptor.encryptToSixDigit(key))) {
            ConsoleOutput.println(AnsiUtil.error("验证码错误，请重新输入"));
            input = InputUtil.getStringInput("请输入验证码：");
        }
        ConsoleOutput.println(AnsiUtil.success("验证码正确"));
        return true;
    }

    /**
     * 获取6位长度的key
     */
    private static String getKey() {
        // Each of the six positions draws one digit, so keys range from 000000 to 999999 and keep
        // leading zeros, e.g. "048213".
        Random random = new Random();
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            int index = random.nextInt(CHAR_POOL.length());
            sb.append(CHAR_POOL.charAt(index));
        }
        return sb.toString();
    }
}
