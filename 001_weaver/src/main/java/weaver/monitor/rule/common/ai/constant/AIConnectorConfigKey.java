package weaver.monitor.rule.common.ai.constant;

import weaver.monitor.common.SystemSetting;

/**
 * Connection settings of the AI service (system settings), read each time they are used.
 */
public enum AIConnectorConfigKey {
    /** Base address of the AI service. */
    SAAS_HOST("ai.saas.host", ""),
    /** Tenant the platform signs in for. */
    SAAS_CORPID("ai.saas.corpId", ""),
    SAAS_APP_KEY("ai.saas.appKey", ""),
    SAAS_APP_SECRET("ai.saas.appSecret", ""),
    /** Employee the conversations run as. */
    SAAS_EMPLOYEEID("ai.saas.employeeId", ""),
    /** Timeout of a synchronous chat, in milliseconds. */
    SAAS_HTTP_SYNC_TIMEOUT("ai.saas.http.sync.timeout", "60000");

    private final String settingKey;
    private final String defaultValue;

    AIConnectorConfigKey(String settingKey, String defaultValue) {
        this.settingKey = settingKey;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return SystemSetting.getProperty(settingKey, defaultValue);
    }
}
