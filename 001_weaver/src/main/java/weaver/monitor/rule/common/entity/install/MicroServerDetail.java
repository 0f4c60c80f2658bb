/*
 * Maps a row of micro_server_detail linking a server, by serverId and serverName, to its group,
 * parent server name, main database, task and data ids.
 */
package weaver.monitor.rule.common.entity.install;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("micro_server_detail")
@Data
@NoArgsConstructor
public class MicroServerDetail {
    private String groupName;

    private String serverId;

    private String mainDb;

    private String serverName;

    private String taskId;

    private String dataId;

    private String serverNameParent;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Date updateTime;
}
