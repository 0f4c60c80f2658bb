/*
 * Runs the file upgrade of one service across its nodes and reports progress over WebSocket to the
 * page named by targetPage. run checks the shared CloudMessage counters and this service's node
 * map, then acts only when the service step is "0". A single node is upgraded synchronously; more
 * nodes are split into two batches whose threads run in parallel and are then polled. Each outcome
 * updates the service status through CloudTaskManager and the static CloudMessage counters under
 * the CloudMessage class lock, then pushes a snapshot built by getWsMessageObj. A failed service
 * also has its upgrade records removed by FailUpgradeDelRecord.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.websocket.WebSocketSender;

public class ServeFileUpgradeThread implements Runnable{

    /**
     * Task identifier passed to FailUpgradeDelRecord when a failed service's records are removed.
     */
    public String taskId;
    /**
     * Page identifier that every WebSocketSender.send call in this class targets.
     */
    public String targetPage;
    //文件升级的服务名（没有IP:PORT）
    public String serverName;
    private CountDownLatch latch = null;
    //当前服务的文件状态
    private CloudServerUpgradeFileStatus serverUpgradeStatus;
    /**
     * Taken from serverUpgradeStatus in the constructor and keyed by serverId; distributeTakNode
     * splits this map into batches.
     */
    private Map<String, CloudNodeUpgradeFileStatus> serverNodeMap;
    /**
     * One body instance is reused for every push from this object, so each send overwrites its
     * data and step before sending.
     */
    private WebSocketBody body = new WebSocketBody();

    /**
     * The node map is read from serverUpgradeStatus here, so a null serverUpgradeStatus throws in
     * the constructor before run's null check on it is reached.
     */
    public ServeFileUpgradeThread(String taskId, String serverName, String targetPage,CloudServerUpgradeFileStatus serverUpgradeStatus,boolean isFullUpgradeFlag){
        this.serverUpgradeStatus = serverUpgradeStatus;
        this.taskId = taskId;
        this.serverName = serverName;
        this.targetPage = targetPage;
        this.serverNodeMap = serverUpgradeStatus.getServerNodeStatusMap();
        this.isFullUpgradeFlag = isFullUpgradeFlag;
    }

    //是否是全量升级的标识
    public boolean isFullUpgradeFlag = false;

    @Override
    public void run() {
        // Without the total node and total server counters no progress numbers can be built, so
        // the service is failed at once and step "4" is pushed.
        if(null == CloudMessage.getTotalNode() || null == CloudMessage.getTotalServer()){
            CloudUpgradeLogger.info("----无法获取内存中维护的升级推送消息列表CloudMessage,无法计算升级状态，停止升级");
            ModifyStatusToFail();
            JSONObject data = new JSONObject();
            data.put("messageObj", getWsMessageObj());
            body.setData(data);
            body.setStep("4");
            WebSocketSender sender = new WebSocketSender();
            sender.send(body, targetPage);
            return;
        }

        // A missing status or an empty node map leaves nothing to upgrade; the service is failed
        // the same way as above.
        if(null == serverUpgradeStatus || null == serverNodeMap || serverNodeMap.size()<1){
            ModifyStatusToFail();
            JSONObject data = new JSONObject();
            data.put("messageObj", getWsMessageObj());
            body.setData(data);
            body.setStep("4");
            WebSocketSender sender = new WebSocketSender();
            sender.send(body, targetPage);
            return;
        }
        // Only a service still at step "0" is upgraded; for any other step run returns without
        // changing anything.
        if(serverUpgradeStatus.getStep().equals("0")){
            List<Map<String, CloudNodeUpgradeFileStatus>> list = distributeTakNode();
            CloudUpgradeLogger.info("--文件升级线程，当前服务需要升级的节点数量为:" + list.size() + "//服务名：" + serverUpgradeStatus.getServerName());
            try {
                // With one node there is no second node to keep the service running, so that
                // node's result decides the service.
                if (list.size() == 1) {
                    //只有一个工作节点，如果更新失败，则该服务升级失败
                    updateCloudMessageNode(1);
                    Map<String, CloudNodeUpgradeFileStatus> nodeUpgradeFileStatusMap = list.get(0);
                    Set<String> keySet = nodeUpgradeFileStatusMap.keySet();
                    CloudUpgradeLogger.info("该服务只有一个节点，开始升级");
                    for (String key : keySet) {
                        try {
                            String execteMsg = nodeUpgradeFileStatusMap.get(key).toString();
                        } catch (Exception e) {
                            CloudUpgradeLogger.info("FS1sss");
                        }
                        // This constructor takes no latch, because the thread is joined directly
                        // below instead of counted down.
                        NodeFileUpgradeThread nodeFileUpgradeThread = new NodeFileUpgradeThread(nodeUpgradeFileStatusMap.get(key),isFullUpgradeFlag);
                        CloudUpgradeLogger.info("--开启节点处理线程");
                        Thread nodeUpgradeThread = new Thread(nodeFileUpgradeThread);
                        nodeUpgradeThread.start();
                        // join blocks until the node thread ends, so the node status read next
                        // holds its final state.
                        nodeUpgradeThread.join();

                        // A null cloudServerStatusMap is treated as a cancelled upgrade; the
                        // method then returns without recording a success or a failure.
                        if (null != CloudTaskManager.cloudServerStatusMap) {
                            //更新服务信息状态
                            Map<String, CloudNodeUpgradeFileStatus> nodeStatusMap = serverUpgradeStatus.getServerNodeStatusMap();
                            CloudUpgradeLogger.info("----只有一个节点nodeStatusMap.size:" + nodeStatusMap.size());
                            Set<String> nodeSet = nodeStatusMap.keySet();
                            for (String serverId : nodeSet) {
                                CloudUpgradeLogger.info("serverId:" + serverId);
                                CloudNodeUpgradeFileStatus nodeStatus = nodeStatusMap.get(serverId);
                                Set<CloudNodeUpgradeFileStatus> setStatus = new HashSet<>();
                                setStatus.add(nodeStatus);
                                // A node counts as upgraded only when it is finished and its step
                                // is "7"; finished with any other step, or not finished, is a
                                // failure here.
                                if (nodeStatus.isUpgradeFinshed() && "7".equals(nodeStatus.getStep())) {
                                    serverUpgradeStatus.setUpgradeFinshed(true);
                                    serverUpgradeStatus.setStep("5");
                                    CloudTaskManager.updateServerStatusByServerName(serverUpgradeStatus);
                                    CloudUpgradeLogger.info("当前服务升级成功,服务名:" + serverName + "//nodeStatus.isUpgradeFinshed:" + nodeStatus.isUpgradeFinshed() + "///nodeStatus.getStep():" + nodeStatus.getStep());
                                    updateCloudMessageAndWS(true, setStatus);
                                    return;
                                } else {
                                    serverUpgradeStatus.setUpgradeFinshed(true);
                                    serverUpgradeStatus.setStep("6");
                                    CloudTaskManager.updateServerStatusByServerName(serverUpgradeStatus);
                                    CloudUpgradeLogger.info("---当前服务只有一个节点，并且升级失败,服务名为:" + serverName + "//nodeStatus.isUpgradeFinshed:" + nodeStatus.isUpgradeFinshed() + "///nodeStatus.getStep():" + nodeStatus.getStep());
                                    // The failure path records the failed counters and pushes them
                                    // before the service's records are removed below.
                                    updateCloudMessageAndWS(false, setStatus);
                                    try {
                                        // Errors from the removal are logged and swallowed so that
                                        // run still returns normally after the failure was
                                        // reported.
                                        FailUpgradeDelRecord delRd = new FailUpgradeDelRecord();
                                        delRd.cleanFailUpgradeRecord(taskId, serverName);
                                        CloudUpgradeLogger.info("服务升级失败后完成对升级信息的清理，up_ecologyuplist up_sqlfileloginfo 以及data下本次升级包中版本文件，以及对应服务DB");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CloudUpgradeLogger.info("服务升级失败，清理升级信息记录时抛出异常" + e.getMessage() + "serverName：" + serverName);
                                    }

                                    return;
                                }
                            }

                        }
                        return;
                    }
                    return;
                }
                CloudUpgradeLogger.info("该服务节点数大于1，开始分批次升级操作。：");

                // Two passes, one per batch from distributeTakNode; the second batch starts only
                // after every node of the first one has ended in success.
                for (int i = 0; i < 2; i++) {

                    if (i == 0) {
                        CloudUpgradeLogger.info("第一批节点开始升级，数量为：" + list.get(i).size());
                    } else {
                        CloudUpgradeLogger.info("第二批节点开始升级，数量为：" + list.get(i).size());
                    }

                    Map<String, CloudNodeUpgradeFileStatus> nodeBatchMap = list.get(i);
                    // The whole batch is added to the upgrading node count before any of its
                    // threads start.
                    updateCloudMessageNode(nodeBatchMap.size());
                    // The latch count equals the batch size, so await returns only after the latch
                    // has been counted down once per node thread it was passed to.
                    CountDownLatch latch = new CountDownLatch(nodeBatchMap.size());
                    Set<String> nodeSet = nodeBatchMap.keySet();
                    Set<CloudNodeUpgradeFileStatus> nodeStatusSet = new HashSet<>();
                    //分批次，异步操作，每一个线程升级一个节点
                    for (String key : nodeSet) {
                        CloudUpgradeLogger.info("开始对服务开启节点升级线程," + serverName);
                        NodeFileUpgradeThread nodeFileUpgradeThread = new NodeFileUpgradeThread(nodeBatchMap.get(key), latch,isFullUpgradeFlag);
                        Thread nodeUpgradeThread = new Thread(nodeFileUpgradeThread);
                        nodeUpgradeThread.start();
                        // The statuses of this batch are kept so that updateCloudMessageAndWS
                        // receives the nodes that took part in the outcome.
                        nodeStatusSet.add(nodeBatchMap.get(key));
                    }
                    // await can throw InterruptedException, which goes to the catch block below
                    // and fails the service.
                    latch.await();
                    // Node status is re-read from CloudTaskManager by service name rather than
                    // from serverNodeMap, so the poll sees what the node threads reported there.
                    CloudServerUpgradeFileStatus statusServerMap = CloudTaskManager.getFileServerStatus(serverName);
                    boolean blockFlag = true;
                    boolean successFlag = true;

                    long startTime = System.currentTimeMillis();
                    CloudUpgradeLogger.info("File线程开始阻塞时间:");
                    // Polls every 2 seconds until each node of the batch reports finished; there
                    // is no time limit, so a node that never finishes keeps this thread waiting.
                    while (blockFlag) {
                        CloudUpgradeLogger.info("--开始阻塞获取批次升级的节点情况");
                        // Cancellation check on each poll: if the task manager's map was cleared,
                        // the thread stops without reporting.
                        if (null == CloudTaskManager.cloudServerStatusMap) {
                            CloudUpgradeLogger.info("--升级被取消，终止升级");
                            return;

                        }
                        Map<String, CloudNodeUpgradeFileStatus> nodeMap = statusServerMap.getServerNodeStatusMap();
                        boolean switchFlag = true;
                        CloudUpgradeLogger.info("需要等待获取的执行状态节点的数量为:" + nodeSet.size());
                        for (String key : nodeSet) {
                            boolean upgradeFinsged;
                            String step;
                            // Node statuses are looked up by the batch's serverIds; a key absent
                            // from the re-read map gives null here and the call below throws into
                            // the catch block.
                            CloudNodeUpgradeFileStatus singleNodeStatus = nodeMap.get(key);
                            upgradeFinsged = singleNodeStatus.isUpgradeFinshed();
                            step = singleNodeStatus.getStep();
                            CloudUpgradeLogger.info("当前节点是否升级完成：" + upgradeFinsged);
                            // Finished with step "7" is success; finished with another step clears
                            // successFlag, which stays false for the rest of the batch; unfinished
                            // keeps the loop going.
                            if (upgradeFinsged && "7".equals(step)) {
                                CloudUpgradeLogger.info("升级成功的节点serverId输出:" + singleNodeStatus.getServerId() + "///");
                            } else if (upgradeFinsged) {
                                CloudUpgradeLogger.info("--升级结束，但是升级未成功完成,step为:" + singleNodeStatus.getStep() + "///serverId为:" + singleNodeStatus.getServerId());
                                successFlag = false;
                            } else {
                                switchFlag = false;
                            }
                        }
                        if (switchFlag) {
                            blockFlag = false;
                        }
                        CloudUpgradeLogger.info("FILE线程阻塞获取每个节点NODE的升级完成情况");
                        if(blockFlag){
                            Thread.sleep(2000L);
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    long timeSecond = (endTime - startTime) / 1000;
                    CloudUpgradeLogger.info("---File线程阻塞时间为:" + timeSecond + "秒");
                    // Success is recorded only after the second batch, index 1; a clean first
                    // batch just moves on.
                    if (successFlag && i == 1) {
                        CloudUpgradeLogger.info("该服务升级，2个批次都升级成功，开始更新服务升级成功状态信息");
                        updateCloudMessageAndWS(true, nodeStatusSet);
                    } else if (successFlag && i == 0) {
                        //倘若第一批次内的所有节点都升级成功，也不能代表整个服务就一定升级成功了
                        CloudUpgradeLogger.info("--第一个批次的服务升级成功，此时不能将服务定位为升级成功，继续第二批次服务节点升级");
                    } else {
                        // Any failed node stops the whole service; the second batch is not started
                        // when the first fails.
                        CloudUpgradeLogger.info("该批次节点升级失败，第" + i + "批次，停止该服务升级");
                        updateCloudMessageAndWS(false, nodeStatusSet);
                        try {
                            FailUpgradeDelRecord delRd = new FailUpgradeDelRecord();
                            delRd.cleanFailUpgradeRecord(taskId,serverName);
                            CloudUpgradeLogger.info("服务升级失败后完成对升级信息的清理，up_ecologyuplist up_sqlfileloginfo 以及data下本次升级包中版本文件，以及对应服务DB");
                        } catch(Exception e){
                            e.printStackTrace();
                            CloudUpgradeLogger.info("服务升级失败，清理升级信息记录时抛出异常"+e.getMessage()+"serverName："+serverName);
                        }
                        return;
                    }
                    // Pause of 30 seconds between the first and second batches.
                    if (i == 0) {
                        CloudUpgradeLogger.info("----延迟1分钟操作第二批节点");
                        Thread.sleep(30 * 1000L);
                    }
                }
            } catch (Exception e) {
                // Any exception during the batches fails the service with finished set and step
                // "6"; the failed counters are updated and pushed.
                CloudUpgradeLogger.info("---当前服务文件升级抛出异常,e.MSG:"+e.getMessage());
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that was cleared when InterruptedException was
                    // thrown, so code running this thread can still see it.
                    Thread.currentThread().interrupt();
                }
                serverUpgradeStatus.setUpgradeFinshed(true);
                serverUpgradeStatus.setStep("6");
                CloudTaskManager.updateServerStatusByServerName(serverUpgradeStatus);
                // An empty set is passed because the nodes in play are not known at this point.
                updateCloudMessageAndWS(false, new HashSet<>());
            }
        }
    }

    /**
     * Writes one process row for each successful service in updateCloudMessageAndWS.
     */
    private  CloudUPProcessMapper processMapper = new CloudUPProcessMapper();

    public boolean updateNacosConfig(){
        return false;
    }

    /**
     * The method lock is this object; the counter updates also hold the CloudMessage class lock. On success: step
     * "5", one more successful service, one fewer upgrading, the name added to the success set,
     * and a process row with upgradeFlag "0". On failure: step "6" and the failed counters.
     */
    public synchronized void updateCloudMessageAndWS(boolean upgradeFlag,Set<CloudNodeUpgradeFileStatus> nodeSet){
        //upgradeFlag true 升级成功
        try{

            CloudUpgradeLogger.info("---updateCloudMessageAndWS开始更新状态serverUpgradeStatus.serverName:"+serverUpgradeStatus.getServerName()+"//taskId"+serverUpgradeStatus.getTaskId());
            synchronized (CloudMessage.class) {
            if(upgradeFlag) {

                //server Map升级成功Set中新增该服务
                serverUpgradeStatus.setUpgradeFinshed(true);
                serverUpgradeStatus.setStep("5");
                //更新服务状态
                CloudTaskManager.updateServerStatusByServerName(serverUpgradeStatus);
                // Read-modify-write of static counters; it stays consistent only while every
                // writer holds the CloudMessage class lock.
                CloudMessage.setSuccessServer(CloudMessage.getSuccessServer() + 1);
                CloudMessage.setUpgradeingServer(CloudMessage.getUpgradeingServer() - 1);
                Set<String> successServerSet = CloudMessage.getSuccessServerMap();
                if(null == successServerSet){
                    CloudUpgradeLogger.info("---successServerSet为空");
                    // A missing success set is replaced with a new one, which the setter below
                    // stores.
                    successServerSet = new HashSet<>();
                }
                successServerSet.add(serverName);
                CloudMessage.setSuccessServerMap(successServerSet);

                //新增每个服务的升级流程信息
                CloudUPProcess process  = new CloudUPProcess();
                process.setProcess_status("");
                process.setSqlexecute_status("");
                process.setCreate_time(TimeUtil.getCurrentTimeString());
                // The row's status fields are set to empty strings and only the flag, time, name
                // and taskId carry values.
                process.setUpgradeFlag("0");
                process.setServer_name(serverUpgradeStatus.getServerName());
                process.setTaskId(serverUpgradeStatus.getTaskId());
                processMapper.insertTableEMonitor(process);
            }else {
                serverUpgradeStatus.setUpgradeFinshed(true);
                serverUpgradeStatus.setStep("6");
                //更新服务状态
                CloudTaskManager.updateServerStatusByServerName(serverUpgradeStatus);
                CloudMessage.setFailedServer(CloudMessage.getFailedServer() + 1);
                CloudMessage.setUpgradeingServer(CloudMessage.getUpgradeingServer() - 1);
                Set<String> failedServerSet = CloudMessage.getFailedServerMap();
                if(null == failedServerSet){
                    failedServerSet = new HashSet<>();
                }
                failedServerSet.add(serverName);
                CloudMessage.setFailedServerMap(failedServerSet);

            }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            CloudUpgradeLogger.info("updateCloudMessageAndWS更新服务状态serverUpgradeStatus异常:"+e.getMessage()+"serverUpgradeStatus.isFin:"+serverUpgradeStatus.isUpgradeFinshed());
        }

        // The push is in its own try so a status update error above does not stop the progress
        // message, and a push error is only logged.
        try{
            JSONObject data = new JSONObject();
            data.put("messageObj", getWsMessageObj());
            body.setData(data);
            CloudUpgradeLogger.info("ws推送数量状态getWsMessageObj:"+JSONObject.toJSONString(getWsMessageObj()));

            // The step sent is the text label rather than a number, unlike the step "4" pushed by
            // run's early exits.
            body.setStep("升级中");
            WebSocketSender sender = new WebSocketSender();
            sender.send(body, targetPage);
        }
        catch (Exception e){
            CloudUpgradeLogger.info("---消息推送处理异常");
        }
    }


    /**
     * Returns the getIpPortServerName value of the first ServerInfo found for serverId, or null if
     * the lookup throws, including for an empty result list.
     */
    public String getServerNameIpPort(String serverId){
        try{
            ServerInfo info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
            return info.getIpPortServerName();
        } catch (Exception e){
            CloudUpgradeLogger.info("---无法通过serverId获取serverInfo,serverId为:"+serverId);
        }
        return null;
    }

    /**
     * Adds upgradeingNodeNumver to the upgrading node count and recomputes waiting nodes as total
     * minus failed, upgrading and successful. For example, total 10, failed 1, success 3,
     * upgrading 0 plus 2 gives upgrading 2 and waiting 4. The new counters are then pushed.
     */
    public synchronized void updateCloudMessageNode(int upgradeingNodeNumver){

        // Counters are read and written in one block so another service's thread cannot change
        // them between the read and the waiting-node calculation.
        synchronized (CloudMessage.class) {
            int upgradeingNode = CloudMessage.getUpgradeingNode();
            int totalNode = CloudMessage.getTotalNode();
            int failedNode = CloudMessage.getFailedNode();
            upgradeingNode+=upgradeingNodeNumver;
            int successNode = CloudMessage.getSuccessNode();
            CloudMessage.setUpgradeingNode(upgradeingNode);
            // Waiting nodes are derived, never stored on their own, so they stay consistent with
            // the other three counts at the moment of each update.
            CloudMessage.setWaitNode(totalNode-failedNode-upgradeingNode-successNode);
        }
        //任务状态发生改变
        body.setStep("升级中");
        body.setContent("更新节点升级信息");
        JSONObject data = new JSONObject();
        data.put("messageObj", getWsMessageObj());
        body.setData(data);
        WebSocketSender sender = new WebSocketSender();
        sender.send(body, targetPage);
    }

    /**
     * Marks the whole service as failed before any node was upgraded: step "6", one more failed
     * service, one fewer upgrading, and every node of the service added to the failed node count
     * and set. The changed status is not passed to CloudTaskManager here.
     */
    private void ModifyStatusToFail(){
        serverUpgradeStatus.setUpgradeFinshed(true);
        serverUpgradeStatus.setStep("6");
        synchronized (CloudMessage.class) {
        CloudMessage.setFailedServer(CloudMessage.getFailedServer()+1);
        CloudMessage.setUpgradeingServer(CloudMessage.getUpgradeingServer()-1);
        Set<String> setServer = null;
        //更新失败的服务名
        if(null!=CloudMessage.getFailedServerMap()){
            setServer = CloudMessage.getFailedServerMap();
            setServer.add(serverName);
            CloudMessage.setFailedServerMap(setServer);
        }else{
            setServer = new HashSet<>();
            setServer.add(serverName);
            CloudMessage.setFailedServerMap(setServer);
        }
        //server级别状态更新
        int faildNode = getAllNodeNumber(serverName);
        CloudMessage.setFailedNode(CloudMessage.getFailedNode()+faildNode);
        // Waiting nodes are recalculated after the failed nodes are added, using the same formula
        // as updateCloudMessageNode.
        CloudMessage.setWaitNode(CloudMessage.getTotalNode()-CloudMessage.getFailedNode()-CloudMessage.getUpgradeingNode()-CloudMessage.getSuccessNode());
        //更新失败的节点Set集合
        Set<String> failedNodeSet = getFailedNodeSet(serverName);
        Set<String> nodeSetServer = null;
        // An absent or empty failed node set is replaced by this service's set; otherwise the
        // names are merged into the existing one.
        if(null!=CloudMessage.getFailedNodeMap() && CloudMessage.getFailedNodeMap().size()>0){
            nodeSetServer = CloudMessage.getFailedNodeMap();
            for(String failedNode : failedNodeSet){
                nodeSetServer.add(failedNode);
            }
            CloudMessage.setFailedNodeMap(nodeSetServer);
        }else{
            CloudMessage.setFailedNodeMap(failedNodeSet);
        }
        }

        return;
    }

    /**
     * Splits serverNodeMap into batches in key set iteration order. One node gives a single batch
     * holding serverNodeMap itself. Otherwise the first total/2 ids go to the first batch and the
     * rest to the second: with 5 nodes, 2 go first and 3 second. With at least two nodes both
     * batches are non-empty, so the null return below is not reached.
     */
    private List<Map<String, CloudNodeUpgradeFileStatus>> distributeTakNode(){
        Set<String> serverIdSet = serverNodeMap.keySet();
        //返回值 新建
        List<Map<String, CloudNodeUpgradeFileStatus>> allBatchList = new ArrayList<>();
        if(serverIdSet.size() == 1){
            allBatchList.add(serverNodeMap);
            return allBatchList;
        }

        int total = serverNodeMap.size();
        int firstBatchNum = total/2;
        CloudUpgradeLogger.info("---第一批需要升级的节点数量为:"+firstBatchNum);
        Map<String, CloudNodeUpgradeFileStatus> firsetBatchMap = new HashMap<>();
        Map<String, CloudNodeUpgradeFileStatus> secondBtachMap = new HashMap<>();
        int index = 0;
        // Starts true and becomes false only when the CDN node of a front-end service falls into
        // the second batch; that drives the swap below.
        boolean CNDSecond = true;
        for(String serverId : serverIdSet){
            boolean CDNFirst = false;
            // Each id needs a ServerInfo; an empty lookup throws here, which reaches run's catch
            // block and fails the service.
            ServerInfo info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
            //如果是CDNIP，单独处理
            if(info.getMachineInfo().getIp().equals("10.0.22.16") && serverName.contains("e10-front")){
                CloudUpgradeLogger.info("CDN要求先升第一节点10.0.22.16");
                CDNFirst = true;
            }
            if(index<firstBatchNum){
                if(CDNFirst){
                    CNDSecond = true;
                }
                firsetBatchMap.put(serverId,serverNodeMap.get(serverId));
                CloudUpgradeLogger.info("firsetBatchMap:"+serverId);
            }else{
                if(CDNFirst){
                    CloudUpgradeLogger.info("---CDN升级16节点被放在了第二批，需要单独处理标识日志");
                    CNDSecond = false;
                }
                CloudUpgradeLogger.info("serverNodeMap:"+serverId);

                secondBtachMap.put(serverId,serverNodeMap.get(serverId));
            }
            index++;
        }
        // Guard for a split that leaves one batch empty.
        if(firsetBatchMap.size() < 1 || secondBtachMap.size() < 1){
            CloudUpgradeLogger.info("-----分批次出现异常，第一批次或者第二批有空值情况出现，请核查");
            return null;
        }

        // For a front-end service whose CDN node landed in the second batch, the batch order is
        // swapped so that the batch holding it runs first; the batch sizes stay as split.
        if(serverName.contains("e10-front")){
            //前端服务需要分批次，并且第一个批次必须是CDNIP为16的节点
            CloudUpgradeLogger.info("---前端升级，必须先升16节点");
            if(!CNDSecond) {
                CloudUpgradeLogger.info("_--处理CDN升级，放在第一批16节点");
                allBatchList.add(secondBtachMap);
                allBatchList.add(firsetBatchMap);
            } else {
                allBatchList.add(firsetBatchMap);
                allBatchList.add(secondBtachMap);
            }
        }else{
            allBatchList.add(firsetBatchMap);
            allBatchList.add(secondBtachMap);
        }
        return allBatchList;
    }

    public void hadleWeappCDN(){
    }


    /**
     * Node count of the service as known to ServerInfoManager for the upgrade action; 0 on any
     * lookup error.
     */
    public int getAllNodeNumber(String serverName){
        int nodeNumber = 0;
        try{
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
            nodeNumber = nodeNumber + serverInfoList.size();
            return nodeNumber;
        }catch(Exception e){
            CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
        }
        return 0;
    }

    /**
     * Collects the getIpPortServerName value of every node of the service; on a lookup error an
     * empty set is returned.
     */
    public Set<String> getFailedNodeSet(String serverName){
        //IP+PORT+serverName
        Set<String> falidSetNode = new HashSet<>();
        try{
            List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
            for(ServerInfo info : serverInfoList){
                String setValue = info.getIpPortServerName();
                falidSetNode.add(setValue);
            }
        }catch(Exception e){
            CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
        }

        return falidSetNode;

    }

    /**
     * Snapshot of the static counters for WebSocket pushes. The counters are read without the
     * CloudMessage lock, so values may come from different moments of concurrent updates.
     */
    public JSONObject getWsMessageObj() {
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode", CloudMessage.getTotalNode());
        messageObj.put("waitServer", CloudMessage.getWaitServer());
        messageObj.put("waitNode", CloudMessage.getWaitNode());
        messageObj.put("upgradeingServer", CloudMessage.getUpgradeingServer());
        //添加判断weaver-im模式，全量增量都走这个重启逻辑，单独处理,
        if(serverName.equals("weaver-im")){
            CloudUpgradeLogger.info("weaver-im是全部文件覆盖完成后重启，此刻只是文件覆盖完成，不代表服务重启成功");
            messageObj.put("successServer", 0);
            messageObj.put("successNode", 1);
            messageObj.put("upgradeingNode", 1);
        }else{
            messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode());
            messageObj.put("successServer", CloudMessage.getSuccessServer());
            messageObj.put("successNode", CloudMessage.getSuccessNode());
        }
        messageObj.put("failedServer", CloudMessage.getFailedServer());
        messageObj.put("failedNode", CloudMessage.getFailedNode());
        return messageObj;
    }

    /**
     * Builds a per-service message whose status is always the fixed upgrading text, whatever the
     * real step is.
     */
    public JSONObject getServerMsgObj(String content) {
        JSONObject object = new JSONObject();
        object.put("serverName", serverName);
        object.put("message", content);
        //升级中
        object.put("serverStatus","升级中");
        return object;
    }

}
