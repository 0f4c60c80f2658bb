/*
 * Mutable bean for one upgrade check: the upgrade rule name, a check type, a file name and a
 * config option, all public Strings that are also reachable through getters and setters. The field
 * upgrade_rule_name has the same name in UpgradeEditDetail.
 */
package weaver.monitor.rule.toolupgrade.entity;

public class UpgradeCheckRule {
    public String upgrade_rule_name;
    public String check_type;
    public String check_fileName;
    public String check_config_Option;

    public String getUpgrade_rule_name() {
        return upgrade_rule_name;
    }

    public void setUpgrade_rule_name(String upgrade_rule_name) {
        this.upgrade_rule_name = upgrade_rule_name;
    }

    public String getCheck_type() {
        return check_type;
    }

    public void setCheck_type(String check_type) {
        this.check_type = check_type;
    }

    public String getCheck_fileName() {
        return check_fileName;
    }

    public void setCheck_fileName(String check_fileName) {
        this.check_fileName = check_fileName;
    }

    public String getCheck_config_Option() {
        return check_config_Option;
    }

    public void setCheck_config_Option(String check_config_Option) {
        this.check_config_Option = check_config_Option;
    }
}
