/*
 * Mutable bean for one edit step in an upgrade rule: the rule name, an edit type, source and
 * target files, a key and its new value, and a replace target with its replacement content. All
 * fields are public Strings with matching getters and setters. This class stores them without
 * checking how they relate, so no pairing between edit_type and the other fields is enforced here.
 */
package weaver.monitor.rule.toolupgrade.entity;

public class UpgradeEditDetail {
    public String upgrade_rule_name;
    public String edit_type;
    public String sourceFile;
    public String targetFile;
    /**
     * keyName and valueUpdate are one pair, and replaceTarget and replaceContent are another; each
     * is stored on its own, with no cross-check.
     */
    public String keyName;
    public String valueUpdate;
    public String replaceTarget;
    public String replaceContent;

    public String getUpgrade_rule_name() {
        return upgrade_rule_name;
    }

    public void setUpgrade_rule_name(String upgrade_rule_name) {
        this.upgrade_rule_name = upgrade_rule_name;
    }

    public String getEdit_type() {
        return edit_type;
    }

    public void setEdit_type(String edit_type) {
        this.edit_type = edit_type;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValueUpdate() {
        return valueUpdate;
    }

    public void setValueUpdate(String valueUpdate) {
        this.valueUpdate = valueUpdate;
    }

    public String getReplaceTarget() {
        return replaceTarget;
    }

    public void setReplaceTarget(String replaceTarget) {
        this.replaceTarget = replaceTarget;
    }

    public String getReplaceContent() {
        return replaceContent;
    }

    public void setReplaceContent(String replaceContent) {
        this.replaceContent = replaceContent;
    }
}
