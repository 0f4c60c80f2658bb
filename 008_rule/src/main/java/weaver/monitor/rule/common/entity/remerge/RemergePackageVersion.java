/*
 * Row of table remerge_package_version, mapped by MyBatis-Plus from its field names. It ties a
 * task and package number to a server version, target server strings and two Integer flags.
 */
package weaver.monitor.rule.common.entity.remerge;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("remerge_package_version")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemergePackageVersion {
    private String afterServer;

    private Integer enable;

    private String afterIncludeServer;

    private String taskId;

    private String packageNumber;

    private String serverVersion;

    private Integer isMicro;
}
