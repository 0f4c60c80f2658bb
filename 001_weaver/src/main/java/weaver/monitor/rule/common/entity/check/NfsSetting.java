package weaver.monitor.rule.common.entity.check;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@TableName("nfs_setting")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NfsSetting {
    private String localPath;

    private String localMachineId;

    private String enable;

    private Integer status;

    private Integer autoMountStatus;

    private String lineContent;

    private String nfsIp;

    private String nfsPath;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
}
