/*
 * Holds one CPU sample: its time, overall and idle usage, and details of the busiest process.
 */
package weaver.monitor.rule.warning.serverLocalCollectRule.entity;

import lombok.Data;

@Data
public class EntityCpu
{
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
