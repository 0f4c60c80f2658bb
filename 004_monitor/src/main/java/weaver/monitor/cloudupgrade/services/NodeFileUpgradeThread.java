/*
 * Runs the cloud upgrade of one server node as a Runnable, driven entirely by the
 * CloudNodeUpgradeFileStatus it is given. run first decides whether the node's machine is the
 * master monitor. If it is, run unzips, backs up, stops, covers, fixes duplicate jars, starts and
 * polls the service using local services. If not, run checks that the node's proxy can be reached,
 * uploads the service zip and asks the proxy over HTTP to back up and cover, then restarts and
 * polls. After each step the node's flags and step code go back to CloudTaskManager, outcomes feed
 * the shared CloudMessage counters, and an optional latch is counted down at the end.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudMessage;
import weaver.monitor.cloudupgrade.mappertable.entity.CloudUPProcess;
import weaver.monitor.cloudupgrade.mappertable.mapper.CloudUPProcessMapper;
import weaver.monitor.cloudupgrade.util.CloudTaskManager;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.JarHandler;
import weaver.monitor.util.Util;

/**
 *
 * monitor服务器节点升级线程
 */
public class NodeFileUpgradeThread implements Runnable {
    /**
     * The single node this thread upgrades. run changes its flags (unzipped, backed up, covered,
     * finished) and its step code, and pushes it back to CloudTaskManager after each stage. The
     * saved flags are what let a later run of the same status skip stages that already succeeded.
     */
    private CloudNodeUpgradeFileStatus nodeStatus;
    private WebSocketBody body = new WebSocketBody();
    /**
     * Stays null when the two-argument constructor is used; the finally block in run counts it
     * down only when it is set.
     */
    private CountDownLatch latch = null;

    /**
     * A caller waiting on the latch gets exactly one countDown per run, whether the node succeeds,
     * fails or throws, because the countDown sits in run's finally block.
     */
    public NodeFileUpgradeThread(CloudNodeUpgradeFileStatus status, CountDownLatch latch, Boolean isFullUpgradeFlag)
    {
        nodeStatus = status;
         this.isFullUpgradeFlag=isFullUpgradeFlag;
        this.latch = latch;
    }

    /**
     * Builds a thread with no latch, so nothing is signalled when run ends; the caller must learn
     * the outcome from the node status or CloudMessage.
     */
    public NodeFileUpgradeThread(CloudNodeUpgradeFileStatus status, Boolean isFullUpgradeFlag)
    {
        this.isFullUpgradeFlag=isFullUpgradeFlag;
        nodeStatus = status;
    }

    /**
     * Used only by updateCloudMessage, to write one process row for each failed node.
     */
    private CloudUPProcessMapper processMapper=new CloudUPProcessMapper();
    /**
     * 更新云升级统计信息
     * @param falg 是否升级成功
     */
    public synchronized void updateCloudMessage(boolean falg,CloudNodeUpgradeFileStatus status)
    {
      // The synchronized modifier on this method locks only this thread object, and each node has
      // its own instance. The lock on CloudMessage.class is what makes the get-then-set counter
      // updates atomic across all upgrade threads that share the static CloudMessage accessors.
      synchronized (CloudMessage.class)
      {
       try
       {
        CloudUpgradeLogger.info("updateCloudMessage--->CloudNodeUpgradeFileStatus:"+status.toString());
        // On success one node moves from upgrading to succeeded. For example, success 2 and
        // upgrading 3 become success 3 and upgrading 2. The failure branch does the same with the
        // failed counter. Either way this method must run once per node, or the upgrading count
        // drifts.
        if (falg)
        {
            CloudMessage.setSuccessNode(CloudMessage.getSuccessNode()+1);
            CloudMessage.setUpgradeingNode(CloudMessage.getUpgradeingNode()-1);
            //保存升级成功的节点列表
            if (null!=getServerNameIpPort(status.getServerId()))
            {
                // A node is added to the success set only when its ip/port/name key can be
                // resolved. A node whose lookup fails is still counted but never listed.
                Set<String> successNodeMap=CloudMessage.getSuccessNodeMap();
                // A null set is replaced by a new HashSet, and the set is written back through the
                // setter below, so the first success after a reset starts the tracking.
                if (null==successNodeMap||successNodeMap.size()<1)
                {
                    successNodeMap=new HashSet<>();
                }
                String key=getServerNameIpPort(status.getServerId());
                successNodeMap.add(key);
                CloudMessage.setSuccessNodeMap(successNodeMap);            
            }

        }
        else
        {
            // Failure path: the failed counter rises and the upgrading counter falls by one. The
            // key is added to the failed set, and a process row is stored.
            CloudMessage.setFailedNode(CloudMessage.getFailedNode()+1);
            CloudMessage.setUpgradeingNode(CloudMessage.getUpgradeingNode()-1);
            //保存升级失败的节点列表
            if (null!=getServerNameIpPort(status.getServerId()))
            {
                // Same pattern as the success set. The key may be null if the server lookup fails,
                // and then no set entry is made.
                Set<String> faileNodeMap=CloudMessage.getFailedNodeMap();
                if (null==faileNodeMap||faileNodeMap.size()<1)
                {
                    faileNodeMap=new HashSet<>();
                }
                String key=getServerNameIpPort(status.getServerId());
                faileNodeMap.add(key);
                CloudUpgradeLogger.info("---更新失败的节点MAP文件key："+key);
                CloudMessage.setFailedNodeMap(faileNodeMap);
            }

            //记录升级失败的节点信息
            CloudUPProcess process=new CloudUPProcess();
            // The failure row has empty process and SQL status strings, the current time, the
            // failing node's ip/port/name key, upgrade flag "1", the service name and the task id,
            // so failures can be listed per task.
            process.setProcess_status("");
            process.setSqlexecute_status("");
            process.setCreate_time(TimeUtil.getCurrentTimeString());
            process.setFailNodeMsg(getServerNameIpPort(status.getServerId()));
            process.setUpgradeFlag("1");
            process.setServer_name(status.getServerName());
            process.setTaskId(status.getTaskId());
            processMapper.insertTableEMonitor(process);
        }
      }
      catch (Exception e)
      {
          // Any exception from the lookup, the counters or the insert is logged and swallowed.
          // This keeps run's failure exits going on to write the node status after calling this
          // method.
          CloudUpgradeLogger.info("---更新云升级统计信息异常:"+e.toString());
          e.printStackTrace();
      }
        // Logged after the try, still inside the class lock, so the snapshot shows the counters
        // this call just changed.
        CloudUpgradeLogger.info("CloudMessage.toString:"+CloudMessage.toStrings());
      }
    }

    /**
     * Resolves a server id to the first ServerInfo's ip/port/name string through the
     * UPGRADE-scoped ServerInfoManager. Any exception, such as an empty result list, is logged
     * under this thread's node name and turned into null. Callers treat null as "cannot name this
     * node".
     */
    public  String getServerNameIpPort(String serverId)
    {
        try
        {
            return ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(serverId).get(0).getIpPortServerName();
        }
        catch (Exception e)
        {
            CloudUpgradeLogger.info(nodeStatus.getServerName()+"---无法通过serverId获取serverInfo,serverId为:"+serverId);
        }
        return null;
    }

    /**
     * Client used by the proxy path of run to check that the node's proxy can be reached before
     * any package is sent.
     */
    private CloudTransferPackageService servvice=new CloudTransferPackageService();
    /**
     * Set by both constructors. When true, run skips the file backup on both paths. On the master
     * path it renames the change-info, webapps and version directories instead. On the proxy path
     * it sends fullUpgradeFlag "yes" to the proxy's cover call.
     */
    public boolean isFullUpgradeFlag=false;

    /**
     * Shared by all threads through the static field. SimpleDateFormat keeps mutable state while
     * formatting, which is why each use below locks on it.
     */
    private static SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Works through the stages in a fixed order. Each failure exit marks the node finished, sets a
     * step code, records the failure and returns, so later stages never run on a half-upgraded
     * node. Exceptions that reach the outer catch are handled the same way with step "1".
     */
    public void run() {
        // Kept as a string so the catch-all log at the end can report master status even when an
        // exception comes before detection finishes.
        String masterNodeStr="0";
        try
        {
            // A node needs a non-empty id and name to be upgraded. Otherwise the final else branch
            // marks it finished with step "5" and counts a failure.
            if(null!=nodeStatus&&nodeStatus.getServerId().length()>=1&& nodeStatus.getServerName().length()>=1)
            {
                //1.先解压升级包文件
                CloudUnzipService unzipService=new CloudUnzipService(nodeStatus.getServerId(),nodeStatus.getServerName());
                CloudUpgradeLogger.info("nodeStatus.getServerId():"+nodeStatus.getServerId()+"///nodeStatus.getServerName():"+nodeStatus.getServerName());
            
                ServerInfo info=null;
                // Defaults to 0, so any exception while finding the server or the master machine
                // sends the node down the proxy path.
                int masterNode=0;
                try {
                    // Only the first ServerInfo registered for the id is used. The same object
                    // later supplies the install path, the id used for starting and the machine
                    // information.
                    info = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(nodeStatus.getServerId()).get(0);
                    if (null==info&&null==info.getIsMasterNode())
                    {
                        CloudUpgradeLogger.info("--获取到的info无法取到节点信息");
                    }
                    else
                    {
                        // A node counts as master when MachineInfoManager reports its machine id
                        // as the master monitor. Nothing else about the node decides the path.
                        boolean masteFlag=MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId());
                        if (masteFlag)
                        {
                            masterNode=1;
                        }
                    }
                }
                catch (Exception e)
                {
                    CloudUpgradeLogger.info("获取info，或者通过info取值抛出异常");
                }
                CloudUpgradeLogger.info("获取是否是主节点masterNode:"+masterNode);
                masterNodeStr=""+masterNode;
                // Master path: every stage runs in this process through local services. The other
                // path drives the node's proxy over HTTP.
                if(1==masterNode)
                {
                       CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点位于主节点，开始主节点升级");
                        //判断该文件是否已经解压过，若是解压过就跳过解压操作
                        if (!nodeStatus.isUnzipFileFlag())
                        {
                            // Unzips the task's package to temp storage once. On success the unzip
                            // flag and step "2" are saved so a rerun skips this. On failure the
                            // node is closed as failed without changing its step.
                            boolean falg=unzipService.unzipFileToTemp(nodeStatus.getTaskId());
                            if (falg)
                            {
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级文件解压完成");
                                nodeStatus.setUnzipFileFlag(true);
                                nodeStatus.setStep("2");
                                CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                            }
                            else
                            {
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级文件解压失败");
                                nodeStatus.setUpgradeFinshed(true);
                                updateCloudMessage(false,nodeStatus);
                                CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                return;
                            }
                        }

                        else
                        {
                            // A rerun after an earlier partial attempt reaches this branch,
                            // because the saved unzip flag is already true.
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级文件已经解压过,跳过解压操作");
                        }
                        CloudUpgradeLogger.info("是否全量备份:"+isFullUpgradeFlag);
                        //2.判断是否是全量备份
                        //判断该文件是否已经备份过，若是已经备份过就跳过备份操作
                        if (!nodeStatus.isBakupFileFlag()&&!isFullUpgradeFlag)
                        {
                            // Backup runs only when it has not been done yet and this is not a
                            // full upgrade. In a full upgrade the renamed directories below keep
                            // the old files instead.
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"开始备份当前节点文件");
                            //备份前先获取文件路径
                            CloudBakFile bakFile=new CloudBakFile();
                            // The node's install path is the root the backup copies from. The true
                            // argument selects the master node's file set.
                            String patchPath=info.getInstallPath();
                            //是否是主节点主要区分备份的文件
                            boolean booFlag=bakFile.bakUpdateFiles(nodeStatus,patchPath,true);
                            // Success saves the backup flag and step "3". Failure ends the upgrade
                            // with step "1".
                            if(booFlag)
                            {
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"文件备份成功");
                                nodeStatus.setBakupFileFlag(true);
                                nodeStatus.setStep("3");
                                CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                            }
                            else
                            {
                                //备份失败就终止本次升级
                                nodeStatus.setUpgradeFinshed(true);
                                nodeStatus.setStep("1");
                                updateCloudMessage(false,nodeStatus);
                                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"---备份主节点节点文件失败,暂停升级");
                                return;
                            }
                        }
                        else
                        {
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级文件已经备份过,跳过备份操作");
                        }
                        // Defaults to true so that services whose name contains "weaver-im" keep
                        // running. Stopping is skipped on a substring match, while the restart
                        // skip below needs the exact name "weaver-im". For example, "weaver-im-x"
                        // keeps running here but later still gets jar handling and a start.
                        boolean stopFlag=true;
                        //3.停止服务
                        if (nodeStatus.getServerName().contains("weaver-im")){
                            CloudUpgradeLogger.info("weaver-im文件升级过程不停服");
                        }else {
                            CloudStartAndStopService startAndStopService=new CloudStartAndStopService();
                            stopFlag=startAndStopService.stopUpgradeServer(nodeStatus);
                        }

                        // When stopping fails, the backup flag is saved again as done, so a retry
                        // goes straight back to stopping without copying the files a second time.
                        if (!stopFlag)
                        {
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"文件备份结束，停服失败");
                            nodeStatus.setBakupFileFlag(true);
                            CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"停止服务失败,无法继续文件覆盖操作");
                            updateCloudMessage(false,nodeStatus);
                            //停服失败，终止本次升级
                            return;
                        }
        
                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"停止服务成功,开始覆盖文件");
                    //4.覆盖文件
                    // 判断是否是全量升级 - 如果是就直接将文件夹进行重命名处理，然后新版安装包
                    if (isFullUpgradeFlag)
                    {
                        // A full upgrade sets aside up to three subdirectories of the install
                        // path: change-info, webapps and version. Only those that exist as
                        // directories are collected. Missing ones are just logged and left out.
                        String installPath=info.getInstallPath();
                        String changeInfoPath=installPath+File.separator+"change-info";
                        File chanageInfoFile=new File(changeInfoPath);

                        String webappsPath=installPath+File.separator+"webapps";
                        File webappFile=new File(webappsPath);

                        String versionPath=installPath+File.separator+"version";
                        File versionFile=new File(versionPath);

                        List<File> fileList=new ArrayList<>();
                        // 将文件放到集合中
                        if (chanageInfoFile.exists()&&chanageInfoFile.isDirectory())
                        {
                            fileList.add(chanageInfoFile);
                        }
                        else
                        {
                            CloudUpgradeLogger.info("changeInfoPath:"+changeInfoPath+"不是一一个文件夹");
                        }

                        if (webappFile.exists()&&webappFile.isDirectory())
                        {
                            fileList.add(webappFile);
                        }
                        else
                        {
                            CloudUpgradeLogger.info("webappsPath:"+webappsPath+"不是一一个文件夹");
                        }
                        if (versionFile.exists()&&versionFile.isDirectory())
                        {
                            fileList.add(versionFile);
                        }
                        else
                        {
                            CloudUpgradeLogger.info("versionPath:"+versionPath+"不是一一个文件夹");
                        }
                        CloudUpgradeLogger.info("----fileList.size:"+fileList.size());

                        // With none of the three directories present, the rename stage is skipped
                        // and covering goes ahead on the install path as it is.
                        if (fileList.size()>0)
                        {
                             for (File file:fileList)
                             {
                                 // Each directory is moved to its own path plus "_" and a 14-digit
                                 // year-to-second timestamp. For example, a webapps directory
                                 // becomes webapps_ followed by the timestamp digits, next to the
                                 // original.
                                 String absPath=file.getAbsolutePath();

                                 String timeSuffix;
                                 // The lock is needed because sdf is a single static formatter
                                 // shared by every node thread.
                                 synchronized (sdf)
                                 {
                                     timeSuffix=sdf.format(new Date());
                                 }
                                 File targeFile=new File(absPath+"_"+timeSuffix);
                                 try
                                 {
                                     // Checked again because the directory may have changed since
                                     // it was collected above. If it is gone, the node fails with
                                     // step "1".
                                     if (file.exists()&&file.isDirectory())
                                     {
                                         CloudUpgradeLogger.info("----开始对："+file.getAbsolutePath()+"重命名，重命名后的路径为:"+targeFile.getAbsolutePath());
                                         // renameTo's boolean result is not read. Success is
                                         // judged next by whether the old path still exists.
                                         file.renameTo(targeFile);

                                         CloudUpgradeLogger.info("---重命名文件夹成功，开始重新创建一个安装路径");
                                         File newInstallDir=new File(absPath);
                                         // If the rename worked, the old path no longer exists and
                                         // an empty directory is created there for the cover step
                                         // to fill. If the path still exists, the rename is taken
                                         // as failed and the node stops with step "1".
                                         if (!newInstallDir.exists())
                                         {
                                             newInstallDir.mkdirs();
                                         }
                                         else
                                         {
                                            CloudUpgradeLogger.info("---重命名失败，文件仍存在，停止升级installPath："+installPath);
                                            nodeStatus.setUpgradeFinshed(true);
                                            nodeStatus.setStep("1");
                                            updateCloudMessage(false,nodeStatus);
                                            CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                            return;
                                         }
                                     }
                                     else
                                     {
                                         CloudUpgradeLogger.info("---服务安装路径异常,不是一个文件夹:"+installPath);
                                         nodeStatus.setUpgradeFinshed(true);
                                         nodeStatus.setStep("1");
                                         updateCloudMessage(false,nodeStatus);
                                         CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                         return;
                                     }
                                 }
                                 catch (Exception e)
                                 {
                                     // Any exception while renaming or creating directories fails
                                     // the node with step "1". Directories renamed earlier in the
                                     // loop stay renamed.
                                     e.printStackTrace();
                                     CloudUpgradeLogger.info("---全量升级时，对安装目录备份操作抛出异常");
                                     nodeStatus.setUpgradeFinshed(true);
                                     nodeStatus.setStep("1");
                                     updateCloudMessage(false,nodeStatus);
                                     CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                     return;
                                 }
                             }

                        }
                    }

                        // Covering runs only when the saved cover flag is false, so a rerun after
                        // a later failure, such as a failed restart, does not overwrite the files
                        // again.
                        if (!nodeStatus.isCoverFileFlag())
                        {
                            // RecoverNodeServer gets the whole status object and copies the
                            // unpacked files onto the server. Its boolean result decides whether
                            // the upgrade continues.
                            RecoverNodeServer recoverNodeServer=new RecoverNodeServer(nodeStatus);
                            boolean recoverFlag=recoverNodeServer.recoverFileToServer();
                            if (!recoverFlag)
                            {
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"文件覆盖失败结束，停服失败");
                                // The cover flag is saved as false when covering failed, so a
                                // rerun repeats the cover step.
                                nodeStatus.setCoverFileFlag(false);
                                CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                updateCloudMessage(false,nodeStatus);
                                //覆盖失败，终止本次升级
                                return;
                            }
        
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"文件覆盖成功,当前节点所有升级操作完成,开始启动服务");
                            // Success saves the cover flag and step "4" before the restart begins,
                            // so the restart outcome cannot undo the record that the files were
                            // replaced.
                            nodeStatus.setCoverFileFlag(true);
                            nodeStatus.setStep("4");
                            CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                        }
                        else
                        {
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级文件已经覆盖过,跳过文件覆盖操作");
                        }
        
                        // A service named exactly "weaver-im" is not restarted here. It is closed
                        // straight away with step "7" and still counted as a success at the end of
                        // this branch.
                        if (nodeStatus.getServerName().equals("weaver-im")){
                            nodeStatus.setUpgradeFinshed(true);
                            nodeStatus.setStep("7");
                            CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                            CloudUpgradeLogger.info("weaver-im不在此刻重启服务");
                        }else {
                            //处理高低版本Jar
                            try
                            {
                                // Jar cleanup runs before the start so the service boots with one
                                // version of each jar. Any exception is logged and swallowed, so
                                // cleanup problems never block the start.
                                CloudUpgradeLogger.info("调用张三逻辑处理高低版本Jar："+info.getIpPortServerName());
                                JSONObject jsonObject = JarHandler.handleOneServerDuplicateJars(info.getId(),true);
                                CloudUpgradeLogger.info("处理高低版本jar返回结果:"+jsonObject);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                CloudUpgradeLogger.info("处理高低版本jar异常:"+e.toString());
                            }
        
        
                            boolean startFlag=false;
                            try
                            {
                                // The start call is synchronous here. An exception is only logged,
                                // and the polling below decides whether the restart counts as
                                // successful.
                                Map<String,Object> startPar=new HashMap<>();
                                startPar.put("id",info.getId());
                                ServerAction.getInstance().startServer(startPar);
                            }
                            catch (Exception e)
                            {
                                CloudUpgradeLogger.info("--启动失败:"+e.getMessage());
                            }
        
                            // Polls up to 50 times with a 5000 ms sleep between tries, so a
                            // service that never reaches the expected status fails after about 250
                            // seconds.
                            if (!startFlag)
                            {
                                boolean blockFlag=true;
                                for (int i=0;i<50;i++)
                                {
                                    if (!blockFlag)
                                    {
                                        break;
                                    }
                                    //判断是否全部升级失败，是的话就终止线程
                                    if(null==CloudTaskManager.cloudServerStatusMap||CloudTaskManager.cloudServerStatusMap.size()<1)
                                    {
                                        // A null or empty status map is taken to mean the whole
                                        // upgrade was cleared. The thread quits without counting
                                        // or saving the node; the finally block still releases the
                                        // latch.
                                        CloudUpgradeLogger.info("--CloudTaskManager.cloudServerStatusMap文件升级状态被置空,退出升级");
                                        return;
                                    }
                                    // Each try fetches a fresh status for the server. Status 6 is
                                    // the only value that ends the wait as a success, with step
                                    // "7".
                                    ServerInfo serverInfo = ServerAction.getInstance().getStatus(info);
                                    if (serverInfo.getServerstatus() == 6) {
                                        nodeStatus.setUpgradeFinshed(true);
                                        nodeStatus.setStep("7");
                                        CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                        CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启成功");
                                        blockFlag=false;
                                    } else {
                                        Thread.sleep(Long.parseLong("5000"));
                                    }
                                }
                                // All 50 tries used without reaching status 6: the node is closed
                                // with step "6" and counted as failed.
                                if (blockFlag)
                                {
                                    nodeStatus.setUpgradeFinshed(true);
                                    nodeStatus.setStep("6");
                                    CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启失败");
                                    updateCloudMessage(false,nodeStatus);
                                    return;
                                }
                            }
                            else
                            {
                                nodeStatus.setUpgradeFinshed(true);
                                nodeStatus.setStep("7");
                                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启成功");
                            }
                        }
                    // Master path success is counted once here, for both the weaver-im shortcut
                    // and a polled restart.
                    updateCloudMessage(true,nodeStatus);
                }
                else
                {
                    //判断当前节点是否可联通
                    //调用其他节点的方法判断是否可以联通，可以联通的话就将补丁包传输过去
                    Map<String,Object> params = new HashMap<>();
                    // Task and server id go to the proxy check under the "e-monitor-robot-upgrade"
                    // service name. The reply also carries the upload directory used below.
                    params.put("taskId", nodeStatus.getTaskId());
                    params.put("serverId", nodeStatus.getServerId());
                    //调用代理节点的方法判断是否可以联通，若是联通正常，调用方法传输补丁包过去
                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"检查代理节点联通性--");
                    // A null reply or status 0 means the proxy cannot be reached. The node is then
                    // closed with step "0" before anything is sent.
                    JSONObject json_connect = servvice.checkOneServerConnect(nodeStatus.getServerId(),"e-monitor-robot-upgrade",params);
                    if(null==json_connect||json_connect.getIntValue("status")==0)
                    {
                        CloudUpgradeLogger.info(nodeStatus.getServerName()+"当前节点无法联通："+info.getIpPortServerName());
                        CloudUpgradeLogger.info(nodeStatus.getServerName()+"-----升级包传输失败,停止升级");
                        nodeStatus.setUpgradeFinshed(true);
                        updateCloudMessage(false,nodeStatus);
                        nodeStatus.setStep("0");
                        CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                        return;
                    }
                    else
                    {
                        // Looked up again only to get the machine IP, which both the upload key
                        // and every HTTP call to the proxy use.
                        ServerInfo serverInfo=ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(nodeStatus.getServerId()).get(0);
                        String ip=serverInfo.getMachineInfo().getIp();
                        String key=nodeStatus.getTaskId()+":"+ip+":"+nodeStatus.getServerName();
                        // The key is taskId, machine IP and service name joined by ":". It is
                        // added before the upload begins and removed again when the upload reports
                        // failure, so a later run with the same key skips only a successful upload.
                        if (CloudTaskManager.transferPackSet.contains(key))
                        {
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"---已经传输过该IP上该服务的升级包");
                        }
                        else
                        {
                            // The key has no server id, so two servers with the same name on the
                            // same IP within one task share a single upload. The second finds the
                            // key and skips straight to backup.
                            CloudTaskManager.transferPackSet.add(key);
                                //传输补丁包,判断需要传输的服务补丁包是否存在
                                String sourceFilePath=CloudConstant.CLOUD_UPGRADE_UNZIP_PATH+File.separator+nodeStatus.getTaskId()
                                        +File.separator+"ecology"+File.separator+nodeStatus.getServerName()+".zip";
                                // The zip must already exist as
                                // CLOUD_UPGRADE_UNZIP_PATH/<taskId>/ecology/<serverName>.zip,
                                // produced by earlier packaging. For task 17 and service weaver-im
                                // that is .../17/ecology/weaver-im.zip.
                                File file=new File(sourceFilePath);
                                if (!file.exists())
                                {
                                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"---需要传输的升级压缩包不存在，请排查之前的打包步骤是否异常，暂停升级:sourceFilePath"+sourceFilePath);
                                    // The key is removed on every failed upload path so a later
                                    // run tries the upload again instead of assuming it happened.
                                    CloudTaskManager.transferPackSet.remove(key);
                                    nodeStatus.setUpgradeFinshed(true);
                                    nodeStatus.setStep("0");
                                    updateCloudMessage(false,nodeStatus);
                                    CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                    return;
                                }
        
                                List<String> uploadList=new ArrayList<>();
                                uploadList.add(sourceFilePath);
                                // The proxy chooses where the upload lands; the directory comes
                                // from the connectivity reply, not from local settings.
                                String uploadDirPath=Util.null2String(json_connect.getString("uploadDirPath"));
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"开始向代理节点传输补丁包："+info.getIpPortServerName()+"//uploadDirPath:"+uploadDirPath);
                                // Sends the one zip to the node's machine IP. parseRs counts only
                                // a JSON reply with status 1 as success.
                                String resp = HttpClient.postUpdateSecurity(serverInfo.getMachineInfo().getIp(), false,uploadDirPath, uploadList);
                                boolean result = parseRs(resp);
                                if(!result)
                                {
                                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"传输补丁包"+nodeStatus.getServerName()+"失败!resp："+resp);
                                    CloudTaskManager.transferPackSet.remove(key);
                                    updateCloudMessage(false,nodeStatus);
                                    nodeStatus.setUpgradeFinshed(true);
                                    nodeStatus.setStep("0");
                                    CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                    return;
                                }
                                else
                                {
                                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"补丁包传输成功---");
                                }
                            }

                           // Reached both after a fresh upload and when the upload was skipped
                           // because the same key was already sent.
                           CloudUpgradeLogger.info(nodeStatus.getServerName()+"--补丁包传输过程结束");
                           CloudUpgradeLogger.info("---是否是全量升级:"+isFullUpgradeFlag);
                        //2.判断是否是全量备份
                        if (isFullUpgradeFlag)
                        {
                            // In a full upgrade the proxy gets no backup request; the cover call
                            // below is told fullUpgradeFlag "yes" instead.
                            CloudUpgradeLogger.info("--全量升级，跳过文件备份操作,直接进行文件覆盖");
                        }
                        else
                        {
                                    // The backup request names the server, the task and
                                    // needbakcupdata "1", and goes to the proxy's cloudBakFile
                                    // action with the two numeric arguments passed as given.
                                    Map<String, Object> paramsRobot = new HashMap<>();
                                    paramsRobot.put("serverId", nodeStatus.getServerId());
                                    paramsRobot.put("serverName", nodeStatus.getServerName());
                                    paramsRobot.put("needbakcupdata", "1");
                                    paramsRobot.put("taskId", nodeStatus.getTaskId());

                                    CloudUpgradeLogger.info(nodeStatus.getServerName() + "---开始调用代理节点文件备份逻辑:" + info.getIpPortServerName());
                                    String resp = HttpClient.doPostSecurity("cloudBakFile", "e-monitor-robot-upgrade", ip,
                                            paramsRobot, 889032704, 86400000);
                                    CloudUpgradeLogger.info("调用代理节点文件备份逻辑resp:" + resp);
                                    // An empty or null reply counts as a failed backup and ends
                                    // the node with step "1".
                                    if (null == resp || resp.length() < 1) {
                                        CloudUpgradeLogger.info("--文件备份逻辑返回值异常，请排查文件备份，升级结束");
                                        nodeStatus.setUpgradeFinshed(true);
                                        nodeStatus.setStep("1");
                                        updateCloudMessage(false, nodeStatus);
                                        CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                        CloudUpgradeLogger.info(nodeStatus.getServerName() + "---备份代理节点文件失败,暂停升级");
                                        return;
                                    }
                                    // fastjson's getIntValue gives 0 for a missing key, so a reply
                                    // with no status field also fails the backup. Any non-zero
                                    // status counts as success.
                                    JSONObject obj = JSON.parseObject(resp);
                                    if (obj.getIntValue("status") == 0) {
                                        nodeStatus.setUpgradeFinshed(true);
                                        nodeStatus.setStep("1");
                                        updateCloudMessage(false, nodeStatus);
                                        CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                        CloudUpgradeLogger.info(nodeStatus.getServerName() + "---备份代理节点文件失败,暂停升级");
                                        return;
                                    }
                                    CloudUpgradeLogger.info(nodeStatus.getServerName() + "--文件备份成功：" + info.getIpPortServerName());
        }

                        //3.停止服务
                        CloudUpgradeLogger.info(nodeStatus.getServerName()+"--开始停止服务，准备文件覆盖");
                        // Stopping runs inside its own try so an exception from the stop service
                        // is recorded as a stop failure rather than reaching the outer catch.
                        CloudStartAndStopService startAndStopService = new CloudStartAndStopService();
                        try
                        {
                           // Only the exact name "weaver-im" skips stopping on this path; every
                           // other service must stop before its files are covered.
                           boolean stopFlag=true;
                            if (!nodeStatus.getServerName().equals("weaver-im")){
                                stopFlag=startAndStopService.stopUpgradeServer(nodeStatus);
                            }else {
                                CloudUpgradeLogger.info("weaver-im不在此刻进行停服操作");
                            }
 
                            if (!stopFlag)
                            {
                                // As on the master path, the backup flag is saved as done so a
                                // retry does not repeat the proxy backup. The node is closed as
                                // failed.
                                nodeStatus.setBakupFileFlag(true);
                                nodeStatus.setUpgradeFinshed(true);
                                updateCloudMessage(false,nodeStatus);
                                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"停止服务失败,无法继续文件覆盖操作");
                                return;
                            }
                        }
                        catch (Exception e)
                        {
                            CloudUpgradeLogger.info("--停服过程抛出异常：");
                            nodeStatus.setBakupFileFlag(true);
                            nodeStatus.setUpgradeFinshed(true);
                            updateCloudMessage(false,nodeStatus);
                            CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                            CloudUpgradeLogger.info(nodeStatus.getServerName()+"停止服务失败,无法继续文件覆盖操作");
                            return;
                        }
        
                            // Reached only after a successful stop or the weaver-im skip; covering
                            // on a running service is never attempted.
                            CloudUpgradeLogger.info(nodeStatus.getServerName() + "停止服务成功,开始覆盖文件："+info.getIpPortServerName());
                        //判断文件是否已经覆盖过，若是已经覆盖过就跳过文件覆盖
                        if (!nodeStatus.isCoverFileFlag()) {
                             //调用代理节点的文件覆盖逻辑
                            Map<String, Object> paramsRecover =new HashMap<>();
                            // The cover call to cloudRecoverFile names the task, server and
                            // service, so the proxy can find the zip uploaded for that task.
                            paramsRecover.put("taskId", nodeStatus.getTaskId());
                            paramsRecover.put("serverId", nodeStatus.getServerId());
                            paramsRecover.put("serverName", nodeStatus.getServerName());
                            //标记是否为全量升级
                            if (isFullUpgradeFlag)
                            {
                                // The proxy receives the mode as the string "yes" or "no", not as
                                // a boolean.
                                paramsRecover.put("fullUpgradeFlag","yes");
                            }
                            else
                            {
                                paramsRecover.put("fullUpgradeFlag","no");
                            }
                            CloudUpgradeLogger.info("--代理节点开始文件覆盖操作:"+paramsRecover.get("fullUpgradeFlag"));
                            String respRecover = HttpClient.doPostSecurity("cloudRecoverFile", "e-monitor-robot-upgrade", ip,
                                    paramsRecover, 889032704, 86400000);
                            // An empty reply, or status 0 after parsing, ends the node with step
                            // "3" and leaves the cover flag false, so a rerun covers again.
                            if (null == respRecover || respRecover.length() < 1) {
                                CloudUpgradeLogger.info("代理节点文件覆盖过程返回异常:,停止升级，请检查该节点代理日志排查覆盖异常:" + nodeStatus.getServerName());
                                nodeStatus.setUpgradeFinshed(true);
                                nodeStatus.setStep("3");
                                updateCloudMessage(false,nodeStatus);
                                CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName() + "---文件覆失败,暂停升级");
                                return;
                            }

                            CloudUpgradeLogger.info("--文件覆盖返回值:"+respRecover);
                            JSONObject objRecover = JSON.parseObject(respRecover);
                            if (objRecover.getIntValue("status") == 0)
                            {
                                nodeStatus.setUpgradeFinshed(true);
                                nodeStatus.setStep("3");
                                updateCloudMessage(false,nodeStatus);
                                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName() + "---文件覆失败,暂停升级");
                                return;
                            }
                            CloudUpgradeLogger.info(nodeStatus.getServerName() + "文件覆盖成功,当前节点所有升级操作完成,开始启动服务");
                            // Success saves the cover flag and step "4" before the restart, the
                            // same as on the master path.
                            nodeStatus.setCoverFileFlag(true);
                            nodeStatus.setStep("4");
                            CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
                        }
                        else
                        {
                            CloudUpgradeLogger.info(nodeStatus.getServerName() + "该节点升级文件已经覆盖过,跳过文件覆盖操作");
                        }
        
                        //处理高低版本Jar
                        try
                        {
                            CloudUpgradeLogger.info("调用张三逻辑处理高低版本Jar："+info.getIpPortServerName());
                            // On this path jar cleanup runs for every service, including
                            // weaver-im, and its failures are ignored the same way.
                            JSONObject jsonObject = JarHandler.handleOneServerDuplicateJars(info.getId(),true);
                            CloudUpgradeLogger.info("处理高低版本jar返回结果:"+jsonObject);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            CloudUpgradeLogger.info("处理高低版本jar异常:"+e.toString());
                        }

                            // Only weaver-im sets this to true and skips the restart. For any
                            // other service the start runs on a background thread, so success must
                            // come from polling.
                            boolean startFlag=false;
                            if(!nodeStatus.getServerName().equals("weaver-im")){
                                try{
                                    Map<String,Object> startPar=new HashMap<>();
                                    startPar.put("id",info.getId());
                                    // restart returns at once, so an exception caught here can
                                    // only come from building the request. Start errors on the new
                                    // thread are printed there.
                                    restart(startPar);
                                }catch (Exception e){
                                    CloudUpgradeLogger.info("--启动服务出现异常,请排查日志:"+nodeStatus.getServerName());
                                }
                            }else{
                                CloudUpgradeLogger.info("weaver-im不在此处启停:"+nodeStatus.getServerName());
                                startFlag=true;
                            }

                            //重启服务
                            if (startFlag)
                            {
                                // The weaver-im shortcut saves step "7", counts a success and
                                // returns at once without polling.
                                nodeStatus.setUpgradeFinshed(true);
                                nodeStatus.setStep("7");
                                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启成功");
                                updateCloudMessage(true,nodeStatus);
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"该节点升级结束"+info.getIpPortServerName()+"//nodeStatus.setp:"+nodeStatus.getStep());
                                return;
                            }
                            else
                            {
                                //轮询服务状态直到启动成功或超出次数
                                CloudUpgradeLogger.info(nodeStatus.getServerName()+"--开始阻塞获取服务是否启动成功");
                                // Polls up to 100 times with a 5000 ms sleep, about 500 seconds at
                                // most, double the master path's limit.
                                boolean blockFlag=true;
                                for (int i=0;i<100;i++)
                                {
                                    if (!blockFlag)
                                    {
                                        break;
                                    }
                                    //判断是否全部升级失败，是的话就终止线程
                                    if(null==CloudTaskManager.cloudServerStatusMap||CloudTaskManager.cloudServerStatusMap.size()<1)
                                    {
                                        CloudUpgradeLogger.info("--CloudTaskManager.cloudServerStatusMap文件升级状态被置空,退出升级");
                                        return;
                                    }
        
        
                                    // Status 6 counts as started. The success is recorded inside
                                    // the loop, and clearing blockFlag makes the next pass break
                                    // out.
                                    ServerInfo serverInfoNew = ServerAction.getInstance().getStatus(info);
                                        CloudUpgradeLogger.info("---探测单节点服务启动的状态serverInfoNew.getServerstatus:"+serverInfoNew.getServerstatus());
                                    if (serverInfoNew.getServerstatus() == 6) {
                                        nodeStatus.setUpgradeFinshed(true);
                                        nodeStatus.setStep("7");
                                        updateCloudMessage(true,nodeStatus);
                                        CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                        CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启成功");
                                        blockFlag=false;
                                    } else {
                                        Thread.sleep(Long.parseLong("5000"));
                                    }
                                }
                                CloudUpgradeLogger.info("blockFlag---:"+blockFlag);
                                // All 100 tries used without status 6: the node gets step "6" and
                                // a failure is counted.
                                if (blockFlag)
                                {
                                    CloudUpgradeLogger.info(nodeStatus.getServerName()+"重启失败");
                                    nodeStatus.setUpgradeFinshed(true);
                                    nodeStatus.setStep("6");
                                    updateCloudMessage(false,nodeStatus);
                                    CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
                                }
                            }
                    }
                }
            }
            else
            {
                // Reached only when the status lacks an id or a name. The node is closed as failed
                // with step "5".
                CloudUpgradeLogger.info(nodeStatus.getServerName()+"无法获取当前节点的升级状态信息,停止升级");
                nodeStatus.setUpgradeFinshed(true);
                updateCloudMessage(false,nodeStatus);
                nodeStatus.setStep("5");
                CloudTaskManager. updateCloudServerNodeStatus(nodeStatus);
            }
        }
        catch (Exception e)
        {
            // A null status map is taken as the upgrade being stopped on purpose. The exception is
            // printed and nothing is counted. A map that is merely empty falls through to normal
            // failure handling.
            if (null==CloudTaskManager.cloudServerStatusMap)
            {
                CloudUpgradeLogger.info("升级被强制终止，取消本次升级");
                e.printStackTrace();
                return;
            }
            CloudUpgradeLogger.info(nodeStatus.getServerName()+"---当前节点升级出现异常："+e.getMessage()+"///nodeStatus.setp:"+nodeStatus.getStep()+"?//masterNode"+masterNodeStr);
            e.printStackTrace();
            nodeStatus.setUpgradeFinshed(true);
            // Any other exception closes the node with step "1" and counts a failure, whichever
            // stage threw it.
            nodeStatus.setStep("1");
            updateCloudMessage(false,nodeStatus);
            //设置当前节点状态异常
            CloudTaskManager.updateCloudServerNodeStatus(nodeStatus);
        }
        finally
        {
            //无论是否升级成功都对计数器递减
            if (null!=latch)
            {
                // Runs on every exit, including the early returns, so a waiting caller is always
                // released.
                latch.countDown();
            }
        }
    }

    /**
     * Shared entry point for starting servers; restart calls it from its own background thread.
     */
    public ServerAction action = ServerAction.getInstance();

    /**
     * Starts the server on a new thread and returns without waiting. Exceptions there are only
     * printed, so callers learn the result by polling the server's status.
     */
    public void restart(final Map<String, Object> requestMap)
    {
        Thread thread = new Thread(()->{
            try {
                action.startServer(requestMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Returns true only when the reply parses as JSON with status exactly 1. A null reply, text
     * that is not JSON, or a missing status gives false: getInteger returns null, unboxing it for
     * the comparison throws, and the catch returns false.
     */
    private  boolean parseRs(String resp) {
        try
        {
            if (resp == null) {
                return false;
            }
            JSONObject obj = JSON.parseObject(resp);
            if (obj.getInteger("status") == 1) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds a failure reply with only status 0 and the message, by delegating with no task.
     */
    public static synchronized JSONObject failed(String message){
        return failed(message, null);
    }

    /**
     * Builds a JSON object with status 0 and the message. When a task is given, it also adds a
     * taskId entry and the task's status as "step".
     */
    public static synchronized JSONObject failed(String message, UpTask upgradeProcess){
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        if(upgradeProcess != null){
            resObj.put("taskId", Util.null2String("taskId"));
            resObj.put("step", upgradeProcess.getStatus());
        }
        return resObj;
    }
}
