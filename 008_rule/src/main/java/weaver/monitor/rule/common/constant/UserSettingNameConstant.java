/*
 * Lists user setting names, whose toString gives the enum constant name that is stored in
 * user_settings.
 */
package weaver.monitor.rule.common.constant;

/**
 * user_settings.setting_name 的取值（存的是枚举名）
 */
public enum UserSettingNameConstant {
    /**
     * 用户当前使用的首页看板模板，setting_value 为模板 id
     */
    DASHBOARD_ACTIVE_MODEL;

    @Override
    public String toString() {
        return name();
    }
}
