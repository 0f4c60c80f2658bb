package weaver.monitor.rule.common.envtag;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The environment tag shown in the pages: whether it is on, its name, code, color, the host it
 * belongs to, the template it came from, and when its file was last written.
 */
@Getter
@Setter
public class EnvTagConfig {
    private boolean enabled;
    private String displayName;
    private String code;
    private String color;
    private String host;
    private String template;
    private long lastModified;

    public EnvTagConfig copy() {
        EnvTagConfig copy = new EnvTagConfig();
        copy.enabled = enabled;
        copy.displayName = displayName;
        copy.code = code;
        copy.color = color;
        copy.host = host;
        copy.template = template;
        copy.lastModified = lastModified;
        return copy;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        map.put("displayName", displayName);
        map.put("code", code);
        map.put("color", color);
        map.put("host", host);
        map.put("template", template);
        map.put("lastModified", lastModified);
        return map;
    }
}
