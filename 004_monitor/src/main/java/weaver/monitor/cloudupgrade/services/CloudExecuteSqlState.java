/*
 * Runs the SQL-script step of one cloud upgrade task across a set of services. executeSql first
 * calls getLatchNum, which registers a CloudSqlUpgradeStatus per resolvable service in
 * CloudTaskManager under the task id and counts the services that have a database. For each
 * service it then checks server info and the database name, initializes the upgrade tables, and
 * starts a CloudExecuteSql thread. When a service is skipped, it pushes a WebSocket message and
 * writes a stop record. It then polls CloudTaskManager every five seconds until every registered
 * status reports finished. The messageObj field is the shared progress payload sent with every
 * message and handed to each script thread.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import weaver.monitor.cloudupgrade.mappertable.entity.CloudSqlExecuteStop;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUpgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudServiceProcessMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudSqlExceptionMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudupgradeMapper;
import weaver.monitor.cloudupgrade.mappertable.mapper.UpTablesInitByChange;
import weaver.monitor.cloudupgrade.mappertable.mapper.UpgradeMapper;
import weaver.monitor.cloudupgrade.mappertable.repository.SqlFileLogInfoRepository;
import weaver.monitor.cloudupgrade.mappertable.repository.impl.SqlFileLogInfoRepositoryImpl;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.util.Util;
import weaver.monitor.websocket.WebSocketSender;

public class CloudExecuteSqlState {


    //执行线程
    private Thread executesqlThread = null;
    private SqlFileLogInfoRepository sqlFileLogInfoRepo = new SqlFileLogInfoRepositoryImpl();
    /**
     * Read by checkTaskIdFlag to get a task's upgrade step and cancel state.
     */
    private CloudupgradeMapper cloudupgradeMapper = new CloudupgradeMapper();
    private CloudServiceProcessMapper serviceProcessMapper = new CloudServiceProcessMapper();
    /**
     * Used by executeSql to create the upgrade tables, first in EM and then in the service's own
     * database, identified by its server id.
     */
    private UpgradeMapper upgradeMapper = new UpgradeMapper();
    /**
     * Shared progress payload: it is embedded as "messageObj" in every WebSocket message and
     * passed to each CloudExecuteSql thread. calcFailServer replaces it.
     */
    private JSONObject messageObj;

    /**
     * The object is kept by reference, so keys the caller adds later still show up in the messages
     * this instance sends.
     */
    public CloudExecuteSqlState(JSONObject object) {
        this.messageObj = object;
    }

    /**
     * 检查任务是否处于脚本执行步骤且未被取消
     */
    public boolean checkTaskIdFlag(String taskId) {
        // Returns true only when a record exists, its upgrade_step is "1" and its cancleStatus is
        // anything but "1". For example, step "1" with cancel "0" gives true, and step "2" gives
        // false.
        CloudUpgrade upgrade = cloudupgradeMapper.queryCloudUpgradeByTaskId(taskId);
        if (null != upgrade && upgrade.getUpgrade_step().equals("1") && !upgrade.getCancleStatus().equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 为计数器赋值
     */
    public int getLatchNum(Set<String> serverNameSet, String taskId) {
        // A null or empty set returns 0 without registering anything in CloudTaskManager. In that
        // case executeSql stops at its early return.
        if (null != serverNameSet && serverNameSet.size() > 0) {
            //统计有数据库的服务数量
            int index = 0;
            // Holds a status for every server whose info resolves, whether or not it has a
            // database. The polling loop in executeSql later waits on exactly these entries.
            Map<String, CloudSqlUpgradeStatus> upgradeStatusMap = new HashMap<>();
            for (String servername : serverNameSet) {
                try {
                    //获取MS serverId
                    ServerInfo info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(servername).get(0);
                    CloudUpgradeLogger.info("info----" + info.getId());
                    if (null == info || null == info.getId()) {
                        CloudUpgradeLogger.info("无法根据servername获取一个serverinfo");
                        continue;
                    }
                    CloudSqlUpgradeStatus upgradeStatus = new CloudSqlUpgradeStatus(info);
                    CloudUpgradeLogger.info("servername:" + servername + "//upgradeStatus" + upgradeStatus.getDbDirName() + "/" + upgradeStatus.serverId + "//" + upgradeStatus.servername);
                    upgradeStatusMap.put(servername, upgradeStatus);
                    // The status is already registered here, so a server without a database stays
                    // in the map but is not counted. Example: A has a database, B has none, C's
                    // lookup throws. The result is index 1, and the map holds A and B.
                    String dbname = new UpMicroServerManager().getDbNameByServerName(servername);
                    if (Util.isBlank(dbname)) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CloudUpgradeLogger.info("----通过服务名获取数据库类型失败:"+servername);
                    continue;
                }
                // Reached only when the server resolved and has a non-blank database name.
                index++;
            }
            //以taskId为键存储本次升级各服务的CloudSqlUpgradeStatus
            Map<String, Map<String, CloudSqlUpgradeStatus>> map = new HashMap<>();
            // The registered map is keyed by task id and then by server name. This is the same
            // lookup that getCloudSqlUpgradeStatus and the polling loop use.
            map.put(taskId, upgradeStatusMap);
            CloudUpgradeLogger.info("----开始注入本次升级的所有 CloudSqlUpgradeStatus:" + upgradeStatusMap.size());
            //注入到缓存中
            CloudTaskManager.setCloduUpgradeStatusMapMethod(map);
            // The count only decides whether executeSql goes on. It is not used as a latch
            // anywhere in the shown code.
            return index;
        }
        return 0;
    }

    private CloudUPProcessMapper processMapper = new CloudUPProcessMapper();

    /**
     * 根据类型设置升级进程状态
     *
     * @param type
     * @param servername
     * @param taskId
     */
    public void updateUpProcess(int type, String servername, String taskId) {
        // Type 2 is passed when the polling loop sees a server finished, and type 3 when a server
        // is skipped. Any other type leaves the new CloudUPProcess untouched, and servername and
        // taskId are not read.
        CloudUPProcess process = new CloudUPProcess();
        if (2 == type) {
            process.setSqlexecute_status("2");
        } else if (3 == type) {
            process.setProcess_status("3");
        }
    }

    //计算失败服务
    public synchronized JSONObject calcFailServer(JSONObject object) {
        // Concatenation turns a missing key into the text "null", so parseInt throws. The catch
        // only logs, and the value stays unchanged. Example: "2" becomes 3.
        String falieServer = object.get("failedServer") + "";
        try {
            int faileSer = Integer.parseInt(falieServer);
            object.put("failedServer", faileSer + 1);
        } catch (Exception e) {
            CloudUpgradeLogger.info("---脚本执行失败，更新计算服务升级失败信息抛出异常" + e.getMessage());
        }
        // Replacing the shared payload makes every later message from this instance carry the new
        // failure count. The method is synchronized, so increments from several threads do not
        // interleave.
        this.messageObj = object;
        return object;
    }

    /**
     * One body and one serverMsgObj are reused for all servers, and each branch overwrites
     * serverName, message and serverStatus before sending. A skipped server is marked finished in
     * CloudTaskManager, so the polling loop does not wait for it. A started thread's status is not
     * marked finished by this method.
     */
    public JSONObject executeSql(Map<String, String> serviceMap, String taskId, String targetPage, String operationType) {
        JSONObject serverMsgObj = new JSONObject();
        JSONObject object = new JSONObject();
        WebSocketBody body = new WebSocketBody();
        CloudUpgradeLogger.info("--脚本执行CloudExecuteSqlState-----serviceMap.size:" + serviceMap.size());
        Set<String> serverNameSet = serviceMap.keySet();
        body.setStep("3");
        //为计数器赋值
        int latchDown = getLatchNum(serverNameSet, taskId);
        // This early return uses the string "1" as status, while successed puts the number 1.
        if (latchDown < 1) {
            CloudUpgradeLogger.info("----没有需要执行脚本的服务");
            object.put("message", "没有需要执行脚本的服务,继续下一步");
            object.put("status", "1");
            return object;
        }
        CloudUpgradeLogger.info("latchDown数量为：" + latchDown);
        for (String servername : serverNameSet) {
            CloudUpgradeLogger.info("--servername:" + servername);
            // Returns the status that getLatchNum registered. A server that getLatchNum dropped
            // has none.
            CloudSqlUpgradeStatus upgradeStatus = CloudTaskManager.getCloudSqlUpgradeStatus(taskId, servername);
            try {
                // Reading servername throws when no status was registered, and the catch turns
                // that into a stop record and skips the server. Such a server is also absent from
                // the polled map, so nothing waits on it.
                CloudUpgradeLogger.info("upgradeStatus.serverName:" + upgradeStatus.servername);
            } catch (Exception e) {
                CloudUpgradeLogger.info("---upgradeStatus注入异常，请检查" + servername + "服务Nacos获取是否正常");
                try {
                    insertSqlExecuteStopRecord(taskId, servername, "upgradeStatus注入异常,请检查服务Nacos获取是否正常");
                }catch (Exception es){
                    CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                }
                e.printStackTrace();
                continue;
            }
            serverMsgObj.put("serverName", servername);
            //获取MS serverId
            ServerInfo info;
            try {
                // An empty lookup result throws at get(0) and lands in the catch below instead of
                // this null branch.
                info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(servername).get(0);
                if (null == info || null == info.getId()) {
                    serverMsgObj.put("serverStatus", "脚本执行失败");
                    serverMsgObj.put("message", "无法根据servername获取一个serverinfo");
                    CloudUpgradeLogger.info("无法根据servername获取一个serverinfo");
                    body.setContent("无法根据servername获取一个serverinfo");
                    JSONObject data = new JSONObject();
                    // fastjson keeps references, so keys put later into serverMsgObj or messageObj
                    // still appear in this payload.
                    data.put("messageObj", messageObj);
                    data.put("serverMsg", serverMsgObj);
                    body.setData(data);
                    upgradeStatus.setUpgradeFinished(true);
                    new WebSocketSender().send(body,targetPage);
                    upgradeStatus.setUpgradeFinished(true);
                    // Writes the finished flag back into CloudTaskManager so the polling loop
                    // stops waiting for this server.
                    CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);

                    try {
                        insertSqlExecuteStopRecord(taskId, servername, "无法根据servername获取一个serverinfo信息");
                    }catch (Exception es){
                        es.printStackTrace();
                        CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                    }

                    continue;
                }
            } catch (Exception e) {
                // Unlike the null-info branch, this one also calls updateUpProcess with type 3.
                // upgradeStatus comes from the cache, so setting it finished affects the polled
                // map.
                CloudUpgradeLogger.info("----通过服务名获取数据库类型失败:"+servername);
                serverMsgObj.put("message", "获取当前服务数据库类型失败,停止升级");
                body.setContent("获取当前服务数据库类型失败,不进行脚本执行,开始下一个服务执行脚本:");
                serverMsgObj.put("serverStatus", "脚本执行失败");
                JSONObject data = new JSONObject();
                data.put("messageObj", messageObj);
                data.put("serverMsg", serverMsgObj);
                body.setData(data);
                upgradeStatus.setUpgradeFinished(true);
                new WebSocketSender().send(body,targetPage);

                try {
                    insertSqlExecuteStopRecord(taskId, servername, "获取当前服务数据库类型失败");
                }catch (Exception es){
                    es.printStackTrace();
                    CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                }

                //更新当前升级进程信息
                updateUpProcess(3, servername, taskId);
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);

                continue;
            }
            //判断当前服务是否包含数据库，没有数据库则不执行脚本
            String dbname = "";
            try {
                dbname = new UpMicroServerManager().getDbNameByServerName(servername);
            } catch (Exception e) {
                e.printStackTrace();
                CloudUpgradeLogger.info("CloudExecuteSqlState-->UpMicroServerManager().getDbNameByServerName(servername)抛出异常:servername" + servername);
            }
            if (Util.isBlank(dbname)) {
                CloudUpgradeLogger.info("当前服务没有数据库,不执行脚本,开始下一个服务执行脚本:" + servername);
                serverMsgObj.put("message", "当前服务没有数据库,不执行脚本,开始下一个服务执行脚本");
                body.setContent("当前服务没有数据库,不执行脚本,开始下一个服务执行脚本");
                JSONObject data = new JSONObject();
                data.put("messageObj", messageObj);
                data.put("serverMsg", serverMsgObj);
                body.setData(data);
                // serverStatus is put after data was built, and it still appears in the message
                // because data holds the same object.
                serverMsgObj.put("serverStatus", "脚本执行失败");
                new WebSocketSender().send(body,targetPage);
                upgradeStatus.setUpgradeFinished(true);
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);

                updateUpProcess(3, servername, taskId);
                continue;
            }
            try {
                CloudUpgradeLogger.info("初始化EC EM 中 CLOUD_UP_UPGRADE表.... new UpTablesInitByChange().initTablesInEc(info.getId()):"+info.getId());
                //初始化升级工具相关表
                new UpTablesInitByChange().initTablesInEc(info.getId());
                CloudUpgradeLogger.info("---- UpTablesInit().UpTablesInitByChange(info.getId())结束");
                //创建EM表
                upgradeMapper.createTableInEm();
                try {
                    //在服务数据库中创建EC表
                    upgradeMapper.createTableInEc(info.getId());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    CloudUpgradeLogger.info("在对方数据库创建用表失败");

                }
            } catch (Exception e) {
                upgradeStatus.setUpgradeFinished(true);
                CloudUpgradeLogger.info("脚本执行初始化升级工具相关表失败CLOUD_UP_UPGRADE");
                serverMsgObj.put("message", "脚本执行初始化升级工具相关表失败CLOUD_UP_UPGRADE");
                body.setContent("脚本执行初始化升级工具相关表失败CLOUD_UP_UPGRADE");
                serverMsgObj.put("serverStatus", "脚本执行失败");
                JSONObject data = new JSONObject();
                data.put("messageObj", messageObj);
                data.put("serverMsg", serverMsgObj);
                body.setData(data);
                new WebSocketSender().send(body,targetPage);
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);
                try {
                    insertSqlExecuteStopRecord(taskId, servername, "脚本执行初始化升级工具相关表失败CLOUD_UP_UPGRADE");
                }catch (Exception es){
                    es.printStackTrace();
                    CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                }
                // A table-initialization failure skips only this server. Its status is already
                // marked finished, so the polling loop below does not wait for it.
                continue;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("taskId", taskId);
            params.put("targetPage", targetPage);

            // info is non-null here, because the earlier checks would have skipped the server
            // otherwise.
            String serverId = info.getId();
            params.put("serverId", serverId);
            try {
                if (null != info.getId() && info.getId().length() > 0) {
                    // Second initialization of the same tables. Unlike the first, a failure here
                    // ends executeSql at once with status 0, skips the polling loop and leaves
                    // threads already started for earlier servers running unwatched.
                    new UpTablesInitByChange().initTablesInEc(info.getId());
                }
            } catch (Exception exception) {
                exception.printStackTrace();

                //插入当前异常数据到表
                try {
                    insertSqlExecuteStopRecord(taskId,servername,"initTablesInEc初始化对应服务数据库失败");
                }catch (Exception es){
                    es.printStackTrace();
                    CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                }
                CloudUpgradeLogger.info("----UpTablesInit().initTablesInEc初始化对应服务数据库失败:" + exception.getMessage());
                return failed("初始化升级工具相关表失败！");
            }
            params.put("operationType", operationType);
            params.put("servername", servername);
            try {
                // upgradeStatus is non-null here, because the earlier read of servername would
                // have skipped the server otherwise.
                if (null != upgradeStatus && null != upgradeStatus.servername) {
                    CloudUpgradeLogger.info("多线程执行脚本开始");
                    //判断当前是否是全量升级
                    boolean isFullUpgradeFlag = CloudUpgradeService.isFullUpgradeFlag(taskId, servername);
                    CloudExecuteSql executesql = new CloudExecuteSql(params, messageObj,isFullUpgradeFlag);
                    // The field keeps only the most recently started thread, and executeSql does
                    // not join it. Completion is read from CloudTaskManager instead.
                    executesqlThread = new Thread(executesql);
                    executesqlThread.start();
                }else{
                    CloudUpgradeLogger.info("----未注入CloudSqlUpgradeStatus到CloudTaskManager,停止该服务执行脚本");
                    try {
                        insertSqlExecuteStopRecord(taskId, servername, "注入CloudSqlUpgradeStatus到CloudTaskManager,停止该服务执行脚本");
                    }catch (Exception es){
                        es.printStackTrace();
                        CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                    }
                    upgradeStatus.setUpgradeFinished(true);
                    CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);

                }
            } catch (Exception e) {
                // A failure to create or start the thread marks the server finished, so the loop
                // below does not wait for it.
                e.printStackTrace();
                CloudUpgradeLogger.info("开启多线程脚本执行异常serverName:" + servername + "///异常点为:" + e.getMessage());
                serverMsgObj.put("message", "开启多线程脚本执行异常serverName:" + servername);
                body.setContent("开启多线程脚本执行异常serverName:" + servername);
                JSONObject data = new JSONObject();
                data.put("messageObj", messageObj);
                data.put("serverMsg", serverMsgObj);
                body.setData(data);
                serverMsgObj.put("serverStatus", "脚本执行失败");
                new WebSocketSender().send(body,targetPage);
                upgradeStatus.setUpgradeFinished(true);
                CloudTaskManager.updateStatusByTaskIdAndServerName(taskId, servername, upgradeStatus);
                try {
                    insertSqlExecuteStopRecord(taskId, servername, "开启多线程脚本执行异常"+"CloudExecuteSqlState"+e.getMessage());
                }catch (Exception es){
                    CloudUpgradeLogger.info("----插入CLOUD_SQLEXECUTE_STOP数据异常:" + es.getMessage());
                }
            }
        }
        try {
            boolean flag = true;
            //记录已更新过升级进度的服务
            Set<String> updateProcessFlagSet = new HashSet<>();
            // Each pass re-reads the map from CloudTaskManager, so changes made by the script
            // threads are picked up.
            while (flag) {
                Map<String, CloudSqlUpgradeStatus> sqlStateMap = CloudTaskManager.getCloudSqlUpgradeStatusMap(taskId);

                CloudUpgradeLogger.info("阻塞获取本次所有需要执行脚本的服务，直到所有服务执行完成taskId:"+taskId+"//serverName:"+sqlStateMap);
                // A missing or empty map is reported as success, for example when the task's
                // entries were removed after a forced stop.
                if(null == sqlStateMap || sqlStateMap.size() < 1){
                    CloudUpgradeLogger.info("---通过taskId获取本次升级状态Map异常taskId:"+taskId);
                    return successed("cloudUpgradeStatusMap为空,没有服务需要执行升级脚本，或者当前升级被强制停止");
                }
                Set<String> serverSet = sqlStateMap.keySet();
                // Despite the name, true means at least one server is still running. If any status
                // is unfinished, another pass follows.
                boolean finshSql = false;
                for (String servernameKey : serverSet) {
                    CloudSqlUpgradeStatus status = sqlStateMap.get(servernameKey);
                    if (status.getUpgradeFinished()==false) {
                        finshSql = true;
                    }else{
                        CloudUpgradeLogger.info("---当前服务脚本执行线程结束，服务名："+servernameKey);
                        // The set makes sure updateUpProcess(2) runs once per server, even though
                        // a finished server is seen again on every later pass.
                        if(!updateProcessFlagSet.contains(servernameKey)){
                            updateUpProcess(2,servernameKey,taskId);
                            updateProcessFlagSet.add(servernameKey);
                        }
                    }
                }
                if (!finshSql) {
                    flag = false;
                }
                // The sleep also runs after the last pass, so the method returns about five
                // seconds after the final server finishes. Example: two of three finished keeps
                // looping, and all three finished ends after one more sleep.
                Thread.sleep(5 * 1000);
            }
            CloudUpgradeLogger.info("---所有服务脚本执行线程都已退出");
            return successed("升级脚本执行完毕");
        } catch (InterruptedException e) {
            e.printStackTrace();
            CloudUpgradeLogger.info("所有服务升级失败,脚本无法执行,请排查日志");
            return failed("所有服务升级失败,脚本无法执行,请排查日志");
        }
    }

    private CloudSqlExceptionMapper exceptionMapper = new CloudSqlExceptionMapper();

    /**
     * 记录CloudSQlExecuteStop表数据
     * @param taskId
     * @param servername
     * @param error
     */
    private void insertSqlExecuteStopRecord(String taskId,String servername,String error) {
        // Builds one stop record with the current time, task id, server name and error text.
        // Exceptions from the insert propagate, which is why every caller wraps this call in its
        // own try.
        CloudSqlExecuteStop executeStop = new CloudSqlExecuteStop();
        executeStop.setCreate_time(TimeUtil.getCurrentTimeString());
        executeStop.setTaskId(taskId);
        executeStop.setServerName(servername);
        executeStop.setExceptionError(error);

        exceptionMapper.insertIntoTableEMonitor(executeStop);
    }

    /**
     * Runs one server's scripts under a fixed task id and server id. It registers the status map
     * itself, since getLatchNum is not used here, then starts CloudExecuteSql with the
     * full-upgrade flag false and returns without waiting.
     */
    public static void weaverIMSqlTest() {

        JSONObject messageObj = new JSONObject();
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", "testweaverim");
        params.put("targetPage", "testweaverim");
        params.put("serverId", "65b75abd4963225a5999aa8545e547e1");
        Map<String, CloudSqlUpgradeStatus> upgradeStatusMap = new HashMap<>();
        ServerInfo info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID("65b75abd4963225a5999aa8545e547e1").get(0);
        CloudSqlUpgradeStatus upgradeStatus = new CloudSqlUpgradeStatus(info);
        params.put("operationType", "1");
        params.put("servername", info.getServerName());
        CloudUpgradeLogger.info("servername:" + info.getServerName() + "//upgradeStatus" + upgradeStatus.getDbDirName() + "/" + upgradeStatus.serverId + "//" + upgradeStatus.servername);
        upgradeStatusMap.put(info.getServerName(), upgradeStatus);

        Map<String, Map<String, CloudSqlUpgradeStatus>> map = new HashMap<>();
        map.put("testweaverim", upgradeStatusMap);
        CloudUpgradeLogger.info("----开始注入本次升级的所有 CloudSqlUpgradeStatus:" + upgradeStatusMap.size());
        //注入到缓存中
        CloudTaskManager.setCloduUpgradeStatusMapMethod(map);
        CloudExecuteSql executesql = new CloudExecuteSql(params, messageObj,false);
        Thread executesqlThread = new Thread(executesql);
        executesqlThread.start();
    }

    /**
     * @param message 消息内容
     * @description: 返回失败信息
     * @return: JSONObject
     */
    public static synchronized JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        // Failure results use the number 0 as status. Both helpers are static and return a new
        // object on each call.
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * @param message 消息内容
     * @description: 返回成功信息
     * @return: JSONObject
     */
    public static synchronized JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        // Success results use the number 1 as status, whereas executeSql's early return uses the
        // string "1".
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }


}
