package weaver.monitor.common;

/**
 * Netty link state of an agent, read from monitoragent.monitorstatus (1 = connected).
 */
public enum NettyStatusEnum {
    BREAK(0),
    NORML(1);

    private final Integer type;

    NettyStatusEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
