/*
 * Holds one memory sample: its time, memory and swap usage, and details of the largest process.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule.entity;

import lombok.Data;

@Data
public class EntityMemory
{
  private long time;

  private double memUsage;

  private double swapUsage;

  private String maxUsage;

  private String maxPid;

  private String maxProcessName;

  private String maxServer;

  private String maxProcessPath;

  private Integer isOA;
}
