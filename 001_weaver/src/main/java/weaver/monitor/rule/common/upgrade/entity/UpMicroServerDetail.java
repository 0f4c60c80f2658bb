/*
 * Plain all-string record of a service detail: ids, service and parent service names, group, main
 * database, data id, and create and update times. Lombok adds accessors, a builder and
 * constructors.
 */
package weaver.monitor.rule.common.upgrade.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpMicroServerDetail {
    private String mainDb;
    private String dataId;
    private String serverNameParent;
    private String id;
    private String serverId;
    private String serverName;
    private String groupName;
    private String createTime;
    private String updateTime;
}
