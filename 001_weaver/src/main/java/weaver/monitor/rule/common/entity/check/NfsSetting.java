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

    private Integer enable;

    private Integer status;

    private Integer autoMountStatus;

    private String lineContent;

    private String nfsIp;

    private String nfsPath;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /** status: the nfs path is not mounted */
    public static final Integer STATUS_NO_MOUNT = 1;
    /** status: df did not answer in time on the mounted path */
    public static final Integer STATUS_NO_NORMAL = 2;
    /** autoMountStatus: /etc/fstab mounts the path at boot */
    public static final Integer AUTO_MOUNT_STATUS_YES = 0;
    /** autoMountStatus: no single /etc/fstab line mounts the path */
    public static final Integer AUTO_MOUNT_STATUS_NO = 1;
}
