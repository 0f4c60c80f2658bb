package weaver.monitor.rule.common.weixinEvnent.util;

public class SentMessage {
}
