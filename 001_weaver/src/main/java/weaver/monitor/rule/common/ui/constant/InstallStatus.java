package weaver.monitor.rule.common.ui.constant;

public class InstallStatus {
}
