package weaver.monitor.rule.common.ui.deploy.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host to deploy to: ssh address and login, the app and monitor ports, the install path, and whether it is newly added.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeployHostVo {
    private String ip;
    private String port;
    private String eport;
    private String root;
    private String pass;
    private String path;
    private boolean isNew;
    private String mPort;

    public String getmPort() {
        return mPort;
    }

    public void setmPort(String mPort) {
        this.mPort = mPort;
    }
}
