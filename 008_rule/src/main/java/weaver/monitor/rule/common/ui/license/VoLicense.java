package weaver.monitor.rule.common.ui.license;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A license submission: license id, the server ip, the code key and ip:port.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VoLicense {
    private String lid;
    private String ip;
    private String codeKey;
    private String ipAndPort;
}
