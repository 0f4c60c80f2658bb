/*
 * Four strings about a database: name, new name, user and password. Lombok generates accessors, a
 * builder and both constructors.
 */
package weaver.monitor.rule.common.ui.bean;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInstallDbInfo {
    private String dbName;
    private String newDbName;
    private String dbUser;
    private String dbPassword;
}
