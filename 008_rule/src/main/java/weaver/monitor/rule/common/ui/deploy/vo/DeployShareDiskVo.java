package weaver.monitor.rule.common.ui.deploy.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The shared disk host: ssh address and login and the shared path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeployShareDiskVo {
    private String ip;
    private String port;
    private String root;
    private String pass;
    private String path;
}
