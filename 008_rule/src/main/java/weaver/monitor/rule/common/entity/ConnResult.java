/*
 * Holds a success flag, which is false until set, and an error message.
 */
package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ConnResult {
    private boolean success;

    private String errmsg;
}
