package weaver.monitor.rule.common.ui.services.secondev.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.SystemSetting;
import weaver.monitor.util.AESCoder;

/**
 * Opens the encrypted admittance list that is uploaded for secondary development (AES, Base64
 * text). The key is the one the list was made with; it is set in the system setting
 * "secondev.admittance.key" and is not part of the program.
 */
public class SecAesUtil {

    public static final String KEY_SETTING = "secondev.admittance.key";

    /**
     * The plain text of content; throws when no key is set or content does not open with it.
     */
    public static String decryptString(String content) throws Exception {
        String key = SystemSetting.getProperty(KEY_SETTING);
        if (StringUtils.isBlank(key)) {
            throw new IllegalStateException("no " + KEY_SETTING + " set, the admittance list can not be read");
        }
        return AESCoder.decrypt(content.trim(), key);
    }
}
