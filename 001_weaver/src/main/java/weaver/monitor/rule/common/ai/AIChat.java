package weaver.monitor.rule.common.ai;

public class AIChat {
}
