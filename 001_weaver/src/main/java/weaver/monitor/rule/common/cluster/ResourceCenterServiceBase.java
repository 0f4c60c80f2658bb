/*
 * Builds and pushes the resource-center view over websockets. init reads the enabled machines and
 * sends them, then for each machine gathers its installed services, sends them and starts status
 * checks, and finally sends the database connection list. All sends run on a five-thread pool, so
 * init returns before the pushes finish and their order between machines is not fixed.
 * pushRunningStatus runs a background check for each started service and pushes the whole machine
 * payload after each status change. The class is a lazily created singleton whose JdbcTemplate
 * comes from the Spring context when the instance is built.
 */
package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ConnectionDbManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.constant.InstallStatus;
import weaver.monitor.rule.common.ui.manage.MicroServerManager;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.ContainerUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

public class ResourceCenterServiceBase {

    private static final Logger logger = Logger.getLogger(ResourceCenterServiceBase.class);

    private ResourceCenterServiceBase() {

    }

    private static class ResourceCenterServiceBaseHolder {
        private static final ResourceCenterServiceBase HOLDER = new ResourceCenterServiceBase();
    }

    public static ResourceCenterServiceBase getInstance() {
        return ResourceCenterServiceBase.ResourceCenterServiceBaseHolder.HOLDER;
    }


    public final static Executor resourceCenterSocketThreadPool = ExecutorFactory.getFixedThreadPool("resourceCenterSocketThreadPool", 5);
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * 初始化资源中心
     */
    public Object   init(Map<String, Object> requestBody) {
        // Becomes true only when every step through the connection-list push has completed. Any
        // exception is logged and yields false, though pushes already queued still run.
        boolean success = false;
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            String targetPage = (String) requestBody.get("targetPage");
            String sql = "select * from MACHINE_INFO where enable='1' order by sort_order";

            result = jdbcTemplate.queryForList(sql);
            //把运维平台主节点的放在第一个
            result.sort(Comparator.comparingInt(row -> "运维平台主节点".equals(row.get("machine_name")) ? 0 : 1));
            // An effectively final copy is needed to use the list inside the lambda below.
            List<Map<String, Object>> finalResult = result;
            try {
                HttpResponse.getResponseGjh(finalResult);
            } catch (Exception e) {

            }
            resourceCenterSocketThreadPool.execute(() -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "machineInfo", finalResult));
            int len = result.size();
            for (int i = 0; i < len; i++) {
                Map<String, Object> machineInfo = result.get(i);
                List<Map<String, Object>> installedServers = new ArrayList<>();

                // In container deployments, services come from the cached ServerInfo records and
                // are all reported with status 4; otherwise the micro-server manager's rows are
                // used as they are.
                if (ContainerUtil.isNewContainerDeploy()) {
                    List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByMachineId(String.valueOf(machineInfo.get("id")));
                    for (ServerInfo serverInfo : serverInfos) {
                        Map<String, Object> serverMachineTmp = new HashMap<>();
                        serverMachineTmp.put("id", serverInfo.getId());
                        serverMachineTmp.put("ip", serverInfo.getMachineInfo().getIp());
                        serverMachineTmp.put("machine_id", serverInfo.getMachineInfo().getId());
                        serverMachineTmp.put("server_name", serverInfo.getServerName());
                        serverMachineTmp.put("server_port", serverInfo.getServerport());
                        serverMachineTmp.put("server_type", serverInfo.getServertype());
                        serverMachineTmp.put("status", 4);
                        serverMachineTmp.put("install_path", serverInfo.getServerDir());
                        installedServers.add(serverMachineTmp);
                    }
                } else {
                    installedServers = MicroServerManager.getInstance().queryByMachineId(String.valueOf(machineInfo.get("id")));
                }

                // A failure while looking up the MySQL service is printed, and the machine is
                // still processed.
                try {
                    Map<String, Object> mysqlService = ServiceUtil.getMysqlService((String) machineInfo.get("id"));


                    if (mysqlService != null) {
                        installedServers.add(mysqlService);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (installedServers != null) {
                    // 删除docker部署的e10-front
                    if (!ContainerUtil.isNewContainerDeploy()) {
                        // Only entries named e10-front that the utility reports as docker-deployed
                        // are dropped; container deployments skip this filter.
                        installedServers.removeIf(server -> server.get("server_name").equals("e10-front")
                                && ServiceUtil.isDockerDeploy(server.get("server_name")));
                    }

                    Map<String, Object> rs = new HashMap<>();
                    rs.put("serverinfos", installedServers);
                    rs.put("ip", machineInfo.get("ip"));
                    resourceCenterSocketThreadPool.execute(() -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "serverInfos", rs));

                    Map<String, Object> upRs = new HashMap<>();
                    upRs.put("machineId", machineInfo.get("id"));
                    upRs.put("serverList", installedServers);
                    // installing is false here, so services whose status equals STARTED get a live
                    // check.
                    resourceCenterSocketThreadPool.execute(() -> pushRunningStatus(upRs, false));
                }
            }

            List<ConnectionDb> dbs = ConnectionDbManager.getInstance().getAllConnectionInfo();
            resourceCenterSocketThreadPool.execute(() -> SendWsProcessor.getInstance().sendWebsocket(targetPage, "connectionInfo", dbs));
            success = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at init of ResourceCenterService, cause: ", e);
        }
        return success;
    }



    /**
     * 推送应用的状态监控任务
     *
     * @param installServers 安装的应用服务
     */
    public void pushRunningStatus(Map<String, Object> installServers, boolean installing) {
        // Each service in serverList gets its own task. A task acts only when the service's status
        // equals STARTED and installing is false, so other services are left untouched.
        String machineId = (String) installServers.get("machineId");
        for (Map<String, Object> installServer : (List<Map<String, Object>>) installServers.get("serverList")) {
            ExecutorFactory.getCachedThreadPool("resourceCheckServerStatus").execute(() -> {
                // The cast requires the status value to be an Integer.
                if ((int) installServer.get("status") == InstallStatus.STARTED.getStatus() && !installing) {

                    //linux 服务状态正在监控中
                    installServer.put("status", 6);
                    SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "data", WebsocetRsStatus.SUCCESS, installServers);

                    Map<String, Object> rq = new HashMap<>();
                    rq.put("id", installServer.get("id"));

                    // getStatus is called a second time in the else branch, so the value used
                    // there comes from a fresh query.
                    if (ServerAction.getInstance().getStatus(rq).getMonitorstatus() == 0) {
                        installServer.put("status", 14);
                    } else {
                        installServer.put("status", ServerAction.getInstance().getStatus(rq).getServerstatus() + 7);
                    }

                    SendWsProcessor.getInstance().sendWebsocketHavePage(machineId, "data", WebsocetRsStatus.SUCCESS, installServers);

                }

            });

            try {
                // The 100 ms pause spaces out task submission, so a machine with ten services
                // takes about a second to queue them all.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * flush 资源中心
     */
    public void flushResourceCenter() {
        // init's success flag is discarded, so a failed refresh shows only in the log.
        Map<String, Object> rq = new HashMap<>();
        rq.put("targetPage", "resourceCenterSocket");
        init(rq);
    }

}
