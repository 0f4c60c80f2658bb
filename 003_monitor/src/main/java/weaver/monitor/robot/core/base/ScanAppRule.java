/*
 * Scans the local host for application servers by running configured scan rule groups, then
 * registers and reports what it found. On class load, init reads environment values from
 * properties, loads the mode, adapter, rule and rule-group managers, and asks the server side to
 * sync server info. process reloads those managers and runs scanByGroup for each group that fits
 * the OS. It then updates statuses in the shared ServerInfoManager, stores every server, syncs
 * ids, sends all server infos and saves the environment back to properties. scanByGroup turns the
 * builders returned by scan into finished ServerInfo objects: it fills in names and scripts and
 * looks up a synced id.
 */
package weaver.monitor.robot.core.base;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.core.base.scan.SyncServerId;
import weaver.monitor.robot.core.base.scan.factory.ServerInfoFactory;
import weaver.monitor.robot.core.base.scan.manager.ScanAdapterManager;
import weaver.monitor.robot.core.base.scan.manager.ScanModeManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroup;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGroupManager;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleGui;
import weaver.monitor.robot.core.base.scan.manager.ScanRuleManager;
import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.MachineInfo;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.entity.ServerInfo.ServerInfoBuilder;
import weaver.monitor.robot.core.util.IPUtil;

public class ScanAppRule {

    private static final Logger logger = LogManager.getLogger(ScanAppRule.class);

    public static String getJPSMV() {
        return null;
    }

    public static String getWMIC() {
        return null;
    }


    /**
     * Static initializers run in textual order, so this field is assigned before the static block
     * calls init.
     */
    private static ServerInfoManager serverInfoManager = ServerInfoManager.getInstance();

    static {
        // Runs init once when the class is initialized, before any static method or instance of it
        // is used.
        init();
    }

    public static void init() {
        // The sync trigger is sent only if every load before it finishes without throwing. Any
        // Throwable, Errors included, is printed and swallowed, so class initialization still
        // completes.
        try {

            // load env from properties
            ServerInfoManager.readEnvFromProp();

            //scan mode load
            ScanModeManager.init();
            //scan adapter load
            ScanAdapterManager.init();
            //scan rule load
            ScanRuleManager.init();
            //scan rule group load
            ScanRuleGroupManager.init();

            //trigger server info sync from server
            SendMsgProcessor.getInstance().sendDataToServer("base","TriggerSyncServerInfoHandler","TriggerSyncServerInfoHandler" );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Repeats the four manager loads from init on every call, but does not re-read the environment
     * or resend the sync trigger.
     */
    public void process() {
        try {
            //scan mode load
            ScanModeManager.init();
            //scan adapter load
            ScanAdapterManager.init();
            //scan rule load
            ScanRuleManager.init();
            //scan rule group load
            ScanRuleGroupManager.init();


            // The set of groups comes from ScanRuleGroupManager as it stands after the reload
            // above.
            Map<String, ScanRuleGroup> scanRuleGroups = ScanRuleGroupManager.getScanRuleGroups();

            List<ServerInfo> activatedServers = new ArrayList<>();
            for (String groupName : scanRuleGroups.keySet()) {
                // Groups are chosen by name. On Windows, only groups whose lower-cased name
                // contains "windows" run; on Linux those groups are skipped; on any other OS every
                // group runs. For example, "Tomcat-Windows" runs only on Windows.
                if (SystemUtils.IS_OS_WINDOWS && !groupName.toLowerCase().contains("windows"))
                    continue;
                if (SystemUtils.IS_OS_LINUX && groupName.toLowerCase().contains("windows"))
                    continue;
                ScanRuleGroup scanRuleGroup = scanRuleGroups.get(groupName);
                List<ServerInfo> scanByGroup = scanByGroup(scanRuleGroup);
                logger.info("{} 扫描完成:已扫描服务数:{}", groupName, scanByGroup.size());
                logger.debug("---------{}扫描完成---------", groupName);
                scanByGroup.forEach(serverInfo -> logger.debug("【扫描到服务:】{}", serverInfo));
                logger.debug("---------{}扫描完成---------", groupName);
                activatedServers.addAll(scanByGroup);
            }
            //serverInfoManager refresh status
            serverInfoManager.updateAllServerStatus(activatedServers);


            ServerInfoManager.getInstance().scanAfterOperation(activatedServers);
            for (ServerInfo serverInfo :
                    activatedServers) {
                // Each server is stored in its own try, so one failing putServerInfo does not stop
                // the rest from being stored.
                try {
                    serverInfoManager.putServerInfo(serverInfo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // syncId runs after every server is stored. The payload sent next is the manager's
            // full set from getAllServerInfos, not only this scan's results.
            serverInfoManager.syncId();

            SendMsgProcessor.getInstance().sendDataToServer("base", "RobotScanServerInfoHandler", serverInfoManager.getAllServerInfos());

            serverInfoManager.saveEnvIntoProp();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    // here will remove serverInfo which same path
    private static void filterErrData(List<ServerInfo> activatedServers) {
        try {
            List<String> samePaths = activatedServers.stream().collect(Collectors.groupingBy(serverInfo -> new File(serverInfo.getServerDir()).getAbsolutePath(), Collectors.counting())).entrySet().stream().filter(entry -> entry.getValue() >= 2).map(Map.Entry::getKey).collect(Collectors.toList());
            if (samePaths.size() > 0) {
                List<ServerInfo> errServerInfo = activatedServers.stream().filter(ac -> {
                    return !StringUtils.equals(ac.getServerName(), new File(ac.getServerDir()).getName());
                }).collect(Collectors.toList());
                errServerInfo.forEach(serverInfo -> logger.info("[ScanApp] ERR SERVERINFO:{}", serverInfo));
                List<ServerInfo> filterSer = errServerInfo.stream().filter(serverInfo -> samePaths.contains(serverInfo.getServerDir()))
                        .collect(Collectors.toList());
                logger.info("[ScanApp] ERR SERVERINFO REMOVE:{},rs:{}", filterSer, activatedServers.removeIf(activatedServer -> {
                    return filterSer.stream().anyMatch(fs -> StringUtils.equals(fs.getServerName(), activatedServer.getServerName())
                            && StringUtils.equals(fs.getServerDir(), activatedServer.getServerDir()));
                }));
            }
        } catch (Exception e) {
            logger.error(e);
        }

    }

    /**
     * Runs scan once for the group's own rules. Then, for each builder found, every dependency
     * group is rescanned, so each server gets its own freshly built dependency list: 3 servers and
     * 2 dependency groups mean 1 + 6 scans.
     */
    public List<ServerInfo> scanByGroup(ScanRuleGroup scanRuleGroup) {
        List<ServerInfo> activedServers = new ArrayList<>();
        scanRuleGroup.getServerName();
        String serverType = scanRuleGroup.getServerType();
        List<String> scanRules = scanRuleGroup.getScanRules();
        List<ScanRuleGroup> depScanGroups = scanRuleGroup.getDepScanRuleGroups();

        //get server info builder

        List<ServerInfoBuilder> serverInfoBuilders = scan(scanRules);

        for (ServerInfoBuilder serverInfoBuilder : serverInfoBuilders) {
            try {
                // Any Throwable raised while finishing this builder is caught at the end of the
                // loop. The server is dropped with only a debug log, and the next builder
                // continues.
                List<ServerInfo> depServerInfos = new ArrayList<>();
                for (ScanRuleGroup depScanRuleGroup : depScanGroups) {
                    List<String> depScanRules = depScanRuleGroup.getScanRules();
                    List<ServerInfoBuilder> depserverInfoBuilders = scan(depScanRules);
                    for (ServerInfoBuilder depServerInfoBuilder : depserverInfoBuilders) {
                        ServerInfo serverInfo = depServerInfoBuilder.build();
                        depServerInfos.add(serverInfo);
                    }
                }
                // depServerInfos is set only when at least one dependency was built; otherwise it
                // is left unset on the builder.
                if (!depServerInfos.isEmpty()) {
                    serverInfoBuilder.depServerInfos(depServerInfos);
                }

                serverInfoBuilder.servertype(serverType);
                // Every scanned server is marked as not a master node and tagged with this group's
                // name.
                serverInfoBuilder.isMasterNode(0);
                serverInfoBuilder.scanGroupName(scanRuleGroup.getScanRuleGroupName());
                //服务名或根目录为空时，用serverDir补全

                try {
                    // Runs only when serverDir is set. An empty serverName becomes the directory's
                    // last segment (/opt/app/resin gives resin), and an empty rootdir becomes
                    // serverDir itself. Any failure here is ignored.
                    if (StringUtils.isNotEmpty(serverInfoBuilder.getServerDir())) {
                        if (StringUtils.isEmpty(serverInfoBuilder.getServerName())) {
                            serverInfoBuilder.serverName(new File(serverInfoBuilder.getServerDir()).getName());
                        }
                        if (StringUtils.isEmpty(serverInfoBuilder.getRootdir())) {
                            serverInfoBuilder.rootdir(serverInfoBuilder.getServerDir());
                        }
                    }
                } catch (Throwable throwable) {

                }


                // A placeholder with a null value throws here. The outer catch then drops this
                // server with only a debug log.
                serverInfoBuilder.startServerSh(parseDirectParam(scanRuleGroup.getStartServerSh(), serverInfoBuilder));
                serverInfoBuilder.startServerShDir(parseDirectParam(scanRuleGroup.getStartServerShDir(), serverInfoBuilder));
                serverInfoBuilder.stopServerSh(parseDirectParam(scanRuleGroup.getStopServerSh(), serverInfoBuilder));
                serverInfoBuilder.stopServerShDir(parseDirectParam(scanRuleGroup.getStopServerShDir(), serverInfoBuilder));
                // The machine info always uses this host's inner ip from IPUtil, whichever group
                // found the server.
                serverInfoBuilder.machineInfo(new MachineInfo(IPUtil.getInnerIp()));


                ServerInfo serverInfo = serverInfoBuilder.build();
                // A name that still holds "${" after build is replaced by the directory name just
                // above /webapps. For example, rootdir /opt/tomcat/webapps/ROOT splits to
                // /opt/tomcat, and the text after the last slash gives tomcat.
                try {
                    //去webapps的
                    if (serverInfo.getServerName().contains("${") && serverInfo.getRootdir().contains("/webapps") ) {
                        String webappsParent=  serverInfo.getRootdir().split("/webapps")[0];
                        serverInfo.setServerName(webappsParent.substring(webappsParent.lastIndexOf("/")+1));
                    }
                } catch (Throwable throwable) {

                }
                try {
                    if (StringUtils.isEmpty(serverInfo.getInstallPath()))
                        serverInfo.setInstallPath(serverInfo.getServerDir());
                } catch (Exception e) {
                }
                try {
                    // The lookup key is getIpPortServerName(), a dash, and the absolute serverDir,
                    // such as X-/opt/app/resin for an ipPortServerName X.
                    String syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(serverInfo.getIpPortServerName() + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                    if (syncServerId == null) {

                        // On a miss, the other spelling is tried. A name ending in -service is
                        // tried without the suffix, and any other name is tried with -service
                        // appended. The server name is changed only when that second key is found,
                        // so "foo-service" becomes "foo" only on a hit.
                        if (serverInfo.getServerName().trim().endsWith("-service")) {
                            // Only the trailing "-service" is removed.
                            String ipPortServerName = StringUtils.removeEnd(serverInfo.getIpPortServerName(), "-service");
                            syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                            if (syncServerId != null) {
                                serverInfo.setServerName(StringUtils.removeEnd(serverInfo.getServerName().trim(), "-service"));
                            }
                        } else {
                            String ipPortServerName = serverInfo.getIpPortServerName() + "-service";
                            syncServerId = SyncServerId.getInstance().getInstalledServerIdByIpPort(ipPortServerName + "-" + new File(serverInfo.getServerDir()).getAbsolutePath());
                            if (syncServerId != null) {
                                serverInfo.setServerName(serverInfo.getServerName().trim() + "-service");
                            }
                        }
                    }
                    if (syncServerId != null) {

                        // A found id gets a "sync_" prefix, so 42 becomes sync_42; otherwise the
                        // id stays as built.
                        serverInfo.setId("sync_" + syncServerId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the fill-in steps above, whose failures are ignored, an exception in
                    // the id lookup drops this server through continue.
                    continue;
                }

                // Every server that reaches this point is marked enabled "1" and scanned 1 before
                // being added.
                serverInfo.setEnable("1");
                serverInfo.setIsScanned(1);
                activedServers.add(serverInfo);

            } catch (Throwable throwable) {
                // Logged only at debug level, so dropped servers do not show up in normal logs.
                logger.debug(serverInfoBuilder + "服务扫描错误");
            }
        }
        return activedServers;
    }

    /**
     * Replaces every occurrence of each placeholder. For example, "${serverDir}/bin/start.sh" with
     * dir /opt/resin gives "/opt/resin/bin/start.sh". A group without that script gives null.
     */
    private String parseDirectParam(String startServerSh, ServerInfoBuilder serverInfoBuilder) {
        String serverDir = "${serverDir}";
        String serverName = "${serverName}";

        if (startServerSh == null) {
            return null;
        }
        // The builder's current serverDir and serverName are used, so this relies on the fill-in
        // done earlier in scanByGroup. The name placeholder is replaced after the directory, so it
        // is also replaced inside any inserted directory text.
        if (startServerSh.contains(serverDir)) {
            startServerSh = startServerSh.replace(serverDir, serverInfoBuilder.getServerDir());
        }
        if (startServerSh.contains(serverName)) {
            startServerSh = startServerSh.replace(serverName, serverInfoBuilder.getServerName());
        }

        return startServerSh;
    }

    /**
     * All rules write into one shared map through buildServerInfo, and the factory's initCache is
     * called at the start of every scan. A rule whose lookup or build throws is printed and
     * skipped, and the remaining rules still run.
     */
    private List<ServerInfoBuilder> scan(List<String> scanRules) {
        Map<String, ServerInfoBuilder> serverInfoBuilders = new HashMap<>();
        ServerInfoFactory serverInfoFactory = ServerInfoFactory.getFactory();
        ServerInfoFactory.initCache();
        for (String activeRule : scanRules) {
            try {
                ScanRuleGui scannerRule = ScanRuleManager.getScanRule(activeRule);
                serverInfoFactory.buildServerInfo(serverInfoBuilders, scannerRule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<ServerInfoBuilder> result = new ArrayList<>();
        // The result follows HashMap iteration order, not the order of the rules, so builder order
        // is not fixed between runs.
        for (String key : serverInfoBuilders.keySet()) {
            result.add(serverInfoBuilders.get(key));
        }
        return result;
    }


}
