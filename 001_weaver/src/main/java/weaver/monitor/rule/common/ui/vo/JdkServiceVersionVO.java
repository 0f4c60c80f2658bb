/*
 * Plain data holder for one server's identity, IP, install, Catalina and JDK paths, Java version
 * and an error text, with Lombok generating accessors, builder and constructors.
 */
package weaver.monitor.rule.common.ui.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JDK和服务版本信息
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class JdkServiceVersionVO {
    private String serverId;
    private String serverName;
    private String machineId;
    private String ip;
    private String installPath;
    private String catalinaPath;
    private String jdkPath;
    private String javaVersion;
    private String error;
}
