/*
 * Record of one detected event: its name, type, group, description, file path, signature, result,
 * the cluster, version, ip and server names, and the time it was taken. Lombok generates the
 * accessors, the builder and both constructors.
 */
package weaver.monitor.rule.common.db;

import weaver.monitor.rule.common.warn.WarnLevel;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder and the all-args constructor cover only the instance fields, so the static level
 * constants are not builder parameters. Primitive fields the builder does not set are left at 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventInfo {
    /** event_level values: high, middle and low risk. */
    public static final Integer HIGH_LEVEL = WarnLevel.HIGH.getLevelMark();
    public static final Integer MID_LEVEL = WarnLevel.MID.getLevelMark();
    public static final Integer LOW_LEVEL = WarnLevel.LOW.getLevelMark();

    private String eventDesc;
    private long id;
    private Date infoTime;
    private String clusterId;
    private String version;
    private String eventName;
    private int eventType;
    private int problemGroup;
    private String eventClientDesc;
    private String eventFilePath;
    private String signature;
    private int result;
    private String ip;
    private String servername;
    private String serverNammes;
}
