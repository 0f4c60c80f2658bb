package weaver.monitor.rule.toolupgrade.upgradeflow.Util;

import lombok.Data;

/**
 * A progress message pushed to the upgrade and migration pages: {"content": "..."}.
 */
@Data
public class WebSocketBody {
    private String content;
}
