package weaver.monitor.rule.common.ai.constant;

/**
 * Paths of the AI service's chat interfaces, relative to its host.
 */
public enum AIConnectorConstants {
    /** Chat answered in the same request. */
    URL_CHAT_SYNC("/api/ai/chat/sync"),
    /** Chat started in the background; answers a stream code. */
    URL_CHAT_ASYNC("/api/ai/chat/async"),
    /** Result of a background chat; the stream code is appended. */
    URL_CHAT_ASYNC_RESULT("/api/ai/chat/async/result/");

    private final String value;

    AIConnectorConstants(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
