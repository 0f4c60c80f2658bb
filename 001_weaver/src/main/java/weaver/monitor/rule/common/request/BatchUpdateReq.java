/*
 * Serializable batch-update request carrying the target page and file, the IPs to act on, a
 * percent limit, status and permission data, with Lombok supplying accessors, a builder and
 * constructors.
 */
package weaver.monitor.rule.common.request;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BatchUpdateReq implements Serializable {

    private String targetPage;
    private String fileName;
    private List<String> ipList;
    private float percentMax;
    private Integer updateStatus;
    private String monitorMenuPerms;
    private String ipAddress;
}
