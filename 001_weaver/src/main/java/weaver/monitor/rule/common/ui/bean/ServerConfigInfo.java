package weaver.monitor.rule.common.ui.bean;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change of one configuration item of a service (server_config_info_history): the Nacos data id
 * and group or the file, the key, the new and old value, the kind of change and when it was made.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerConfigInfo {
    private String dataId;
    private String group;
    private String key;
    private String value;
    private String oldValue;
    private Integer type;
    private String operation;
    private String filePath;
    private Date lastModifyTime;
}
