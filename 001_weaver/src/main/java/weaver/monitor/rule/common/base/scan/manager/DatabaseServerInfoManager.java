/*
 * Lists the enabled database servers from DatabaseServerInfoMapper and works out which application
 * services use each one. For every service not named in noDbServers, it reads the service's
 * database settings through getServerDatabase, which asks UpDBUtils.getNacosDbConfig and caches
 * the result per service id in the "serverDatabase" time cache. A service is tied to a database
 * when its JDBC url contains "ip:port" of that database's machine and port.
 * initMachineConnectDbStatus then groups the tied services by machine for display.
 */
package weaver.monitor.rule.common.base.scan.manager;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.monitor.cache.MonitorCacheManager;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.database.DatabaseServerInfo;
import weaver.monitor.rule.common.mapper.DatabaseServerInfoMapper;
import weaver.monitor.rule.common.mysql.MysqlUtil;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.output.check.MachineConnectDbStatus;

/**
 * 数据库服务管理
 */
public class DatabaseServerInfoManager {
    protected static final Logger logger = Logger.getLogger(DatabaseServerInfoManager.class);
    /**
     * Registers the "serverDatabase" cache with a timeout value of 600000 (10 * 60 * 1000). This
     * must happen before getServerDatabase reads or writes that cache, and the constructor runs
     * once through the holder.
     */
    private DatabaseServerInfoManager() {
        MonitorCacheManager.getInstance().initTimeCache("serverDatabase",10 * 60 * 1000);
    }

    private static class DatabaseServerInfoManagerHolder {
        private static final DatabaseServerInfoManager HOLDER = new DatabaseServerInfoManager();
    }

    public static DatabaseServerInfoManager getInstance() {
        return DatabaseServerInfoManagerHolder.HOLDER;
    }

    /**
     * Names of services that are never matched to a database; both listing methods filter them out
     * before reading any database settings.
     */
    private static final List<String> noDbServers = new ArrayList<>() {{
        add("ecode-ide");
        add("weaver-serverless");
        add("weaver-im");
        add("weaver-im-leveldb");
        add("weaver-gateway");
        add("weaver-open-gateway");
        add("weaver-intunifyauth-backserver");
    }};
    private final DatabaseServerInfoMapper databaseServerInfoMapper;

    {
        // Instance initializer: it runs before the constructor body, so the mapper is taken from
        // the Spring context when the singleton is built.
        databaseServerInfoMapper = SpringContextUtil.getBean(DatabaseServerInfoMapper.class);
    }

    /**
     * True when at least one row has enable = 1.
     */
    public boolean showDBList() {
        // 查询数据库服务器信息
        var databaseServerInfos = databaseServerInfoMapper.selectList(new LambdaQueryWrapper<DatabaseServerInfo>()
                .eq(DatabaseServerInfo::getEnable, 1));

        return databaseServerInfos.size() > 0;
    }

    public List<DatabaseServerInfo> allDatabaseServerInfos() {
        // 查询数据库服务器信息
        var databaseServerInfos = databaseServerInfoMapper.selectList(new LambdaQueryWrapper<DatabaseServerInfo>()
                .eq(DatabaseServerInfo::getEnable, 1));
        // 查询所有服务
        var allServers = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList().stream()
                .filter(serverInfo -> !noDbServers.contains(serverInfo.getServerName())).collect(Collectors.toList());
        // 查询每个服务连接的是那个库
        for (var serverInfo : allServers) {
            // Comes from the cache or from Nacos; the map is empty when no settings could be read,
            // so url is then null and the service is skipped.
            var dbConfig = getServerDatabase(serverInfo.getId());
            var url = dbConfig.get("url");
            if (url == null) continue;
            for (var databaseServerInfo : databaseServerInfos) {
                // Substring match on the url: for example, a database machine with ip X and port
                // 3306 matches any url containing "X:3306". The break ties each service to the
                // first matching database only.
                if (url.contains(databaseServerInfo.getMachineInfo().getIp() + ":" + databaseServerInfo.getServerport())) {
                    // 给当前的数据库 添加这个服务
                    databaseServerInfo.addConnectServer(serverInfo);
                    String dbName = MysqlUtil.extractDatabaseName(url);
                    databaseServerInfo.addDbServerNames(dbName, serverInfo.getServerName() + "(" + serverInfo.getIpPortServer() + ")");
                    break;
                }
            }
        }

        // The status values are fixed here for every row, not read from a live check:
        // monitorstatus 1, serverstatus -1.
        for (var databaseServerInfo : databaseServerInfos) {
             databaseServerInfo.setMonitorstatus(1);
             databaseServerInfo.setServerstatus(-1);
             databaseServerInfo.setMachineConnectDbStatuses(initMachineConnectDbStatus(databaseServerInfo));
        }

        return databaseServerInfos;
    }

    /**
     * Same matching as allDatabaseServerInfos, but for one record and without break. The id must
     * exist, since a null result fails on getMachineInfo().
     */
    public DatabaseServerInfo getDatabaseServerInfoById(String id) {
        var rs = databaseServerInfoMapper.selectById(id);
        // 查询所有服务
        var allServers = ServerInfoManager.getInstance(ActionType.OTHER).getE10ServerInfoList().stream()
                .filter(serverInfo -> !noDbServers.contains(serverInfo.getServerName())).collect(Collectors.toList());
        for (var serverInfo : allServers) {
            var dbConfig = getServerDatabase(serverInfo.getId());
            var url = dbConfig.get("url");
            if (url == null) continue;
            if (url.contains(rs.getMachineInfo().getIp() + ":" + rs.getServerport())) {
                    // 给当前的数据库 添加这个服务
                rs.addConnectServer(serverInfo);
                String dbName = MysqlUtil.extractDatabaseName(url);
                rs.addDbServerNames(dbName, serverInfo.getServerName() + "(" + serverInfo.getIpPortServer() + ")");
            }
        }
        rs.setMachineConnectDbStatuses(initMachineConnectDbStatus(rs));
        return rs;

    }

    /**
     * Groups services by machine id. The servers string is split back into a set on each pass, so
     * duplicate names collapse, and it is rejoined with commas in HashSet order. The database's
     * own machine, matched by IP, is always added, with an empty servers string, when no connected
     * service runs there.
     */
    private List<MachineConnectDbStatus> initMachineConnectDbStatus(DatabaseServerInfo databaseServerInfo) {

        Map<String, MachineConnectDbStatus> machineConnectDbStatusMap = new HashMap<>();
        for (var serverInfo : databaseServerInfo.getConnectServerInfos()) {
            var machineConnectDbStatus = machineConnectDbStatusMap.get(serverInfo.getMachineInfo().getId());
            if (machineConnectDbStatus == null) machineConnectDbStatus = MachineConnectDbStatus.builder().machineInfo(serverInfo.getMachineInfo()).build();
            var servers = machineConnectDbStatus.getServers();
            Set<String> serverNames;
            if (servers == null) {
                serverNames = new HashSet<>();
            }else{
                serverNames = new HashSet<>(Arrays.asList(servers.split(",")));
            }
            serverNames.add(serverInfo.getServerName());
            machineConnectDbStatus.setServers(String.join(",", serverNames));

            machineConnectDbStatusMap.put(serverInfo.getMachineInfo().getId(),machineConnectDbStatus);

        }

        List<MachineConnectDbStatus> rs = new ArrayList<>(machineConnectDbStatusMap.values());
        if (rs.stream().noneMatch(machineConnectDbStatus -> machineConnectDbStatus.getMachineInfo().getIp().equals(databaseServerInfo.getMachineInfo().getIp()))) {
            rs.add(MachineConnectDbStatus.builder().machineInfo(databaseServerInfo.getMachineInfo()).servers("").build());
        }

        return rs;
    }

    /**
     * Writes only serverstatus, on the row with the same id; other fields of the argument are
     * ignored.
     */
    public void updateServerStatus(DatabaseServerInfo databaseServerInfo){
        databaseServerInfoMapper.update(new DatabaseServerInfo(), new LambdaUpdateWrapper<DatabaseServerInfo>()
                // 服务状态
                .set(DatabaseServerInfo::getServerstatus, databaseServerInfo.getServerstatus())
                .eq(DatabaseServerInfo::getId, databaseServerInfo.getId()));
    }

    /**
     * An empty cached map counts as a miss, so a service without settings is looked up again on
     * every call. A failed lookup is logged and yields an empty map, which is cached and returned,
     * never null.
     */
    public Map<String, String> getServerDatabase(String serverId) {
        Map<String,String> rs = (Map<String, String>) MonitorCacheManager.getInstance().getCache("serverDatabase", serverId);
        if (rs != null && !rs.isEmpty()) return rs;
        try {
            rs = UpDBUtils.getNacosDbConfig(UpDBUtils.constMap("serverId",serverId));
        }catch (Exception e){
            logger.error("",e);
        }
        if (rs == null || rs.isEmpty()) rs = new HashMap<>();
        MonitorCacheManager.getInstance().putCache("serverDatabase", serverId, rs);
        return rs;
    }

}
