/*
 * Holds one version-check result as a Lombok bean with accessors, a builder and both constructors.
 */
package weaver.monitor.monitorX.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 平台版本检查结果：可升级到的最新版本与最低版本
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MonitorVersionDTO {
    private String latestVersion;
    private String minimumVersion;
    /** why the versions could not be read */
    private String error;
    /**
     * A Boolean wrapper, so it stays null until set.
     */
    private Boolean needUpgrade;
}
