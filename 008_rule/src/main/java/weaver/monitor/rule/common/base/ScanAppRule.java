package weaver.monitor.rule.common.base;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.factory.ServerInfoFactory;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGroup;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleManager;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * Scans the platform's own machine for the services of a scan rule group, as the agent does on
 * the other machines.
 */
public class ScanAppRule {
    private static final Logger logger = Logger.getLogger(ScanAppRule.class);

    /** installed, not deleted services of one machine */
    private static final String INSTALLED_SQL = "select sm.id, sm.server_name, sm.server_port, sm.install_path from server_machine sm, machine_info mi"
            + " where sm.machine_id = mi.id and sm.status = 4 and sm.deleted = 0 and mi.ip = ?";

    /**
     * The running services the group's rules find on this machine. A service the platform
     * installed gets the id "sync_" + its installed id.
     */
    public List<ServerInfo> scanByGroup(ScanRuleGroup scanRuleGroup) {
        List<ServerInfo> activedServers = new ArrayList<>();
        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        Map<String, String> installedIds = installedIds(localMachine);
        for (ServerInfo.ServerInfoBuilder serverInfoBuilder : scan(scanRuleGroup.getScanRules())) {
            try {
                serverInfoBuilder.servertype(scanRuleGroup.getServerType());
                serverInfoBuilder.isMasterNode(1);
                serverInfoBuilder.scanGroupName(scanRuleGroup.getScanRuleGroupName());
                // 服务名或根目录为空时，用serverDir补全
                if (StringUtils.isNotEmpty(serverInfoBuilder.getServerDir())) {
                    if (StringUtils.isEmpty(serverInfoBuilder.getServerName())) {
                        serverInfoBuilder.serverName(new File(serverInfoBuilder.getServerDir()).getName());
                    }
                    if (StringUtils.isEmpty(serverInfoBuilder.getRootdir())) {
                        serverInfoBuilder.rootdir(serverInfoBuilder.getServerDir());
                    }
                }
                serverInfoBuilder.startServerSh(parseDirectParam(scanRuleGroup.getStartServerSh(), serverInfoBuilder));
                serverInfoBuilder.startServerShDir(parseDirectParam(scanRuleGroup.getStartServerShDir(), serverInfoBuilder));
                serverInfoBuilder.stopServerSh(parseDirectParam(scanRuleGroup.getStopServerSh(), serverInfoBuilder));
                serverInfoBuilder.stopServerShDir(parseDirectParam(scanRuleGroup.getStopServerShDir(), serverInfoBuilder));
                serverInfoBuilder.machineInfo(localMachine);
                ServerInfo serverInfo = serverInfoBuilder.build();
                // the address the access probe (updateAccessStatusById) calls, built as the agent's ServerInfoBuilder builds it
                serverInfo.setServerUrl("http://" + serverInfo.getIpPortServer());
                // 去webapps的
                if (serverInfo.getServerName().contains("${") && serverInfo.getRootdir() != null && serverInfo.getRootdir().contains("/webapps")) {
                    String webappsParent = serverInfo.getRootdir().split("/webapps")[0];
                    serverInfo.setServerName(webappsParent.substring(webappsParent.lastIndexOf("/") + 1));
                }
                if (StringUtils.isEmpty(serverInfo.getInstallPath())) {
                    serverInfo.setInstallPath(serverInfo.getServerDir());
                }
                String syncServerId = installedId(installedIds, serverInfo);
                if (syncServerId != null) {
                    serverInfo.setId("sync_" + syncServerId);
                }
                serverInfo.setEnable("1");
                serverInfo.setIsScanned(1);
                activedServers.add(serverInfo);
            } catch (Throwable throwable) {
                logger.debug(serverInfoBuilder + "服务扫描错误");
            }
        }
        return activedServers;
    }

    /**
     * ip-port-serverName-absoluteInstallPath of each installed service of the machine, to its id.
     */
    private Map<String, String> installedIds(MachineInfo machine) {
        Map<String, String> rs = new HashMap<>();
        if (machine == null || machine.getIp() == null) {
            return rs;
        }
        try {
            List<Map<String, Object>> rows = SpringContextUtil.getBean(JdbcTemplate.class).queryForList(INSTALLED_SQL, machine.getIp());
            for (Map<String, Object> row : rows) {
                rs.put(machine.getIp() + "-" + row.get("server_port") + "-" + row.get("server_name") + "-"
                        + new File(String.valueOf(row.get("install_path"))).getAbsolutePath(), String.valueOf(row.get("id")));
            }
        } catch (Exception e) {
            logger.error("installed services of " + machine.getIp(), e);
        }
        return rs;
    }

    /**
     * The installed id of the scanned service; a name that differs only by "-service" counts, and
     * the scanned name then takes the installed one.
     */
    private String installedId(Map<String, String> installedIds, ServerInfo serverInfo) {
        String dir = "-" + new File(serverInfo.getServerDir()).getAbsolutePath();
        String id = installedIds.get(serverInfo.getIpPortServerName() + dir);
        if (id != null) {
            return id;
        }
        String name = serverInfo.getServerName().trim();
        if (name.endsWith("-service")) {
            id = installedIds.get(StringUtils.removeEnd(serverInfo.getIpPortServerName(), "-service") + dir);
            if (id != null) {
                serverInfo.setServerName(StringUtils.removeEnd(name, "-service"));
            }
        } else {
            id = installedIds.get(serverInfo.getIpPortServerName() + "-service" + dir);
            if (id != null) {
                serverInfo.setServerName(name + "-service");
            }
        }
        return id;
    }

    /**
     * Replaces ${serverDir} and ${serverName} in a start or stop command or its folder.
     */
    private String parseDirectParam(String startServerSh, ServerInfo.ServerInfoBuilder serverInfoBuilder) {
        if (startServerSh == null) {
            return null;
        }
        if (startServerSh.contains("${serverDir}")) {
            startServerSh = startServerSh.replace("${serverDir}", serverInfoBuilder.getServerDir());
        }
        if (startServerSh.contains("${serverName}")) {
            startServerSh = startServerSh.replace("${serverName}", serverInfoBuilder.getServerName());
        }
        return startServerSh;
    }

    private List<ServerInfo.ServerInfoBuilder> scan(List<String> scanRules) {
        Map<String, ServerInfo.ServerInfoBuilder> serverInfoBuilders = new HashMap<>();
        ServerInfoFactory serverInfoFactory = ServerInfoFactory.getFactory();
        ServerInfoFactory.initCache();
        for (String activeRule : scanRules) {
            try {
                serverInfoFactory.buildServerInfo(serverInfoBuilders, ScanRuleManager.getScanRule(activeRule));
            } catch (Exception e) {
                logger.error("scan rule " + activeRule, e);
            }
        }
        return new ArrayList<>(serverInfoBuilders.values());
    }
}
