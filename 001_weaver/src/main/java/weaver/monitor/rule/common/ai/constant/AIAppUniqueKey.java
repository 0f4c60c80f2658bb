package weaver.monitor.rule.common.ai.constant;

public class AIAppUniqueKey {
}
