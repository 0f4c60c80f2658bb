/*
 * Backup switch status with its create and update times as text; a Lombok data class.
 */
package weaver.monitor.rule.common.systemBakup.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemBakupSwtich {
    private String status;
    private String createTime;
    private String updateTime;
}
