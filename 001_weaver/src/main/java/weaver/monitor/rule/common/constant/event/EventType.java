package weaver.monitor.rule.common.constant.event;

/**
 * Kinds of server events; the code is what server_event.event_type stores.
 */
public enum EventType {
    /** A start or stop of the service, its info is a ServerStartStopEventInfo. */
    START_AND_STOP(1, "启停");

    private final int code;
    private final String text;

    EventType(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
