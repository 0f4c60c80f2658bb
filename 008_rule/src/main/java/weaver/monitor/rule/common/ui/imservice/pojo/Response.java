package weaver.monitor.rule.common.ui.imservice.pojo;

import java.util.Properties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of rewriting one config file: the properties changed, or the error.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response {
    private String fileName;
    private boolean linux;
    private Properties change;
    private boolean success;
    private String errorMsg;
}
