/*
 * Carries out the package-transfer step of an upgrade task; every other State operation here
 * returns null. transferPackage walks the task's selected servers in order, checks each one's
 * connection, records its upload directory and decides whether the task's single package must be
 * sent to it. It queues a TransferUpgTask only for non-master servers that lack the file, skipping
 * any machine that already has one queued. The queued tasks run on a five-thread pool through a
 * CompletionService, each result is pushed over the task's websocket as it finishes, and the first
 * failed result is returned. When an upload fails, the task checks the connection and disk space
 * again so the error it reports is more specific.
 */
package weaver.monitor.upgrade.microup.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.infracore.util.MathUtil;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.netty.entity.WSMsgBody;
import weaver.monitor.rule.netty.handler.WebSocketUtil;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.entity.State;
import weaver.monitor.util.Util;

/**
 * taskManager, upCheckServerUtil, percent, uplogger, buildWsMsg, failed and successed are not
 * declared here, so they come from State.
 */
public class TransferPackageState extends State {
    private static Logger logger = LogManager.getLogger(TransferPackageState.class);

    /**
     * This state does not handle this operation and returns null, so callers get no result from
     * it.
     */
    @Override
    public JSONObject createTask(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject startUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject stopUpgrade(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject uploadPackage(HttpServletRequest request) {
        return null;
    }
    @Override
    public JSONObject weaverPackageUpNext(HttpServletRequest request) {
        return null;
    }
    @Override
    public JSONObject verifyCheckCode(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject getAllServers(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject selectServers(HttpServletRequest request) {
        return null;
    }

    /**
     * Needs a "taskId" request attribute naming an existing task. Returns the first failure met,
     * or a success once every needed upload has finished.
     */
    @Override
    public JSONObject transferPackage(HttpServletRequest request) {
        String taskId = (String) request.getAttribute("taskId");
        UpTask upTask=taskManager.getUpTaskByTaskId(taskId);
        WebSocketUtil webSocket=upTask.webSocket;
        List<String> selectedServerIds=upTask.getAllSelectServerIds();
        // index counts every selected server, including those later skipped by the continue
        // statements, because it is increased before those checks.
        int index=0;
        int total=selectedServerIds.size();
        Set<String> usefulPgCodes=new HashSet<>();
        Map<String,Set<String>> machineIdAndPgCodeMap=new HashMap<>();
        ExecutorService executorService=Executors.newFixedThreadPool(5);//使用ExecutorService对任务进行具体控制
        CompletionService<JSONObject> completionService=new ExecutorCompletionService<>(executorService);
        List<Callable<JSONObject>> transferTasks=new ArrayList<Callable<JSONObject>>();
        try{
            for(String serverId: selectedServerIds){
                UpProcess upProcess=upTask.getUpProcessById(serverId);
                UpServerInfo serverInfo=upProcess.getUpServerInfo();
                String machineId=serverInfo.getMachineInfo().getId();
                String currentOperation="传输补丁包文件";
                index++;
                percent=MathUtil.floatDivide(1,total)*upTask.getPercentBase()*index+upTask.getPercent();
                WSMsgBody wsMsgBody=buildWsMsg(serverInfo).change(currentOperation,"开始传输补丁包",percent,index,total);
                //服务器与升级进程连接检查
                Map<String, Object> params=new HashMap<String, Object>();
                params.put("taskId",taskId);
                params.put("serverId",serverId);
                JSONObject json_connect=upCheckServerUtil.checkOneServerConnect(serverId,"e-monitor-robot-upgrade", params);
                // A status of 0 from the connection check stops the whole step: later servers are
                // not checked and nothing queued so far is sent.
                if(json_connect.getIntValue("status")==0)
                    return json_connect;
                //记录uploadDirPath，不影响其他，后续试用
                String uploadDirPath= Util.null2String(json_connect.getString("uploadDirPath"));
                upProcess.setUploadDirPath(uploadDirPath);
                String wesPgName="";
                String zipPgName="";
                try{
                    List<UpPackageFile> list=upTask.getUpgradePackages();
                    // Exactly one package is required, so both an empty list and several packages
                    // fail here.
                    if(list.size()!=1)
                        return failed("本次升级补丁包个数出现异常："+list.toString());
                    UpPackageFile upg=list.get(0);
                    wesPgName=upg.getPgFileName();
                    // The remote check asks for the file under its .zip name, so "a.wes" is looked
                    // up as "a.zip"; wesPgName stays the name shown in messages.
                    zipPgName=wesPgName.replace(".wes",".zip");
                    // A server whose process does not list this package code is skipped, and the
                    // code is not added to usefulPgCodes for it.
                    if(!upProcess.getPgCodes().contains(upg.getPgCode()))
                        continue;
                    //若其他服务器中出现同服务器中，相同的补丁包，则无需再次传包，至传输队列后通知即可
                    if(machineIdAndPgCodeMap.get(machineId)!=null&&machineIdAndPgCodeMap.get(machineId).contains(upg.getPgCode())){
                        webSocket.send(wsMsgBody.change(currentOperation,"补丁包:"+wesPgName+"已在传输队列中，准备传输！"),UpTask.targetPage,0,true);
                        continue;
                    }
                    usefulPgCodes.add(upg.getPgCode());
                    String decryptPgFullPath=upg.getDecryptPgFullPath();
                    webSocket.send(wsMsgBody.change(currentOperation,"开始传输补丁包:"+wesPgName),UpTask.targetPage,20);
                    // A value of 0 marks a server that needs the file sent. Any other value is
                    // treated as the master node and only gets a message.
                    if(upProcess.getInMonitorMaster()==0){
                        //先判断子节点包是否存在，若已经存在，则直接完成
                        Map<String, Object> pgCheckParams = new HashMap<>();
                        // The remote side gets the decrypted file's byte length as a string plus
                        // the zip name. If it reports a match, no task is queued, but the machine
                        // is still recorded below.
                        pgCheckParams.put("pgLength",new File(decryptPgFullPath).length()+"");
                        pgCheckParams.put("pgName",zipPgName);
                        boolean pgAlreadyExsit=upCheckServerUtil.checkPgAlreadyExsit(serverId,"e-monitor-robot-upgrade", pgCheckParams);
                        if(pgAlreadyExsit){
                            webSocket.send(wsMsgBody.change(currentOperation,"子节点包已经存在,无需传包!"),UpTask.targetPage,20);
                        }else{
                            transferTasks.add(new TransferUpgTask(taskId,serverInfo.getServerId(),serverInfo.getMachineInfo().getIp(),upProcess.getUploadDirPath(),decryptPgFullPath));
                        }
                        //后续根据该info拼装
                        if(machineIdAndPgCodeMap.get(machineId)==null){
                            Set<String> pgCodeSet=new HashSet<>();
                            pgCodeSet.add(upg.getPgCode());
                            machineIdAndPgCodeMap.put(machineId,pgCodeSet);
                        }else {
                            Set<String> pgCodeSet=machineIdAndPgCodeMap.get(machineId);
                            // The set is replaced by an enlarged copy rather than changed in
                            // place; the map ends up holding the same codes either way.
                            Set<String> newPgCodeSet=new HashSet<>(pgCodeSet);
                            newPgCodeSet.add(upg.getPgCode());
                            machineIdAndPgCodeMap.put(machineId,newPgCodeSet);
                        }
                    }else{
                        webSocket.send(wsMsgBody.change(currentOperation,"当前服务为主节点,无需传包!"),UpTask.targetPage,20);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    logger.error("",e);
                    webSocket.send(wsMsgBody.change("传输补丁包文件","传输补丁包:"+wesPgName+"出现异常!"+e),UpTask.targetPage,20);
                    return failed("传输补丁包:"+wesPgName+"出现异常!"+e);
                }
            }
            //开始传包
            try{
                if(transferTasks.size()>0){
                    for(Callable<JSONObject> task: transferTasks){
                        // Each queued task is submitted to the completion service, which runs it
                        // on the pool and delivers its future to take() when it completes.
                        completionService.submit(task);
                    }
                    //利用List存储执行结果jsonObject
                    List<JSONObject> errResJson=new ArrayList<>();
                    try{
                        WSMsgBody wsMsgBody=new WSMsgBody().change("等待补丁包传输完成","等待补丁包传输完成...",percent,index,total);
                        webSocket.send(wsMsgBody,UpTask.targetPage,20);
                        // take() is called exactly once per submitted task and blocks until the
                        // next task finishes, so results are reported in completion order, not
                        // submit order.
                        for(int i=0;i<transferTasks.size();i++){
                            Future<JSONObject> completedFuture=completionService.take();//take()阻塞属性，重点关注获取的结果的完成情况即可，根据返回的msg以及status进行websocket的推送
                            JSONObject transferRes=completedFuture.get();
                            // This lookup depends on every TransferUpgTask result carrying
                            // "serverId", including its failure results.
                            String serverId=transferRes.getString("serverId");
                            String msg=transferRes.getString("message");
                            UpServerInfo serverInfo=upTask.getUpProcessById(serverId).getUpServerInfo();
                            wsMsgBody=buildWsMsg(serverInfo).change("等待补丁包传输完成",msg,percent,index,total);
                            webSocket.send(wsMsgBody,UpTask.targetPage,20);
                            if(transferRes.getIntValue("status")!=1){
                                errResJson.add(transferRes);
                            }
                        }
                    }catch (InterruptedException | ExecutionException e){
                        e.printStackTrace();
                        return failed("等待补丁包传输过程中，出现异常："+e.getMessage());
                    }
                    if(errResJson.size()>0) return errResJson.get(0);//传输失败时候，认为是当前服务器传包失败！直接return
                }
            }catch (Exception e){
                e.printStackTrace();
                return failed("传输补丁包失败！等待补丁包传输过程中，出现异常："+e.getMessage());
            }finally {//确保ExecutorService关闭
                executorService.shutdown();
            }
            //过滤掉本次未使用的补丁包编码
            List<String> pgCodes=upTask.getUpgradePackages().stream().map(UpPackageFile::getPgCode).collect(Collectors.toList());
            for(Iterator<String> iterator=pgCodes.iterator();iterator.hasNext();){
                String pgCode=iterator.next();
                if(!usefulPgCodes.contains(pgCode))
                    iterator.remove();
            }
        }catch(Exception e){
            e.printStackTrace();
            return failed("传输补丁包失败！");
        }
        return successed("传输补丁包完成!");
    }
    /**
     * Returns true only when resp is JSON whose "status" is 1. A null, malformed or non-1 response
     * gives false. A missing "status" makes the Integer compare throw while unboxing, which is
     * caught and also gives false.
     */
    private boolean parseRs(String resp) {
        try {
            if(resp==null) return false;
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * As an inner class it reads the enclosing state's taskManager, upCheckServerUtil and
     * uplogger. call() returns a JSON result instead of throwing for ordinary upload failures.
     */
    class TransferUpgTask implements Callable<JSONObject>{
        private String taskId;
        private String serverId;
        private String ip;
        private String uploadDirPath;
        private String sourceFullPath;
        public TransferUpgTask(String taskId,String serverId,String ip,String uploadDirPath,String sourceFullPath){
            this.taskId=taskId;
            this.serverId=serverId;
            this.ip=ip;
            this.uploadDirPath=uploadDirPath;
            this.sourceFullPath=sourceFullPath;
        }
        @Override
        public JSONObject call() throws Exception {
            // Sends the single file at sourceFullPath to the node at ip, with uploadDirPath as the
            // destination directory.
            String resp= HttpClient.postUpdateSecurity(ip,false,uploadDirPath, Arrays.asList(sourceFullPath));
            //通过字段serverId进行区分，方便发送websocket到前端
            JSONObject resJson=new JSONObject();
            // serverId goes in first so that every result built below, success or failure, tells
            // the collector which server it belongs to.
            resJson.put("serverId",serverId);
            uplogger.info("往"+ip+"服务器上传输补丁包，返回结果信息："+Util.null2String(resp));
            if (!parseRs(resp)){
                UpTask upTask=taskManager.getUpTaskByTaskId(taskId);
                UpProcess upProcess=upTask.getUpProcessById(serverId);
                // Index 0 relies on the single-package rule that transferPackage already checked.
                UpPackageFile upg=upTask.getUpgradePackages().get(0);
                UpServerInfo upServerInfo=upProcess.getUpServerInfo();
                String decryptPgFullPath=upg.getDecryptPgFullPath();
                //先进行连通性检查，对上传路径进行磁盘空间校验
                //服务器与升级进程连接检查
                Map<String, Object> params=new HashMap<String, Object>();
                params.put("taskId",taskId);
                params.put("serverId",serverId);
                JSONObject json_connect=upCheckServerUtil.checkOneServerConnect(serverId,"e-monitor-robot-upgrade", params);
                // A failed connection check is returned with its own fields copied over serverId.
                if(json_connect.getIntValue("status")==0){
                    resJson.putAll(json_connect);
                    return resJson;
                }
                try{
                    Map<String, Object> diskSpaceParams=new HashMap<>();
                    diskSpaceParams.put("path",upProcess.getUploadDirPath());
                    String checkDiskSpaceResp=HttpClient.doPostSecurity("getFreeDiskSpace", "e-monitor-robot-upgrade", ip, diskSpaceParams, 889032704, 1000 * 60 * 60*24);
                    // A blank response or a missing "freeDiskSpace" skips the space check and
                    // falls through to the generic failure.
                    if(!Util.isBlank(checkDiskSpaceResp)){
                        JSONObject json=JSON.parseObject(checkDiskSpaceResp);
                        Double freeDisk=json.getDouble("freeDiskSpace");
                        // File length is turned into gigabytes, the unit the message shows. A
                        // 2,147,483,648-byte file gives 2.0, so a reported 1.5 fails here.
                        if(freeDisk!=null&&freeDisk<((double)new File(decryptPgFullPath).length()/1024/1024/1024)){
                            resJson.putAll(failed("服务"+upServerInfo.getServerName()+"（ip:"+ip+"），路径"+upProcess.getUploadDirPath()+"，磁盘空间不足（剩余"+freeDisk+"G）"));
                            return resJson;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    logger.error("",e);
                    resJson.putAll(failed("服务"+upServerInfo.getServerName()+"（ip:"+ip+"），无法获取补丁包检测信息异常："+e.getMessage()));
                    return resJson;
                }
                // The file name is turned back to .wes, so "a.zip" is reported as "a.wes", and the
                // raw response is appended.
                resJson.putAll(failed("传输补丁包:"+new File(sourceFullPath).getName().replace(".zip",".wes")+"到代理节点："+ip+"失败！"+"错误信息："+resp));
            }else{
                resJson.putAll(successed("传输补丁包:"+new File(sourceFullPath).getName().replace(".zip",".wes")+"到代理节点："+ip+"成功!"));
            }
            return resJson;
        }
    }
    /**
     * As with the other operations besides transferPackage, this one is not handled here and
     * returns null.
     */
    @Override
    public JSONObject stopServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject checkDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject customerVerifyDbBak(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject unzipPackage(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakFiles(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject bakDB(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject overwriteFile(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject executeSql(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject continueExecute(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject restartServer(HttpServletRequest request) {
        return null;
    }

    @Override
    public JSONObject lastWork(HttpServletRequest request) {
        return null;
    }

    /**
     * The final upgrade operation is also not handled in this state and returns null.
     */
    @Override
    public JSONObject upgradeSuccess(HttpServletRequest request) {
        return null;
    }
}
