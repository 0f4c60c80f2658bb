/*
 * Holds one collected configuration value: machine address, server, file, item name and value,
 * with Lombok-made accessors, builder and constructors.
 */
package weaver.monitor.rule.common.serviceInspection.inspection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StaticConfig {

    /**
     * Field order fixes the all-args constructor's parameter order, which callers pass by
     * position.
     */
    private String ip;
    /**
     * 服务器名称
     */
    private String serverName;
    /**
     * 文件名(含路径)
     */
    private String fileName;
    /**
     * 配置项
     */
    private String itemName;

    /**
     * 配置值
     */
    private String itemValue;

}
