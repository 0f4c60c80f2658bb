package weaver.monitor.cloudupgrade.services;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudMonitorRecordSet;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

public class CloudUpgradeService {
    public static Set<String> chooseServiceSet;
    private static CloudMonitorRecordSet recordSet = new CloudMonitorRecordSet();

    public ServerAction action= ServerAction.getInstance();


    /**
     * 启动服务，返回是否启动成功
     */
    public boolean restart(Map<String, Object> requestMap){
        boolean startFlag=false;
        try {
            // Any exception from startServer is printed and reported as a failed start.
            startFlag=action.startServer(requestMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startFlag;
    }
    /**
     * 升级前停止服务，前端服务直接跳过
     * 停服异常时，IM服务视为停服成功
     *
     * @param nodeStatus
     * @return
     */
    public boolean stopUpgradeServer(ServerInfo nodeStatus) {
        Map<String, Object> params = new HashMap<>();
        boolean stopFlag = false;
        String serverId=nodeStatus.getId();
        CloudUpgradeLogger.info("开始停服操作:"+nodeStatus.getServerName()+"//serevrId:"+nodeStatus.getId());
        // Takes the first registry entry for the id. An empty result throws here, before the try,
        // so the IM fallback below does not apply to it.
        ServerInfo serverInfo=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0);
        try {
            boolean res = true;
            /**
             * 升级过程中不用停止e10-front服务
             */
            if("e10-front".equalsIgnoreCase(serverInfo.getServerName())){
                CloudUpgradeLogger.info("升级前停止服务,前端服务无需停止，已跳过");
                return true;
            }else{
                CloudUpgradeLogger.info("---开始停服");
                Map<String, Object> stopPar = new HashMap<>();
                stopPar.put("id", serverInfo.getId());
                res = ServerAction.getInstance().stopServer(stopPar);
                CloudUpgradeLogger.info("停服返回值信息res:"+res);
                if(res){
                    stopFlag=true;
                }
            }
            return stopFlag;
        } catch (Exception e) {
            e.printStackTrace();

            CloudUpgradeLogger.info("---停止服务出现异常:"+e.getMessage());
            // Only an exception while stopping is treated as success for IM. A false result from
            // stopServer still returns false.
            if("IM".equalsIgnoreCase(serverInfo.getServerName())){
               return true;
            }
            return false;
        }
    }




    public void ModifyNacosConfig(String targetPage,String taskId,Set<String> successServerForNacos) {
        return;
    }



    public static boolean isFullUpgradeFlag(String taskId, String serverName){
        CloudUpgradeLogger.info("根据传入的taskId:"+taskId+"和serverName:"+serverName+"获取是否是全量包升级");

        // This is a substring match, so any name that contains one of these words is never a full
        // upgrade.
        if(serverName.contains("gateway") || serverName.contains("e10-front") || serverName.contains("weaver-im")){
            CloudUpgradeLogger.info("--当前服务没有全量升级逻辑:"+serverName);
            return false;
        }else{
            // For example, task "t1" and server "s" give <unzip root>/t1/ecology/s. A full upgrade
            // means this folder exists but has no change-info subfolder.
            String serverNameUnzipPath=CloudConstant.CLOUD_UPGRADE_UNZIP_PATH+File.separator+taskId+File.separator+"ecology"+File.separator+serverName;
            File unzipChangeInfoDir=new File(serverNameUnzipPath);
            if(!unzipChangeInfoDir.exists()){
                CloudUpgradeLogger.info("--当前路径不存在解压文件包信息:" + serverNameUnzipPath);
                return false;
            }else{
                File changeInfoDir=new File(serverNameUnzipPath+File.separator+"change-info");
                if(changeInfoDir.exists()){
                    CloudUpgradeLogger.info("当前服务"+serverName+"非全量升级----");
                    return false;
                }else{
                    CloudUpgradeLogger.info(serverNameUnzipPath+"下不存在change-info目录，默认是全量升级");
                    return true;
                }
            }
        }
    }

    public JSONObject getWsMessageObj(){
        JSONObject messageObj=new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode",CloudMessage.getTotalNode());
        messageObj.put("waitServer",CloudMessage.getWaitServer());
        messageObj.put("waitNode",CloudMessage.getWaitNode());
        messageObj.put("upgradeingServer",CloudMessage.getUpgradeingServer());
        messageObj.put("upgradeingNode",CloudMessage.getUpgradeingNode());
        messageObj.put("successServer",CloudMessage.getSuccessServer());
        messageObj.put("successNode",CloudMessage.getSuccessNode());
        messageObj.put("failedServer",CloudMessage.getFailedServer());
        messageObj.put("failedNode",CloudMessage.getFailedNode());
        return messageObj;
    }

    public JSONObject getWsMessageObjFailWeaverIm() {
        JSONObject messageObj = new JSONObject();
        messageObj.put("totalServer", CloudMessage.getTotalServer());
        messageObj.put("totalNode", CloudMessage.getTotalNode());
        messageObj.put("waitServer", CloudMessage.getWaitServer());
        messageObj.put("waitNode", CloudMessage.getWaitNode());
        messageObj.put("upgradeingServer", CloudMessage.getUpgradeingServer());
        messageObj.put("upgradeingNode", CloudMessage.getUpgradeingNode());
        // The success and failure server counts are fixed at 0 and 1 instead of the stored
        // counters; node counts still come from CloudMessage.
        messageObj.put("successServer", 0);
        messageObj.put("successNode", CloudMessage.getSuccessNode());
        messageObj.put("failedServer", 1);
        messageObj.put("failedNode", CloudMessage.getFailedNode());
        return messageObj;
    }

    private void updateUpprocessStatus(String process_status,String taskId,String servername){
        CloudUPProcess process = new CloudUPProcess();
        process.setProcess_status(process_status);
    }
    public void updateCloudMessageByFailed(Set<String> faileServerSet) {
        // The totals are object values and the arithmetic below needs both, so nothing is updated
        // when either is missing.
        if(null == CloudMessage.getTotalNode() || null == CloudMessage.getTotalServer()){
            CloudUpgradeLogger.info("---无法获取内存中维护的升级推送消息列表updateCloudMessageByFailed");
            return ;
        }
        if(null != faileServerSet && faileServerSet.size()>=1){
            // Failures accumulate: the new set is added to the stored counters, so the same server
            // passed in two calls is counted twice.
            int failServerNumber = faileServerSet.size() + CloudMessage.getFailedServer();
            int failNodeNumber = getAllNodeNumber(faileServerSet) + CloudMessage.getFailedNode();
            CloudUpgradeLogger.info("failServerNumber:--> faileServerSet.size():"+faileServerSet.size()+"///CloudMessage.getFailedServer():"+CloudMessage.getFailedServer());
            CloudMessage.setFailedServer(failServerNumber);

            CloudUpgradeLogger.info("getAllNodeNumber(faileServerSet) :"+getAllNodeNumber(faileServerSet)+"//CloudMessage.getFailedNode():"+CloudMessage.getFailedNode());
            CloudMessage.setFailedNode(failNodeNumber);


            // Every server that has neither failed nor succeeded counts as upgrading, and waiting
            // servers are not subtracted. With 10 total, 5 failed and 4 succeeded, 1 is upgrading.
            int upgradeingServer = CloudMessage.getTotalServer() - failServerNumber - CloudMessage.getSuccessServer();
            CloudMessage.setUpgradeingServer(upgradeingServer);


            // Waiting nodes are derived rather than counted: total nodes minus failed, succeeded
            // and upgrading nodes. For example, 20 total, 6 failed, 8 succeeded and 4 upgrading
            // leaves 2 waiting.
            int waitNode = CloudMessage.getTotalNode() - failNodeNumber - CloudMessage.getSuccessNode() - CloudMessage.getUpgradeingNode();
            CloudMessage.setWaitNode(waitNode);
        }else{
            CloudUpgradeLogger.info("--没有对服务迭代开启文件升级线程失败的情况，比如内存中没有找到该服务的CloudServerUpgradeFileStatus无需继续更新失败节点信息-");
        }

    }

    public int getAllNodeNumber(Set<String> servernameList){
        int nodeNumber=0;
        for(String serverName:servernameList){
            try {
                CloudUpgradeLogger.info("getAllNodeNumber--->serverName:"+serverName);
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                if(null == serverInfoList || serverInfoList.size()==0){
                    // When no server has this name, it is treated as a package name, so "x" is
                    // looked up as "x.war" to find the server name. If that lookup also yields no
                    // list, the size call below throws and the catch returns 0.
                    serverName=recordSet.getServerNameByPackageName(serverName+".war");
                    serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                    ToolUpgradeLogger.info("包名和服务名差异过大：serverInfoList.size:"+serverInfoList.size());
                }
                nodeNumber+=serverInfoList.size();
            } catch (Exception e) {
                CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
                // Any lookup failure makes the whole result 0 and drops nodes already counted for
                // earlier servers, so the caller then adds no failed nodes.
                return 0;
            }
        }
        return nodeNumber;
    }

    public Set<String> getFailedNodeSet(Set<String> servernameList){
        Set<String> falidSetNode = new HashSet<>();

        for(String serverName:servernameList){
            try {
                // Unlike getAllNodeNumber, there is no package-name fallback here. A server whose
                // lookup throws is skipped and the rest are still collected. Entries are keyed by
                // ip, port and server name, so repeated nodes collapse.
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                for (ServerInfo info : serverInfoList) {
                    String setValue = info.getIpPortServerName();
                    falidSetNode.add(setValue);
                }
            } catch (Exception e) {
                CloudUpgradeLogger.info("getAllNodeNumber获取服务节点数异常，异常服务名为serverName:"+serverName+"///e.getMessage:"+e.getMessage());
            }
        }
        return falidSetNode;
    }


    public Map<String,List<ServerInfo>> getAllServiceNodeInfo(Set<String> upgradeServerSet,String taskId){
        Map<String,List<ServerInfo>> allServerMap=new HashMap<>();
        Map<String,CloudServerUpgradeFileStatus> cloudServerStatusMap=new HashMap<>();
        CloudUpgradeLogger.info("组装CloudServerUpgradeFileStatus开始，写入CloudTaskManager");
        for(String serverName:upgradeServerSet){
            try {
                CloudServerUpgradeFileStatus serverStatus=new CloudServerUpgradeFileStatus(taskId,serverName);
                List<ServerInfo> serverInfoList=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByServerName(serverName);
                if(null != serverInfoList && serverInfoList.size()>0){
                    Map<String,CloudNodeUpgradeFileStatus> cloudNodeStatusMap=new HashMap<>();
                    allServerMap.put(serverName,serverInfoList);
                    for(ServerInfo info:serverInfoList){
                        CloudUpgradeLogger.info("组装CloudNodeUpgradeFileStatus:"+info.getId()+"//"+serverName+"//info.getservername"+info.getServerName()+"//taskId:"+taskId);
                        CloudNodeUpgradeFileStatus nodeStatus=new CloudNodeUpgradeFileStatus(info.getId(),serverName,taskId);
                        cloudNodeStatusMap.put(info.getId(),nodeStatus);
                    }
                    serverStatus.setServerNodeStatusMap(cloudNodeStatusMap);
                }
                // A server with no nodes still gets a status entry, with no node map, but is left
                // out of the returned map.
                cloudServerStatusMap.put(serverName,serverStatus);
            } catch (Exception e) {
                CloudUpgradeLogger.info("--getAllServiceNodeInfo根据升级包文件夹名称获取所有升级节点信息失败serverName："+serverName);
                e.printStackTrace();
            }
        }
        if(cloudServerStatusMap.size()>0){
            CloudUpgradeLogger.info("---初始化CloudTaskManager中各个服务文件升级状态成功cloudServerStatusMap.size:"+cloudServerStatusMap.size());
            // The task manager's status map is replaced only when at least one server was
            // processed; otherwise the previous map stays.
            CloudTaskManager.setCloudServerStatusMap(cloudServerStatusMap);
        }else{
            CloudUpgradeLogger.info("---初始化TaskManager异常");
        }
        if(allServerMap.size()>0){
            return allServerMap;
        }else{
            // Returns null rather than an empty map when no requested server has nodes.
            return null;
        }
    }

    private JSONObject startParse(String taskId, String targetPage, WebSocketBody body, Map<String, String> upgradeServiceMap, String serverName) {
        SystemMigrationLogger.info("不再解析脚本，直接返回正常");
        return successed("脚本解析正常");
    }




    public synchronized static  JSONObject failed(String message){
        JSONObject resObj= new JSONObject();
        // Status 0 marks failure; successed uses 1 with the same keys.
        resObj.put("status",0);
        resObj.put("message",message);
        return resObj;
    }

    public synchronized static   JSONObject poolingRes(){
        JSONObject resObj= new JSONObject();
        // "false" is stored as a string, not a boolean.
        resObj.put("data","false");
        return resObj;
    }

    public synchronized static  JSONObject successed(String message){
        JSONObject resObj= new JSONObject();
        resObj.put("status",1);
        resObj.put("message",message);
        return resObj;
    }



    /**
     * 将目录下以包名命名的文件夹重命名为服务名，build文件夹重命名为e10-front
     * @param absDirPath
     */
    public static boolean changePackToServerName(String absDirPath){
        Map<String,String> pack_server_NameMap = getNameMatch();
        Set<String> allServerPackageName=pack_server_NameMap.keySet();
        CloudUpgradeLogger.info("开始对该目录下的文件夹名称重命名为服务名absDirPath:"+absDirPath+"///micro_server中获取到的映射关系数量为："+allServerPackageName.size());
        if(null != pack_server_NameMap && pack_server_NameMap.size()>=1){
            File serviceParentDir = new File(absDirPath);
            // absDirPath must name an existing directory, because listFiles returns null
            // otherwise.
            File[] serviceFiles= serviceParentDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Skips every entry whose name contains "public", not only an exact match.
                    if(pathname.getName().contains("public")){
                        return false;
                    }
                    return true;
                }
            });

            for (File file : serviceFiles) {
                String dirName = file.getName();
                if("build".equalsIgnoreCase(dirName)){
                    String e10_front_path=file.getParent()+File.separator+"e10-front";
                    File e10frontFile=new File(e10_front_path);
                    // File.renameTo does not replace an existing directory, so an old e10-front is
                    // deleted first. If that delete fails, the rename result is not checked and
                    // the method still returns true.
                    if(e10frontFile.exists() && e10frontFile.isDirectory()){
                        try {
                            FileUtils.deleteDirectory(e10frontFile);
                        } catch (IOException e) {
                            CloudUpgradeLogger.info("--删除已存在的e10-front文件夹报错"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    file.renameTo(new File(file.getParent()+File.separator+"e10-front"));
                }else{
                    // Entries that are neither "build" nor a known package name are left
                    // unchanged.
                    if(allServerPackageName.contains(dirName)){//文件夹名称为包名
                        String serverName=pack_server_NameMap.get(dirName);
                        CloudUpgradeLogger.info("---将文件夹："+dirName+"//修改为："+serverName);
                        file.renameTo(new File(file.getParent()+File.separator+serverName));
                    }
                }
            }
        }else{
            CloudUpgradeLogger.info("----无法从micro_server中获取升级包名和服务名的对应关系,暂停升级");
            return false;
        }
        return true;
    }

    /**
     * 将/sqlexecute/ecology/下这个目录下的包名文件夹重命名为服务名。
     * 服务名文件夹已存在时，将包名目录的文件拷贝到服务名目录下并删除包名目录
     *
     * @param chooseServiceSet
     * @return
     */
    public static boolean changeSqlExecuteDir(Set<String> chooseServiceSet){
        CloudUpgradeLogger.info("---开始修改sqlexecute/ecology/下本次升级的服务。");
        String sqlExecutePath=CloudConstant.sqlExecuteRootPath+ File.separator+"ecology";
        // The parameter, not the static field of the same name, drives this loop.
        for(String server_name:chooseServiceSet){
            // Front-end services have no extracted scripts and are skipped by substring match.
            if(server_name.contains("e10-front") || server_name.contains("weapp-build")){
                CloudUpgradeLogger.info("--前端服务不抽取脚本，跳过对该服务的重命名sqlexecute");
                continue;
            }
            String packageName=recordSet.getPackageNameByServerName(server_name);
            if (null == packageName || packageName.length()<1){
                CloudUpgradeLogger.info("--该服务"+server_name+"获取包名异常packageName:"+packageName);
                continue;
            }
            if(packageName.equals(server_name)){//包名与服务名一致时不需要修改该文件夹
                CloudUpgradeLogger.info("包名和服务名一致，这种情况不需要更改抽取脚本文件夹名称");
                continue;
            }
            CloudUpgradeLogger.info("changeSqlExecuteDir---->packageName:"+packageName+"////server_name:"+server_name);
            File packageDirFile=new File(sqlExecutePath+File.separator+packageName);
            File serverDirFile=new File(sqlExecutePath+File.separator+server_name);
            try {
                if(!packageDirFile.exists() || !packageDirFile.isDirectory()){
                    // A missing package folder is only logged, so the loop continues and the
                    // method can still return true.
                    CloudUpgradeLogger.info(sqlExecutePath+File.separator+packageName+"//不存在，或者不是一个文件夹");
                }else{
                    if(!serverDirFile.exists() || !serverDirFile.isDirectory()){
                        CloudUpgradeLogger.info("--对包名文件夹重命名为服务名");
                        packageDirFile.renameTo(new File(packageDirFile.getParent()+File.separator+server_name));
                    }else {
                        CloudUpgradeLogger.info("--服务名文件夹已存在,将包名下的文件拷贝到服务名下，拷贝成功后删除包名文件夹");
                        // When the server-name folder already exists, the package folder is merged
                        // into it and then deleted instead of renamed.
                        FileUtils.copyDirectory(packageDirFile,serverDirFile);
                        CloudUpgradeLogger.info("---将包名文件夹中的文件拷贝到服务名文件夹下，并删除包名文件夹");
                        FileUtils.deleteDirectory(packageDirFile);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                CloudUpgradeLogger.info("--对sqlexecute/ecology下的升级包重命名为服务名抛出异常"+e.toString());
                // Stops at the first failure; servers handled earlier in the loop stay renamed.
                return false;
            }
        }
       return true;
    }

}
