/*
 * Lombok data holder for a backup rule: schedule time and cycle, target machine and IP, backup
 * path, server names and a deleted flag.
 */
package weaver.monitor.rule.common.systemBakup.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SystemBakupRule {

    public String id;
    public String bakupTime; // 备份时间
    public String machineId;
    public String bakupCycle; // 备份周期
    public String ip;
    public String bakupPath;
    public String serverNames;
    public Integer deleted;
}
