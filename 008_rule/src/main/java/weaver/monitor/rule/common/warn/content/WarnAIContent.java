package weaver.monitor.rule.common.warn.content;

import weaver.monitor.common.SystemSetting;

/**
 * Switches of the AI analysis of warnings, from the system settings (off unless set to 1).
 */
public class WarnAIContent {

    /** AI analysis of warnings. */
    public static boolean isEnable() {
        return "1".equals(SystemSetting.getProperty("warn.ai.enable", "0"));
    }

    /** AI reports are taken into the log download. */
    public static boolean isEnableForDownlog() {
        return "1".equals(SystemSetting.getProperty("warn.ai.downlog.enable", "0"));
    }

    /** The day's AI report is generated when the logs are downloaded. */
    public static boolean isEnableForDownlogGen() {
        return "1".equals(SystemSetting.getProperty("warn.ai.downlog.gen.enable", "0"));
    }
}
