/*
 * Outcome of a shell run: a success flag and its output text; isSuccess and getSuccess both read
 * the same field.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class XcShellResult {
    private boolean success;

    private String result;

    public boolean isSuccess() {
        return success;
    }

    public Boolean getSuccess() {
        return success;
    }
}
