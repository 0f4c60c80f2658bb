package weaver.monitor.rule.common.warn;

/**
 * Levels of a warning; levelMark is the value stored in warning_message.level and
 * event_info.event_level.
 */
public enum WarnLevel {
    HIGH(3),
    MID(2),
    LOW(1);

    private final Integer levelMark;

    WarnLevel(Integer levelMark) {
        this.levelMark = levelMark;
    }

    public Integer getLevelMark() {
        return levelMark;
    }
}
