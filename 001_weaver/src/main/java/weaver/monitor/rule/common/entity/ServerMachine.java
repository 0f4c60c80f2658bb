/*
 * Maps a row of server_machine that places a named server, with its port, install path, type and
 * status, on the machine given by machineId, with deleted and enable flags and task and order ids.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_machine")
@Data
@NoArgsConstructor
public class ServerMachine {
    /**
     * MyBatis-Plus generates this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverName;

    private String machineId;

    private String serverPort;

    private String installPath;

    private Integer status;

    private String serverType;

    private Integer deleted;

    private Integer enable;

    private Integer areaId;

    private String chineseName;

    private String taskId;

    private String orderId;
}
