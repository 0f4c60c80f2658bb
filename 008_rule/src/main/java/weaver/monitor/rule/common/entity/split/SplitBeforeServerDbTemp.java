/*
 * Row of table split_before_server_db_temp that holds, per task and server, the JDBC driver, url,
 * username, password and datasource name of a database.
 */
package weaver.monitor.rule.common.entity.split;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("split_before_server_db_temp")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SplitBeforeServerDbTemp {
    /**
     * MyBatis-Plus fills a null id with a generated value on insert. There is no builder here,
     * only the no-args and all-args constructors.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverName;

    private String driver;

    private String url;

    private String username;

    private String password;

    private String datasourceName;

    private String taskId;
}
