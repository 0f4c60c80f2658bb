package weaver.monitor.rule.common.ui.dto;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What filebeat collects on one host: its address, config path and the applications whose logs it ships.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElkInfoDto {
    private String ip;
    private String hostName;
    private String filebeatConfigPath;
    private Set<ApplicationInfo> applicationInfos;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ApplicationInfo {
        private String serviceName;
        private String servicePath;
    }
}
