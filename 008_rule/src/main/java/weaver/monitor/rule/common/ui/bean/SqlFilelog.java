package weaver.monitor.rule.common.ui.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A SQL script file of an install task and its run status against one database (1 run, 2 failed, 4 skipped as a copy).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlFilelog {
    private String id;
    private String sqlFileName;
    private String sqlFilePath;
    private String dbName;
    private String dbId;
    private int status;
}
