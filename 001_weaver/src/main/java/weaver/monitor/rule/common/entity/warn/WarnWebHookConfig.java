/*
 * Maps a row of warn_web_hook_config: the target url, content template, timeout, enable flag and
 * webhook type.
 */
package weaver.monitor.rule.common.entity.warn;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import weaver.monitor.rule.common.constant.warn.WarnWebHookType;
import lombok.NoArgsConstructor;

@TableName("warn_web_hook_config")
@Data
@NoArgsConstructor
public class WarnWebHookConfig {
    private String webHookUrl;

    private String webHookContentTemplate;

    private Integer timeout;

    private Integer enable;

    private WarnWebHookType msName;
}
