/*
 * Lombok-generated serializable bean that groups a list of CreateLogDTO items with an appIds
 * string and a targetPage string into one input object.
 */
package weaver.monitor.robot.e10.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CreateLogIptVO implements Serializable {
    private String appIds;
    private List<CreateLogDTO> logList;
    private String targetPage;
}
