package weaver.monitor.rule.common.util;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A service's war found in the E10 install: the service, the war's file name and its path.
 */
@Data
@AllArgsConstructor
public class WarInfo {
    private String serverName;
    private String fileName;
    private String path;
}
