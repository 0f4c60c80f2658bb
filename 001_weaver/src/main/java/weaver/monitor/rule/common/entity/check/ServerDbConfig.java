/*
 * Maps a row of server_db_config holding the database name, JDBC url, user, password, driver and
 * type used by a named server.
 */
package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_db_config")
@Data
@NoArgsConstructor
public class ServerDbConfig {
    private String serverName;

    private String dbName;

    private String url;

    private String password;

    private String userName;

    private String driver;

    private String dbType;
}
