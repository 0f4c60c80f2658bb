/*
 * Maps a row of server_install_info giving a server's project, package and main database.
 */
package weaver.monitor.rule.common.entity.install;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_install_info")
@Data
@NoArgsConstructor
public class ServerInstallInfo {
    private String serverName;

    private String projectName;

    private String packageName;

    private String mainDb;
}
