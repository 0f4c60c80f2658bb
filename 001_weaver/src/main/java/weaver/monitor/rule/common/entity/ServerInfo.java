/*
 * Maps one row of the server_info table, plus several non-column fields (@TableField(exist =
 * false)) that callers fill for display or for linking a server to its machine, database
 * connections, cluster members and dependencies. The key helpers getIpPortServerName and
 * getIpPortServer need machineInfo to be set first and return null until it is. The hand-written
 * part of the Lombok builder adds machineInfo by id, comma-joined appends for configuration paths
 * and process ids, and getters that let code read values before build().
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.PermissionDTO;
import weaver.monitor.robot.core.entity.CheckAccessResult;

@TableName("server_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfo {
    private String serverName;

    private String installPath;

    /**
     * Not a column, so a row loaded from server_info arrives with this null; the ip-based helpers
     * below stay null until a caller sets it.
     */
    @TableField(exist = false)
    private MachineInfo machineInfo;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when it is still null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String serverDir;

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

    /**
     * Not a column; filled by callers, so it is null on a freshly loaded row.
     */
    @TableField(exist = false)
    private List<ConnectionDb> connectionDbs;

    private String xmx;

    private String rootdir;

    private Integer monitorstatus;

    private String jstackPeriod;

    private String jstackStatus;

    private String javaPath;

    private Integer isInstalled;

    private String showName;

    private String startServerSh;

    /**
     * Stored as an Integer; isMasterNode() treats only the value 1 as true.
     */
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

    /**
     * Not a column; holds the member servers when this entry is a cluster.
     */
    @TableField(exist = false)
    private List<ServerInfo> colonyServer;

    private String serverForUrl;

    private Integer attach;

    private String image;

    private String containerStatus;

    @TableField(exist = false)
    private List<IncludeServer> includeServers;
    /** list display only: why the status check failed */
    @TableField(exist = false)
    private String checkMessage;
    /** list display only: master/slave place of a leveldb node */
    @TableField(exist = false)
    private String leveldbOrder;

    private Integer hasLeveldbNodes;

    private String version;

    private String assemblageFlag;

    private String updateTime;

    /**
     * Not a column; filled by callers with the permissions that apply to this server.
     */
    @TableField(exist = false)
    private List<PermissionDTO> permissions;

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

    /** the robot's last access check of the service */
    @TableField(exist = false)
    private CheckAccessResult accessStatus;

    private String dbPass;

    private String showStartRunTime;

    private String dev;

    private String serverConfs;

    private String startServerShDir;

    private String wPid;

    private String stopServerSh;

    private String stopServerShDir;

    private Integer installStatus;

    /**
     * Not a column; filled by callers with the servers this one depends on.
     */
    @TableField(exist = false)
    private List<ServerInfo> depServerInfos;

    /** per machine id: 0 once the machine's agent stopped answering over http */
    public static final Map<String, Object> httpLoseCache = new ConcurrentHashMap<>();

    /** ip-port-serverName, the key of a server; null while the machine is unknown */
    public String getIpPortServerName() {
        return machineInfo == null ? null : machineInfo.getIp() + "-" + serverport + "-" + serverName;
    }

    /** ip:port of the server; null while the machine is unknown */
    public String getIpPortServer() {
        return machineInfo == null ? null : machineInfo.getIp() + ":" + serverport;
    }

    /** a server of the platform's own master node (isMasterNode 1) */
    public boolean isMasterNode() {
        // Calling equals on the constant keeps a null isMasterNode from being unboxed, so null and
        // any value but 1 give false.
        return Integer.valueOf(1).equals(isMasterNode);
    }

    /**
     * Leaves every other field null, for callers that need only an id-bearing instance, such as a
     * key for an update or delete.
     */
    public ServerInfo(String id) {
        this.id = id;
    }

    /**
     * Declaring the builder class by hand lets Lombok add its generated field setters and build()
     * to it, while the methods written here replace or sit beside the generated ones.
     */
    public static class ServerInfoBuilder {
        public ServerInfoBuilder() {
        }

        /**
         * Written by hand, so Lombok does not generate its own machineInfo(MachineInfo); the
         * String overload below can sit beside it.
         */
        public ServerInfoBuilder machineInfo(MachineInfo machineInfo) {
            this.machineInfo = machineInfo;
            return this;
        }

        /** a machine known only by its id */
        public ServerInfoBuilder machineInfo(String machineId) {
            // Only the id is set, so helpers that read the ip from machineInfo get whatever
            // MachineInfo holds by default until the full machine is loaded.
            MachineInfo machineInfo = new MachineInfo();
            machineInfo.setId(machineId);
            this.machineInfo = machineInfo;
            return this;
        }

        /** sets the id */
        public ServerInfoBuilder ID(String id) {
            // Upper-case name, so it sits beside Lombok's own id(String) setter; both set the same
            // field.
            this.id = id;
            return this;
        }

        /** appends a configuration file path; several are joined with commas */
        public ServerInfoBuilder serverConf(String serverConf) {
            // A null or blank current value is replaced, not appended to, so no leading comma
            // appears; example: "a.conf" then "b.conf" gives "a.conf,b.conf". Lombok's
            // serverConfs(String) instead overwrites the whole list.
            if (this.serverConfs == null || "".equals(this.serverConfs.trim())) {
                this.serverConfs = serverConf;
            } else {
                this.serverConfs = this.serverConfs + "," + serverConf;
            }
            return this;
        }

        /** appends a process id; several are joined with commas */
        public ServerInfoBuilder wPid(Integer pid) {
            // Same rule as serverConf: the first pid replaces a null or blank value, later ones
            // are appended; example: 12 then 34 gives "12,34". Lombok's wPid(String) instead sets
            // the text as a whole.
            if (this.wPid == null || "".equals(this.wPid.trim())) {
                this.wPid = String.valueOf(pid);
            } else {
                this.wPid = this.wPid + "," + pid;
            }
            return this;
        }

        /**
         * These getters read the builder's own copies of the fields, so code can inspect values
         * already set before build() is called.
         */
        public String getRootdir() {
            return rootdir;
        }

        public String getDev() {
            return dev;
        }

        public String getServerName() {
            return serverName;
        }

        public String getServerDir() {
            return serverDir;
        }

        public Integer getPid() {
            return pid;
        }

        public List<ConnectionDb> getConnectionDbs() {
            return connectionDbs;
        }
    }
}
