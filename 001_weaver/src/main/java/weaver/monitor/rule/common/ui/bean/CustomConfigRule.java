/*
 * Holds one custom configuration-change rule as seven strings: the key, the modify type, a
 * key-match rule, a modify range, a replace id, a reference value and a related config file. The
 * fields have no defaults, so each getter returns null until its setter has run. The class itself
 * checks no values and has no logic.
 */
package weaver.monitor.rule.common.ui.bean;

public class CustomConfigRule {
    private String configKey;
    private String customModifyType;
    private String keyMatchRule;
    private String modifyRange;
    private String replaceId;
    private String refVal;
    //关联配置文件
    private String relConfigFile;

    /**
     * Returns the key exactly as set; nothing here checks it against a ConfigOption name.
     */
    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getCustomModifyType() {
        return customModifyType;
    }

    public void setCustomModifyType(String customModifyType) {
        this.customModifyType = customModifyType;
    }

    public String getKeyMatchRule() {
        return keyMatchRule;
    }

    public void setKeyMatchRule(String keyMatchRule) {
        this.keyMatchRule = keyMatchRule;
    }

    public String getModifyRange() {
        return modifyRange;
    }

    public void setModifyRange(String modifyRange) {
        this.modifyRange = modifyRange;
    }

    public String getReplaceId() {
        return replaceId;
    }

    public void setReplaceId(String replaceId) {
        this.replaceId = replaceId;
    }

    public String getRefVal() {
        return refVal;
    }

    public void setRefVal(String refVal) {
        this.refVal = refVal;
    }

    /**
     * The related config file is held as a plain string, not as a ConfigFile object, so no
     * path-type or file-type codes travel with it.
     */
    public String getRelConfigFile() {
        return relConfigFile;
    }

    public void setRelConfigFile(String relConfigFile) {
        this.relConfigFile = relConfigFile;
    }
}
