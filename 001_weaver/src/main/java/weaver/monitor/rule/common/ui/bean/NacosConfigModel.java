package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Nacos configuration: its data id, group and content.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NacosConfigModel {
    private String dataId;
    private String group;
    private String content;
}
