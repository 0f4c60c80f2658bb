/*
 * Row of table fusion_server_db describing a server's datasource: url, driver, dbType, username,
 * password, ip, taskId and an Integer enableSplitDb. The builder and the all-args constructor
 * allow partial construction.
 */
package weaver.monitor.rule.common.entity.fusion;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("fusion_server_db")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FusionServerDb {
    /**
     * datasourceName and dsName are separate columns; nothing in this class keeps them in step.
     */
    private String datasourceName;

    private String url;

    private String serverName;

    private String ip;

    /**
     * MyBatis-Plus generates this id at insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String dsName;

    private String dbType;

    private String driver;

    private String username;

    private String password;

    private String taskId;

    private Integer enableSplitDb;
}
