package weaver.monitor.rule.common.envtag;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A preset environment tag offered to the user: its key, name, code and color.
 */
@Getter
@AllArgsConstructor
public class EnvTagTemplate {
    private final String key;
    private final String displayName;
    private final String code;
    private final String color;
}
