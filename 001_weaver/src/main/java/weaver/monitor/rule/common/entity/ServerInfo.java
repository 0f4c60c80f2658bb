package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PermissionDTO;

@TableName("server_info")
@Data
@NoArgsConstructor
public class ServerInfo {
    private String serverName;

    private String installPath;

    @TableField(exist = false)
    private MachineInfo machineInfo;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverDir;

    private String ipPortServerName;

    private String enable;

    private String servertype;

    private Integer isScanned;

    private Integer serverstatus;

    private String startFailedReason;

    private String serverport;

    private Long startAvgRunTime;

    private Long startTime;

    private Boolean startRunTimeWarn;

    private Integer pid;

    @TableField(exist = false)
    private List<ConnectionDb> connectionDbs;

    private String xmx;

    private String rootdir;

    private Integer monitorstatus;

    private String jstackPeriod;

    private String jstackStatus;

    private String ipPortServer;

    private String javaPath;

    private Integer isInstalled;

    private String showName;

    private String startServerSh;

    private Integer isMasterNode;

    private String serverUrl;

    private Date delTime;

    private String dataId;

    private String midName;

    private String xms;

    private String dbPort;

    private String dbUrl;

    private String dbUser;

    private String moduleName;

    private String serverDesc;

    private Boolean colony;

    @TableField(exist = false)
    private List colonyServer;

    private String serverForUrl;

    private Integer attach;

    private String image;

    private String containerStatus;

    @TableField(exist = false)
    private List<Object> includeServers;

    private Integer hasLeveldbNodes;

    private String version;

    private String assemblageFlag;

    private String updateTime;

    @TableField(exist = false)
    private List<PermissionDTO> permissions;

    private Boolean masterNode;

    private String memPeriod;

    private String memStatus;

    private String threadPeriod;

    private String threadStatus;

    private String period;

    private Integer type;

    private String status;

    private String uuid;

    private String machineDeleted;

    private String timeView;

    private String scanGroupName;

    private String accessStatus;

    private String dbPass;

    private String showStartRunTime;
}
