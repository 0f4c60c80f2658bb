package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("server_info_pending")
@Data
@NoArgsConstructor
public class ServerInfoPending {
    private Integer serverstatus;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverDir;

    private String machineInfo;
}
