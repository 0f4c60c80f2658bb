/*
 * Progress of one file in a backup task, holding status, process and the start and end times as
 * text; Lombok builds the accessors.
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
public class SystemBakupProcess {
    private String fileName;
    private String taskId;
    private String status;
    private String process;
    private String endTime;
    private String id;
    private String startTime;
}
