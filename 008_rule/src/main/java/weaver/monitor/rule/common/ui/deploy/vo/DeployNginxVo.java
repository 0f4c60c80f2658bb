package weaver.monitor.rule.common.ui.deploy.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The nginx host: ssh address and login, the nginx port, balance mode and install path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeployNginxVo {
    private String ip;
    private String port;
    private String root;
    private String pass;
    private String nport;
    private String mode;
    private String path;
}
