package weaver.monitor.rule.common.entity.warn;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class WarnWebHookConfig {
    private String webHookUrl;

    private String webHookContentTemplate;

    private Integer timeout;

    private Integer enable;

    private String msName;
}
