package weaver.monitor.rule.common.base;

public class BaseConfig {
}
