/*
 * One node of the remerge view, with server and database names and child nodes of the same type
 * nested in childs. isChild is a Boolean, so unlike the MergeServerVO flag it can be null.
 */
package weaver.monitor.rule.common.entity.remerge;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UIVO {
    private String dbHost;

    private List<UIVO> childs;

    private String id;

    private String dbName;

    private String serverName;

    private String chineseName;

    private Boolean isChild;

    private String microDbName;

    private Integer type;

    private String taskId;
}
