package weaver.monitor.common;

/**
 * Agent status as stored in monitoragent.monitorstatus: 1 is connected, 0 lost.
 */
public enum MonitorStatusEnum {
    OUT_CONTACT(0),
    NORML(1),
    NOT_START(2),
    ERROR(3);

    private final Integer type;

    MonitorStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
