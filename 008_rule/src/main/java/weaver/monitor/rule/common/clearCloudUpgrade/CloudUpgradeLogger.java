package weaver.monitor.rule.common.clearCloudUpgrade;

/**
 * The cloud upgrade log under the name the rule services use; it writes through
 * weaver.monitor.cloudupgrade.util.CloudUpgradeLogger (same file, same line format).
 */
public class CloudUpgradeLogger extends weaver.monitor.cloudupgrade.util.CloudUpgradeLogger {
}
