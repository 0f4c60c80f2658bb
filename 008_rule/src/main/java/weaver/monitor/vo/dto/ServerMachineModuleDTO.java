/*
 * One installed server module record with Lombok accessors and a builder; every field, id
 * included, is a string.
 */
package weaver.monitor.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 安装的服务及其模块
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerMachineModuleDTO {
    private String id;
    private String serverName;
    private String module;
    private String version;
}
