/*
 * Holds one session row of MySQL's process list as strings: id, user, client host, database,
 * seconds running, state and statement text.
 */
package weaver.monitor.rule.common.ui.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A statement running in MySQL (a PROCESSLIST row).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlRuntimeDTO {
    private String id;
    private String user;
    private String host;
    private String db;
    private String time;
    private String status;
    private String info;
}
