/*
 * Serializable request carrying MachineInfoDTO entries with a model, task id and target page;
 * Lombok supplies accessors, constructors and a builder.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CheckModelReq implements Serializable {
    private List<MachineInfoDTO> machineInfos;
    private String model;
    private String taskId;
    private String targetPage;
}
