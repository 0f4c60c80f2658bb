/*
 * Holds one memory sample with Lombok accessors: overall and swap usage plus details of the
 * top-using process.
 */
package weaver.monitor.robot.server.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class EntityMemory {
    private long time;
    private double memUsage; //使用率
    private double swapUsage;
    private String maxUsage;
    private String maxPid;
    private String maxProcessName;
    private String maxServer;
    private String maxProcessPath;
    private Integer isOA;

    @Override
    public String toString() {
        // Prints only time and the two usage figures; equals and hashCode still cover every field.
        return "EntityMemory{" +
                "time=" + time +
                ", memUsage=" + memUsage +
                ", swapUsage=" + swapUsage +
                '}';
    }
}
