/*
 * Holds one CPU sample with Lombok accessors: overall and idle usage, plus pid, usage, name,
 * server and path of the top process.
 */
package weaver.monitor.robot.server.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class EntityCpu{
  private long time;
  private float cpuUsage;
  private float idleUsage;
  private String maxUsePid;
  private String maxUseCpuUsage;
  private String maxUseName;
  private String maxUseServer;
  private String maxUseProcessPath;
  private int isOA;

}
