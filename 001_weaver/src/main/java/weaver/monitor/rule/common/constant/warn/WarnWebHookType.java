package weaver.monitor.rule.common.constant.warn;

/**
 * The messengers a warning webhook posts to (webhook.msName.N in the webhook settings).
 */
public enum WarnWebHookType {
    DINGTALK,
    WEWORK,
    FEISHU
}
