package weaver.monitor.rule.common.ui.check.pojo;

public enum CheckResultEnum {
TRUE, FALSE, INFO;
}
