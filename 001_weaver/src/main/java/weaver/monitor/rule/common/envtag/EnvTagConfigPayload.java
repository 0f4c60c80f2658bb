/*
 * Builder-built, mutable carrier for an environment-tag save request; any field may be null, and
 * EnvTagConfigService trims, upper-cases and validates them before writing.
 */
package weaver.monitor.rule.common.envtag;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 环境标签请求载体
 */
@Getter
@Setter
@Builder
public class EnvTagConfigPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean enabled;
    private String displayName;
    private String code;
    private String color;
    private String host;
    private String template;

}
