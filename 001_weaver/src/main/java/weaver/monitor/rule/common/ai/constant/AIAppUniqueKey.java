package weaver.monitor.rule.common.ai.constant;

import weaver.monitor.common.SystemSetting;

/**
 * The AI applications the platform talks to; each application's unique key is a system setting.
 */
public enum AIAppUniqueKey {
    /** Analysis of a warning and its solution. */
    SAAS_APPUNIQUEKEY_AKARNSOLUTION("ai.saas.appUniqueKey.akarnSolution"),
    /** Explanation of an operator's error. */
    SAAS_APPUNIQUEKEY_ERRUSER("ai.saas.appUniqueKey.errUser"),
    /** Analysis of the requests of an ip. */
    SAAS_APPUNIQUEKEY_IPREQUEST("ai.saas.appUniqueKey.ipRequest");

    private final String settingKey;

    AIAppUniqueKey(String settingKey) {
        this.settingKey = settingKey;
    }

    public String get() {
        return SystemSetting.getProperty(settingKey);
    }
}
