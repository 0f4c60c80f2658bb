/*
 * Row of table server_info_check_info that records one check, with its checkType,
 * processingStatus, msg and modifyTime. It refers through two id columns to a pending server and
 * an install server machine.
 */
package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.rule.common.entity.ServerMachine;

@TableName("server_info_check_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfoCheckInfo {
    private String installServerMachineId;

    private String serverInfoPendingId;

    private Integer checkType;

    /**
     * Not a column: it is null after a plain select until code sets it.
     */
    @TableField(exist = false)
    private ServerInfoPending serverInfoPending;

    private Integer processingStatus;

    private Date modifyTime;

    /**
     * MyBatis-Plus generates this id at insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String msg;

    /**
     * Not a column: like serverInfoPending, it stays null until code sets it.
     */
    @TableField(exist = false)
    private ServerMachine serverMachine;
}
