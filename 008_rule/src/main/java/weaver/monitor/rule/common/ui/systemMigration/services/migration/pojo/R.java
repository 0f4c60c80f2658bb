package weaver.monitor.rule.common.ui.systemMigration.services.migration.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of a quick migration operation: whether it succeeded, a message and its data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class R {
    private boolean success;
    private String msg;
    private Object data;

    public static R ok(Object data) {
        return new R(true, "success", data);
    }

    public static R fail(String msg) {
        return new R(false, msg, null);
    }
}
