/*
 * Immutable outcome of saveConfig: the config read before writing, the normalized config written,
 * and the file's modification time, which is the current time if the file was missing.
 */
package weaver.monitor.rule.common.envtag;

import java.io.Serializable;

import lombok.Getter;

/**
 * 保存操作的结果
 */
@Getter
public class EnvTagSaveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EnvTagConfig before;

    private final EnvTagConfig after;

    private final long lastModified;

    public EnvTagSaveResult(final EnvTagConfig before, final EnvTagConfig after, final long lastModified) {
        this.before = before;
        this.after = after;
        this.lastModified = lastModified;
    }
}
