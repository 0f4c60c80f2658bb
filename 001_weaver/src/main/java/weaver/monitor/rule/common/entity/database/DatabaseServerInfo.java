/*
 * Maps a row of database_server_info: a database on a machine with its port, type, deploy type and
 * status. Several non-column fields are filled by callers: the machine, the servers that connect
 * to it, the connection status seen from each machine, and, per database name, the servers that
 * use it. The two add methods create their collections on first use, so callers need not
 * initialize them.
 */
package weaver.monitor.rule.common.entity.database;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.constant.DBDeployType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.output.check.MachineConnectDbStatus;

@TableName("database_server_info")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseServerInfo {
    private String machineId;

    private String serverport;

    private String serverDir;

    private String dbType;

    private DBDeployType deployType;

    private String serverName;

    private String showName;

    private Boolean sameWithMonitorDb;

    private Integer enable;

    /**
     * Not a column; null on a freshly loaded row until a caller sets it.
     */
    @TableField(exist = false)
    private MachineInfo machineInfo;

    /**
     * Not a column; starts null and is created by addConnectServer on first use.
     */
    @TableField(exist = false)
    private List<ServerInfo> connectServerInfos;

    private Integer serverstatus;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer monitorstatus;

    /**
     * Not a column; holds the connection status of this database as seen from each machine.
     */
    @TableField(exist = false)
    private List<MachineConnectDbStatus> machineConnectDbStatuses;

    /**
     * Not a column; database name to server names, built through addDbServerNames.
     */
    @TableField(exist = false)
    private Map<String, List<String>> dbServerNames;

    public void addConnectServer(ServerInfo serverInfo) {
        // Created lazily, so a row loaded from the table can take servers without setup;
        // duplicates are kept.
        if (connectServerInfos == null) {
            connectServerInfos = new ArrayList<>();
        }
        connectServerInfos.add(serverInfo);
    }

    /** the servers (name(ip:port)) that use the database dbName */
    public void addDbServerNames(String dbName, String serverName) {
        // Example: ("db1","a") then ("db1","b") then ("db2","c") gives {db1=[a, b], db2=[c]}; a
        // repeated name is stored twice.
        if (dbServerNames == null) {
            dbServerNames = new HashMap<>();
        }
        dbServerNames.computeIfAbsent(dbName, k -> new ArrayList<>()).add(serverName);
    }
}
