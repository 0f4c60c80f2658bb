/*
 * Restarts services on machines that came back after a power loss or reboot. Each scheduled run
 * first gathers the IPs of restarted machines from two sources: a local marker file, which stands
 * for the master node, and every listed node whose RESTART_STATUS call answers with data true. If
 * no IP is found, the run ends. Otherwise it waits five minutes, then stops and starts each
 * "around_server" on a restarted machine whose status is not 6 or 3. It waits five more minutes
 * and does the same for the "E10_MICRO" servers. In standalone mode, servers named "E10" go first,
 * each followed by a 30-minute wait.
 */
package weaver.monitor.rule.common.scanRobot;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.mapper.ServerInfoMapper;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.common.ui.services.ASMService;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;

public class ScanServerAttach extends CronScheduleRuleTemplate {
    private ServerInfoMapper serverInfoMapper = SpringContextUtil.getBean(ServerInfoMapper.class);
    private ASMService asmService = new ASMService();
    private HashMap<String, Integer> attachCount = new HashMap<>();
    private MonitorAgentService server = new MonitorAgentService();
    public static HashMap<String, String> pidMap = new HashMap<>();

    @Override
    public void process() {
        Map<String, Object> req = new HashMap<>();
        HashMap<String,Boolean> scan = new HashMap<>();
        //本机存在启动标记文件时，记录主节点为自启
        File file = new File("/tmp/start.log");
        if (file.exists()){
            MonitorInfo masterInfo = server.getMasterInfo();
            file.delete();
            logger.info("断电自启" + masterInfo.getIp() + " 服务器自启");
            scan.put(masterInfo.getIp(),true);
        }
        //查询所有的服务器，判断是否存在重启标志
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 100);
        List<MonitorInfo> content = pageMS.getContent();
        for (MonitorInfo monitorInfo : content){
            try {
                // The two numeric arguments are 6,000,000 ms (100 minutes) and 60,000 ms (one
                // minute). Any failure in the call is caught by the outer catch and only skips
                // this node.
                String respon_status = HttpClient.doPostSecurityByIp("RESTART_STATUS",monitorInfo.getIp(), req, 100 * 60000, 60000);
                logger.info("断电自启" + monitorInfo.getIp() + " restartStatus响应" + respon_status);
                Map<String, Object> resmap = null;
                // A reply that cannot be parsed leaves resmap null, and the node is skipped by the
                // continue below.
                try {
                    resmap = JsonUtil.toObjectMap(respon_status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resmap == null) {
                    continue;
                } else {
                    // If "data" is missing or null, the unboxing in the if throws, and the outer
                    // catch skips the node. A non-Boolean value fails the cast the same way.
                    Boolean data = (Boolean) resmap.get("data");
                    if (data){
                        logger.info("断电自启" + monitorInfo.getIp() + " 服务器自启");
                        scan.put(monitorInfo.getIp(),true);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // With no restarted machine found, no waits and no restarts happen in this run.
        if (scan.isEmpty()){
            return;
        }

        // Set to true as soon as any around server sits on a restarted machine. After that, every
        // E10_MICRO server is handled, whatever its IP.
        Boolean serverStartflage = false;
        logger.info("断电自启等待数据库启动5分钟");

        //直接等待5分钟
        try {
            // The five-minute pause gives the database time to come up before any service status
            // is read. An interrupt is only printed, and the run goes on.
            Thread.sleep(300000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //找出周边server
        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        for (ServerInfo serverInfo : around_server) {
            // Around servers are matched to restarted machines by their machine IP.
            if (scan.containsKey(serverInfo.getMachineInfo().getIp())){
                serverStartflage = true;
                ServerInfo status = ServerAction.getInstance().getStatus(serverInfo.getId());
                Integer monitorstatus = status.getMonitorstatus();
                // Any monitor status other than 1 adds a two-minute wait, after which the status
                // is read again.
                if(monitorstatus!=1){
                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ServerInfo serverInfo1 = ServerAction.getInstance().getStatus(serverInfo.getId());
                // The default of 1 remains if the status read throws, so a failed read falls
                // through to a restart. A null status becomes the string "null", which is neither
                // 6 nor 3, so it also leads to a restart.
                Integer serverstatus =1;
                try{ serverstatus=serverInfo1.getServerstatus();}catch (Exception e){
                    e.printStackTrace();
                }

                // Both sides are compared as strings, so only the values 6 and 3 keep a server
                // running untouched. Any other value triggers a stop, a 90-second pause and a
                // start.
                if(!"6".equals(serverstatus+"")&&!"3".equals(serverstatus+"")){
                    logger.info("断电自启 " + JSONObject.toJSONString(serverInfo) );
                    HashMap<String, Object> serverInfoMap = new HashMap<>();
                    serverInfoMap.put("id", serverInfo.getId());
                    ServerAction.getInstance().stopServer(serverInfoMap);
                    logger.info("断电自启停止  server"+ JSONObject.toJSONString(serverInfo) );
                    try {
                        Thread.sleep(90000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    logger.info("断电自启启动  server"+ JSONObject.toJSONString(serverInfo) );
                    ServerAction.getInstance().startServer(serverInfoMap);
                }else {
                    logger.info("断电自启  周边server"+serverInfo.getServerName()+serverInfo.getServerUrl() + "服务正常，服务状态"+serverstatus);
                }
            }

        }

        logger.info("断电自启等待周边启动5分钟");
        //等待5分钟
        try {
            Thread.sleep(300000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Standalone mode decides between the ordered two-pass handling and a single pass over all
        // E10_MICRO servers.
        boolean standAlone = NacosService.isStandAlone();

        if (standAlone){
            //先启动E10，再启动其余业务server
            List<ServerInfo> E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            // The first pass handles only servers named "E10". The second pass handles every
            // entry, so E10 servers it picks up are checked a second time.
            checkE10Server(scan,serverStartflage, E10_MICRO, true);
            // checkE10Server sets the interrupt flag only when its 30-minute wait is interrupted.
            // In that case the second pass is skipped, whereas the other waits in this class
            // swallow interrupts.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            checkE10Server(scan,serverStartflage, E10_MICRO, false);
        }else{
            List<ServerInfo> E10_MICRO = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("E10_MICRO");
            for (ServerInfo serverInfo : E10_MICRO) {
                // This branch performs the same check, stop and start steps as checkE10Server, but
                // with no E10-first ordering and no 30-minute wait.
                if (serverStartflage || scan.containsKey(serverInfo.getMachineInfo().getIp())){
                    ServerInfo status = ServerAction.getInstance().getStatus(serverInfo.getId());
                    Integer monitorstatus = status.getMonitorstatus();
                    if(monitorstatus!=1){
                        try {
                            Thread.sleep(120000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ServerInfo serverInfo1 = ServerAction.getInstance().getStatus(serverInfo.getId());
                    Integer serverstatus =1;
                    try{ serverstatus=serverInfo1.getServerstatus();}catch (Exception e){
                        e.printStackTrace();
                    }

                    if(!"6".equals(serverstatus+"")&&!"3".equals(serverstatus+"")){
                        logger.info("断电自启 " + JSONObject.toJSONString(serverInfo) );
                        HashMap<String, Object> serverInfoMap = new HashMap<>();
                        serverInfoMap.put("id", serverInfo.getId());
                        ServerAction.getInstance().stopServer(serverInfoMap);
                        logger.info("断电自启停止  server"+ JSONObject.toJSONString(serverInfo) );
                        try {
                            Thread.sleep(90000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        logger.info("断电自启启动  server"+ JSONObject.toJSONString(serverInfo) );
                        ServerAction.getInstance().startServer(serverInfoMap);
                    }else {
                        logger.info("断电自启  业务server"+serverInfo.getServerName()+serverInfo.getServerUrl() + "服务正常，服务状态"+serverstatus);
                    }

                }

            }
        }
    }
    //E10server为true时只处理E10，重启后等待E10启动完成
    private void checkE10Server(HashMap<String, Boolean> scan, Boolean serverStartflage, List<ServerInfo> e10_MICRO,Boolean E10server) {
        // Called twice by process. With E10server true, only entries named exactly "E10" are
        // handled, and each restart is followed by a 30-minute wait. With false, all entries are
        // handled.
        for (ServerInfo serverInfo : e10_MICRO) {
            if((!serverInfo.getServerName().equals("E10")&&E10server)){
                continue;
            }
            // A server is handled when any around server was matched earlier, or when its own
            // machine IP is among the restarted ones.
            if (serverStartflage || scan.containsKey(serverInfo.getMachineInfo().getIp())) {
                ServerInfo status = ServerAction.getInstance().getStatus(serverInfo.getId());
                Integer monitorstatus = status.getMonitorstatus();
                if (monitorstatus != 1) {
                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ServerInfo serverInfo1 = ServerAction.getInstance().getStatus(serverInfo.getId());
                // As in process, a failed status read keeps the default of 1, which leads to a
                // restart.
                Integer serverstatus = 1;
                try {
                    serverstatus = serverInfo1.getServerstatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!"6".equals(serverstatus + "") && !"3".equals(serverstatus + "")) {
                    logger.info("断电自启 " + JSONObject.toJSONString(serverInfo));
                    HashMap<String, Object> serverInfoMap = new HashMap<>();
                    serverInfoMap.put("id", serverInfo.getId());
                    ServerAction.getInstance().stopServer(serverInfoMap);
                    logger.info("断电自启停止  server" + JSONObject.toJSONString(serverInfo));
                    try {
                        Thread.sleep(90000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    logger.info("断电自启启动  server" + JSONObject.toJSONString(serverInfo));
                    ServerAction.getInstance().startServer(serverInfoMap);
                    // The wait comes after each restarted E10 server, so two restarted E10 entries
                    // add one hour to the first pass.
                    if (E10server){
                        try {
                            logger.info("断电自启启动 等待E10启动半个小时" + JSONObject.toJSONString(serverInfo));
                            Thread.sleep(1800000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The interrupt flag is restored and the method returns, so process
                            // can see the flag and skip the second pass.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } else {
                    logger.info("断电自启  业务server" + serverInfo.getServerName() + serverInfo.getServerUrl() + "服务正常，服务状态" + serverstatus);
                }

            }

        }
    }
}
