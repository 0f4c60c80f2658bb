/*
 * Moves the install directory of a registered service to a new parent path, reporting progress to
 * a page through the websocket helper. A session starts with checkMoveEnvBy, which runs
 * checkMoveEnv and then createTaskId to set the static taskId and a per-day marker file.
 * getSupportMoveServer and moveServerInstallPath refuse to work without that taskId, and
 * handlerMoveEnd clears it and deletes the marker files. startMovePath resolves the service by
 * name, ip and port. moveServerInstallPath then either stops the service and asks the agent node
 * over HTTP to do the move, or packs, unpacks and relocates it locally through checkPathExistDir,
 * packFile and moveServerPath. Both branches write the new path to the server_machine table and
 * start the service again, and startAfterFail restarts it after several failures that happen once
 * it has been stopped.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.SyncServerIdService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

/**
 * Instances carry resObj, which the JSON-returning methods fill; taskId and jdbcTemplate are
 * static and shared by all instances.
 */
public class MoveServerInstallPathService {
    /**
     * 开始更换部署路径，一台机器一台机器的更换
     * 根据ip+端口+服务名称，找到对应的服务，
     * 判断机器是否在代理上
     *  然后调用代理节点或本地逻辑更换路径
     *  然后更新数据库中的安装路径字段
     */
    public JSONObject startMovePath(MigrationWsUtil wsUtil,String ip, String serverName, String port,String movePath){
        // A null return, not resObj, signals each lookup or overlap failure in this method.
        wsUtil.sendWsMessage("开始更换该服务"+serverName+"部署路径",0);
        //根据服务名称、ip、端口获取服务信息
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(serverName);
        // Only the server name narrows the lookup here; ip and port are matched in the loop below.
        if(null==infoList || infoList.size()<1){
            wsUtil.sendWsMessage("根据服务名"+serverName+",找不到ServerInfo信息，请联系管理员",1);
            return null;
        }
        //过滤出匹配的serverInfo
        ServerInfo info = null;
        // There is no break, so if several entries share the ip and port, the last one wins.
        for(ServerInfo serverInfo:infoList){
            if(serverInfo.getMachineInfo().getIp().equals(ip) && serverInfo.getServerport().equals(port)){
                info = serverInfo;
            }
        }

        if(null==info){
            wsUtil.sendWsMessage("找不到匹配的ServerInfo信息，请联系管理员",1);
            return null;
        }

        String sourceInstallPath = info.getInstallPath();
        //设置的新路径和原路径重叠，页面禁止操作
        if(sourceInstallPath.contains(movePath)){
            // The check above is a plain substring test on the current install path: with install
            // path /opt/a/svc, a new path of /opt/a, or even /a, counts as overlapping and is
            // refused.
            wsUtil.sendWsMessage("新路径设置跟原路径重叠，禁止更换。请关闭页面重新开始设置正确的路径",1);
            try {
                // Holds the request for 20 seconds after the warning before returning null; an
                // interrupt is rethrown unchecked.
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            return null;
        }

        // Any string other than "success" becomes the message with status "0". resObj is the
        // instance field, so keys set by earlier calls on the same instance stay in it.
        String mes = moveServerInstallPath(info.getId(), movePath, wsUtil);
        if("success".equals(mes)){
            resObj.put("status","1");
            resObj.put("message","服务部署路径更换完成");
        }else{
            resObj.put("status","0");
            resObj.put("message",mes);
        }
        return resObj;
    }

    /**
     * 移动服务的安装路径到新路径中
     * 不在本机的服务调用代理节点更换，本机服务则打包、解压到新路径后重启
     *
     * @param serverId
     * @return
     */
    public String moveServerInstallPath(String serverId, String movePath, MigrationWsUtil wsUtil) {
        //taskId为空时不允许操作
        if(null==taskId || taskId.length()<1){
            // taskId is only set by createTaskId and cleared by handlerMoveEnd, so a move without
            // a prior checkMoveEnvBy, or after the session ended, stops here.
            wsUtil.sendWsMessage("taskId获取不到，更换路径失败",1);
            return "taskId获取不到，更换路径失败";
        }
        final String uuid = taskId;
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        ServerInfo info = infoList.get(0);
        // Example: movePath /data/new, taskId abc and server svc give /data/new/abc_svc.zip. The
        // same name is sent to the agent node or used for the local pack.
        final String fileName = movePath + File.separator+uuid+ "_"+info.getServerName()+".zip";
        // Machines whose id differs from this fixed id go through the agent node over HTTP; the
        // matching id takes the local pack-and-move branch below.
        if(!"4a2d64d6-458d-4b37-98fd-045fd4ad22a5".equals(info.getMachineInfo().getId())){
            SystemMigrationLogger.info("代理节点操作停服:"+info.getIpPortServerName());
            //停服
            wsUtil.sendWsMessage("开始对"+info.getIpPortServerName()+",进行停服操作",0);
            // restartRes starts false, so an exception from stopServer counts as a failed stop;
            // the service has not been touched yet and is not restarted.
            boolean restartRes = false;
            try {
                Map<String, Object> requestBody = new HashMap<>();
                requestBody.put("id", info.getId());
                SystemMigrationLogger.info("开始停服:"+info.getIpPortServerName());
                restartRes = ServerAction.getInstance().stopServer(requestBody);
                SystemMigrationLogger.info("停服结果:"+restartRes);
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("路径更换停服抛出异常:"+e.toString());
            }

            if(!restartRes){
                wsUtil.sendWsMessage("停止服务失败，终止服务路径更换",1);
                return "停服失败:"+info.getIpPortServerName();
            }

            final String serverDir = info.getServerDir();

            //调用代理节点完成路径更换
            Map<String,Object> map = new HashMap<>();
            // The agent node receives the source folder, the target parent and the archive path.
            map.put("serverDir",serverDir);
            map.put("movePath",movePath);
            map.put("fileName",fileName);
            wsUtil.sendWsMessage("停止服务完成，开始调用代理节点进行服务部署路径更换逻辑",0);
            // The two numeric arguments work out to 21,600,000 and 15,000, which are six hours and
            // fifteen seconds if read as milliseconds.
            String respon = HttpClient.doPostSecurity("changeInstallPathOneMachine",
                    "e-monitor-robot-e10",info.getMachineInfo().getIp(),map,6*60*60*1000,15*1000);
            SystemMigrationLogger.info("parseInstallPathFroTomcat调用代理节点返回值:"+respon);
            // A null or empty reply takes the else branch, which starts the stopped service again
            // and returns a failure message.
            if(null!=respon && respon.length()>=1){
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(respon);
                    // Only status "1" leads to the install_path update.
                    if (null==jsonObject || null==jsonObject.getString("status")
                            ||  !"1".equals(jsonObject.getString("status"))) {
                        wsUtil.sendWsMessage("服务更换路径失败，请联系管理员排查",1);
                        // startAfterFail returns the text passed in, so the caller gets this
                        // message whether or not the restart worked.
                        return startAfterFail(info, "代理节点更换路径失败");
                    }else{
                        wsUtil.sendWsMessage("路径更换结束，开始更新运维平台基础数据",0);
                        //更新数据库
                        String serverNewDir = movePath+File.separator+new File(info.getServerDir()).getName();
                        String sql = "update server_machine set install_path=? where id =?";
                        try{
                            SystemMigrationLogger.info("更换服务路径sql:"+sql);
                            // The two-second sleep runs before the start below. A failure here
                            // restarts the already stopped service via startAfterFail.
                            jdbcTemplate.update(sql, serverNewDir, info.getId());
                            Thread.sleep(2000L);
                            wsUtil.sendWsMessage("更新运维平台基础数据完成",0);
                        }catch (Exception e){
                            wsUtil.sendWsMessage("开始更新运维平台基础数据出现异常，请联系管理员处理",1);
                            e.printStackTrace();
                            SystemMigrationLogger.info("更新"+sql+"抛出异常:"+e.toString());
                            return startAfterFail(info, "修复运维平台基础数据抛出异常");
                        }
                        //启动服务
                        try {
                            Map<String, Object> requestBody = new HashMap<>();
                            requestBody.put("id", info.getId());
                            SystemMigrationLogger.info("开始启动更换路径后的服务:"+info.getIpPortServerName());
                            wsUtil.sendWsMessage("更新运维平台基础数据完成，开始启动服务中.....",0);
                            // The start result is only logged, and the completion message is sent
                            // whether restartRes is true or false. A thrown exception is the only
                            // start failure returned.
                            restartRes = ServerAction.getInstance().startServer(requestBody);
                            wsUtil.sendWsMessage("启动服务完成，更换路径动作完成",2);
                            SystemMigrationLogger.info("开始启动更换路径后的服务结果:"+restartRes);
                        } catch (Exception e) {
                            e.printStackTrace();
                            wsUtil.sendWsMessage("启动服务失败，请手动启动一次服务或联系管理员，更换路径动作完成",2);
                            SystemMigrationLogger.info("启动更换路径后的服务抛出异常:"+e.toString());
                            return "启动更换路径后的服务抛出异常";
                        }

                    }
                } catch (Exception e) {
                    wsUtil.sendWsMessage("解析代理节点返回值失败，请联系管理员排查",1);
                    e.printStackTrace();
                    SystemMigrationLogger.info("解析代理节点返回值失败，开始拉起服务");

                    //拉起服务
                    try {
                        Map<String, Object> requestBody = new HashMap<>();
                        requestBody.put("id", info.getId());
                        SystemMigrationLogger.info("解析代理节点返回值失败，开始拉起服务:"+info.getIpPortServerName());
                        restartRes = ServerAction.getInstance().startServer(requestBody);
                        SystemMigrationLogger.info("解析代理节点返回值失败，开始拉起服务:"+restartRes);
                        return "停止更换路径，代理节点解析返回值失败";
                    } catch (Exception es) {
                        es.printStackTrace();
                        SystemMigrationLogger.info("解析代理节点返回值失败，开始拉起服务:"+es.toString());
                        return "解析代理节点返回值失败，开始拉起服务";
                    }

                }
                // Reached only after the status "1" path finished without returning; control then
                // falls through to return "success".
                wsUtil.sendWsMessage("服务更换路径完成",2);
            }else{
                wsUtil.sendWsMessage("调用代理节点进行服务部署路径更换逻辑失败，请联系管理员排查",1);
                try {
                    Map<String, Object> requestBody = new HashMap<>();
                    requestBody.put("id", info.getId());
                    SystemMigrationLogger.info("调用代理节点更换路径失败，开始拉起服务:"+info.getIpPortServerName());
                    restartRes = ServerAction.getInstance().startServer(requestBody);
                    SystemMigrationLogger.info("调用代理节点更换路径失败，开始拉起服务:"+restartRes);
                    return "调用代理节点更换路径失败";
                } catch (Exception es) {
                    es.printStackTrace();
                    SystemMigrationLogger.info("调用代理节点更换路径失败，开始拉起服务:"+es.toString());
                    return "调用代理节点更换路径失败，开始拉起服务";
                }
            }

        }else{
            //判读源文件夹是否存在
            String checkSource = checkPathExistDir(serverId, movePath);
            // checkPathExistDir also creates movePath, so the target exists before packing.
            if(!"success".equals(checkSource)){
                wsUtil.sendWsMessage(checkSource+",请联系管理员",1);
                return checkSource;
            }

            //压缩
            wsUtil.sendWsMessage("开始对"+info.getIpPortServerName()+",进行部署路径更换",0);
            // The archive is built from the install path while the service is still running;
            // stopping happens later, in moveServerPath.
            String packRes = packFile(fileName, info.getInstallPath());
            if(!"success".equals(packRes)){
                wsUtil.sendWsMessage("打包文件失败，请联系管理员",1);
                return packRes;
            }


            // moveServerPath does the stop, unpack, rename, database update and start; anything
            // other than "success" is logged and passed back.
            String resMove = moveServerPath(info.getServerDir(),fileName, movePath,info,wsUtil);
            if(!"success".equals(resMove)){
                SystemMigrationLogger.info(resMove);
                wsUtil.sendWsMessage("更换服务部署路径异常，请联系管理员",1);
                return resMove;
            }
        }
        return "success";
    }

    //检查路径是否存在文件夹
    public String checkPathExistDir(String serverId , String newPath){
        // The target parent is created before the source checks, so it can be left behind even
        // when this method returns an error.
        List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId);
        if(null==infoList || infoList.size()<1){
            return "未获取到ServerInfo信息";
        }else{
            //目标文件夹不存在就自动创建
            File newPathDir = new File(newPath);
            if(!newPathDir.exists() || !newPathDir.isDirectory()){
                newPathDir.mkdirs();
            }

            ServerInfo info = infoList.get(0);
            //源文件夹是否存在
            String serverDir = info.getServerDir();
            File dir = new File(serverDir);
            // isDirectory is also false when the folder does not exist, so a missing source
            // returns this message.
            if(!dir.isDirectory()){
                return "该路径不是一个文件夹"+serverDir;
            }
            String dirName = dir.getName();
            //新路径下是否存在该源服务文件夹
            String newDirPath = newPath+File.separator+dirName;
            // Example: source /opt/x/svc and newPath /data/new check /data/new/svc; an existing
            // file or folder there blocks the move before anything is unpacked.
            if(new File(newDirPath).exists()){
               return "该路径下"+newPath+",已有"+dirName+"文件夹，请更换合适路径";
            }
            return "success";
        }
    }


    //压缩文件
    public String packFile(String fileName,String installPath){
        ZipFolderService zipFolderService = new ZipFolderService();
        // Both the source and the base folder arguments are the install path; the helper decides
        // what goes into the archive.
        boolean flag = zipFolderService.zipForMigrationByMoveDir(installPath, fileName,installPath);
        if (!flag) {
            return "打包失败";
        }
        File file = new File(fileName);
        // A reported success is still rejected unless the archive is a regular file larger than
        // 100 bytes.
        if (!file.exists() || !file.isFile() || file.length() <=100) {
            return "打包失败";
        }
        return "success";
    }

    /**
     *  停止原服务
     *  在新路径解压压缩文件
     *  修改catalina.sh和startup.sh中的路径
     *  重命名原服务文件夹，在该文件夹后面+_bak_日期，并移动到上一层备份目录
     *  chmod -R 755 新服务文件夹
     *  更新数据库并刷新代理缓存
     *  启动服务
     *
     * @param sourceServerDr
     * @param zipFileName
     * @param path
     * @param serverInfo
     * @param wsUtil
     * @return
     */
    public String moveServerPath(String sourceServerDr, String zipFileName, String path,ServerInfo serverInfo, MigrationWsUtil wsUtil){
        // zipFileName is the path built in moveServerInstallPath, inside the target parent.
        File file = new File(zipFileName);

        if (!file.exists() || !file.isFile() ) {
            wsUtil.sendWsMessage("找不到打包后的文件:"+zipFileName+",请联系管理员",1);
            return "找不到打包后的文件:" + zipFileName;
        }
        // This 10-byte floor is lower than the 100-byte check in packFile, so any archive that
        // passed packFile passes here.
        if (file.length() <10) {
            wsUtil.sendWsMessage("打包出来的文件大小异常,打包失败,请联系管理员",1);
            return "打包出来的文件大小异常，打包失败。";
        }

        //停服
        File fileDir = new File(sourceServerDr);
        // An exception from stopServer leaves restartRes false, which is handled as a failed stop.
        boolean restartRes = false;
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", serverInfo.getId());
            wsUtil.sendWsMessage("开始停服,"+serverInfo.getIpPortServerName(),0);
            SystemMigrationLogger.info("开始停服:"+serverInfo.getIpPortServerName());
            restartRes = ServerAction.getInstance().stopServer(requestBody);
            SystemMigrationLogger.info("停服结果:"+restartRes);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("迁移停服抛出异常:"+e.toString());
        }
        
        // The stop comes only after the archive checks. A failure after a successful stop starts
        // the service again.
        if(!restartRes){
            wsUtil.sendWsMessage("停服失败,请联系管理员",1);
            return "停服失败:"+serverInfo.getIpPortServerName();
        }

        //解压
        String serverDirName = fileDir.getName();
        String res = "";
        wsUtil.sendWsMessage("停服成功，开始进行路径更换动作",0);

        // Rebuilt from path and the archive's own name. When path equals the movePath used to name
        // the archive, this is the same file checked above.
        String newFileName = path + File.separator + file.getName();
        if(!new File(newFileName).exists() || !new File(newFileName).isFile()){
            SystemMigrationLogger.info("文件找不到:"+newFileName);
            wsUtil.sendWsMessage("找不到打包后的文件"+newFileName+",请联系管理员",1);
            return startAfterFail(serverInfo, "找不到打包后的文件,"+newFileName);
        }
        //解压文件
        ZipUtils.unpack(new File(newFileName),new File(path));

        // The unpack must leave a folder named like the source folder directly under path, e.g.
        // /data/new/svc for source /opt/x/svc. Otherwise the service is started again from its old
        // folder, which is still in place.
        String serverNewDir = path+File.separator+serverDirName;
        if(!new File(serverNewDir).exists() || !new File(serverNewDir).isDirectory() ){
            wsUtil.sendWsMessage("解压文件失败，请联系管理员",1);
            return startAfterFail(serverInfo, "解压文件失败，请联系管理员");
        }

        // A permission failure is only recorded in res and logged. The move continues, and the
        // mode is set again after the rename.
        try {
            setMode755(serverNewDir);
            res = "success";
        } catch (Exception e) {
            res = e.toString();
        }

        SystemMigrationLogger.info("chmod -R  755 -->shell执行返回值:" + res);

        //在新服务目录下创建好logs目录
        String logsDir = serverNewDir+File.separator+"logs";
        if(!new File(logsDir).isDirectory() ){
            new File(logsDir).mkdirs();
        }

        //把新服务目录下bin\catalina.sh中的原路径替换为新路径
        String sourceStr = new File(sourceServerDr).getParent();
        // Only the parent folders are swapped: with source /opt/old/svc and new /data/new/svc,
        // /opt/old becomes /data/new in both scripts. The return of replaceFileStr is logged, not
        // checked.
        String targetStr = new File(serverNewDir).getParent();

        String catalinaSh =serverNewDir+File.separator+"bin"+File.separator+"catalina.sh";

        SystemMigrationLogger.info(MigrationE10Service.replaceFileStr(catalinaSh,sourceStr,targetStr) + "//" +
                "修改" + catalinaSh + "中路径，把" + sourceStr + "替换为" + targetStr);
        //修改新服务目录下bin\startup.sh
        String startUpSh = serverNewDir + File.separator + "bin" + File.separator + "startup.sh";
        SystemMigrationLogger.info(MigrationE10Service.replaceFileStr(startUpSh,sourceStr,targetStr) + "//" +
                "修改" + startUpSh + "中路径，把" + sourceStr + "替换为" + targetStr);

        //把原来的服务文件夹重命名为 名字加_bak_时间
        String newSourceDir = fileDir.getParent() + File.separator + serverDirName+"_bak_"+ DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
        // The old folder gets a _bak_ suffix and a yyyyMMddHHmmss timestamp in its own parent. If
        // renaming fails, the service is started again from the old folder, which the database
        // still points to.
        boolean sourceRenamFlag = fileDir.renameTo(new File(newSourceDir));
        if(!sourceRenamFlag){
            wsUtil.sendWsMessage("源文件夹移动失败，请联系管理员",1);
            return startAfterFail(serverInfo, "源文件夹重命名失败");
        }

        //把旧的文件夹移动到遍历文件夹的父级别，防止搜索基础数据的时候算上旧的数据
        String parentDir = new File(sourceServerDr).getParentFile().getParent();
        // parentDir is the grandparent of the source folder: /opt/old/svc gives /opt, while
        // /old/svc gives "/" and takes this warning branch, so the backup stays in /old.
        if(null==parentDir || parentDir.length()<=1 || "null".equals(parentDir)){
                SystemMigrationLogger.info("严重问题parentDir地址异常" + parentDir+"///installPath:"+sourceServerDr);
                wsUtil.sendWsMessage("文件夹在根路径下，请手动把该文件挪走，否则会弹出检测告警:" + newSourceDir);
        }else{

            SystemMigrationLogger.info("把备份文件夹移动到上一层，躲避张三的基础公共检测");
            String newBakDir = parentDir+File.separator+"bak_MovePath_function";
            if(!new File(newBakDir).exists()){
                new File(newBakDir).mkdirs();
            }


            // The mv string is only used in log lines; the move itself is Files.move below, and
            // its failure is logged without stopping the flow.
            String commnd = "mv " + newSourceDir + "  " + newBakDir+File.separator;

            //移动命令
            try {
                // Example: /opt/old/svc_bak_<timestamp> moves to
                // /opt/bak_MovePath_function/svc_bak_<timestamp>.
                Files.move(Paths.get(newSourceDir), Paths.get(newBakDir, new File(newSourceDir).getName()));
                SystemMigrationLogger.info("执行"+commnd+"完成");
            } catch (Exception e) {
                e.printStackTrace();
                SystemMigrationLogger.info("执行"+commnd+"抛出异常");
            }
        }

        //给新的服务目录赋权限
        try {
            // Runs again on the new folder after the rename; failure is logged and ignored.
            setMode755(serverNewDir);
         } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("给" + serverDirName + "目录赋权755失败" + e.toString());
        }

        //更新数据库
        String sql = "update server_machine set install_path=? where id =?";
        try{
            wsUtil.sendWsMessage("服务部署路径更换完成，开始修复运维平台基础数据",0);
            // This is the same table update as in the agent branch. If it fails, the old folder is
            // already renamed, and startAfterFail only tries the start.
            jdbcTemplate.update(sql, serverNewDir, serverInfo.getId());
            Thread.sleep(2000L);
        }catch (Exception e){
            wsUtil.sendWsMessage("修复运维平台基础数据抛出异常,请联系管理员",1);
            e.printStackTrace();
            SystemMigrationLogger.info("更新"+sql+"抛出异常:"+e.toString());
            return startAfterFail(serverInfo, "修复运维平台基础数据抛出异常");
        }

        //刷新代理的serverInfo缓存
        try {
           // Any exception from the cache sync is swallowed. The ten-second sleep runs only when
           // the sync returns normally.
           SyncServerIdService.syncServerInfo(serverInfo);
           Thread.sleep(10000L);
           SystemMigrationLogger.info("调用张三刷新代理serverInfo缓存完成");
        } catch (Exception e) {
           e.printStackTrace();
        }

        //启动服务
        try {
            wsUtil.sendWsMessage("修复运维平台基础数据完成，开始拉起服务",0);
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", serverInfo.getId());
            SystemMigrationLogger.info("开始启动更换路径后的服务:"+serverInfo.getIpPortServerName());
            // The start result does not change the return value: "success" is returned even when
            // restartRes is false, and only the final message depends on it.
            restartRes = ServerAction.getInstance().startServer(requestBody);
            SystemMigrationLogger.info("开始启动更换路径后的服务结果:"+restartRes);
            wsUtil.sendWsMessage("更换路径动作即将结束，请稍后去服务启停页面，检查服务启动状态。如服务未启动，请去服务器上手动执行startup.sh启动一次服务，注意是去服务器上人为启动下！！！",1);
            Thread.sleep(5000L);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("启动更换路径后的服务抛出异常:"+e.toString());
            return "启动更换路径后的服务抛出异常";
        }
        if(restartRes){
            wsUtil.sendWsMessage("更换路径动作完成",2);
        }
        return "success";
    }

    /**
     * Fetched from the Spring context once, when the class is initialised, and shared by all
     * instances; the context must be up before this class is first used.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Walks the whole tree, the root included, and sets rwxr-xr-x (755) on every entry that is not
     * a symbolic link. Files.walk does not follow links by default, and setPosixFilePermissions
     * throws UnsupportedOperationException on a file system without POSIX attributes.
     */
    private static void setMode755(String dir) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(dir))) {
            Iterator<Path> it = paths.iterator();
            while (it.hasNext()) {
                Path p = it.next();
                if (!Files.isSymbolicLink(p)) {
                    Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
                }
            }
        }
    }

    /**
     * Makes a best-effort start of the service and hands back res unchanged, so callers can write
     * return startAfterFail(...); a failed start is only logged.
     */
    private String startAfterFail(ServerInfo serverInfo, String res) {
        try {
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", serverInfo.getId());
            SystemMigrationLogger.info("更换路径失败，开始拉起服务:"+serverInfo.getIpPortServerName());
            ServerAction.getInstance().startServer(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            SystemMigrationLogger.info("更换路径失败，拉起服务抛出异常:"+e.toString());
        }
        return res;
    }

    /**
     *
     * @return 环境检查之后的返回值
     *  Windows环境：不支持该功能
     *  容器化环境：不支持该功能
     *  信创环境：不支持该功能
     *  没有tar命令、代理失联、当天已有未结束的任务：不允许使用
     */
    public String checkMoveEnv(){
        //Windows环境不支持
        if(SystemUtils.IS_OS_WINDOWS){
            return "Windows环境不支持更换服务路径";
        }
        //容器化环境不支持
        if(ContainerUtil.isContainerDeploy()){
            return "容器化环境不支持更换服务路径";
        }
        //信创环境不支持
        if(!PlatformConfigHelper.isTomcat()){
            return "信创环境不支持更换服务路径，有该需求请联系信创人员";
        }

        //判断服务器有没有tar命令
        boolean tarFlag = false;
        try {
            // tar counts as present when command -v tar, run through sh, exits with 0. Any
            // exception while starting or waiting leaves tarFlag false, and the check fails.
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "command -v tar"});
            int exitCode = process.waitFor();
            tarFlag = (exitCode == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!tarFlag){
            return "当前服务器没有tar命令，请先安装tar命令后重试";
        }

        //代理失联
        if(!EnvCheck.checkRobotStatus()){
            return "存在代理失联，请先处理代理失联问题";
        }

        //判断当天是否有人正在使用该功能
        String name = DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMdd")+"_taskId.txt";
        // The lock is the day's yyyyMMdd_taskId.txt marker in MIGRATION_DIR.
        File file = new File(ZipFolderService.MIGRATION_DIR+File.separator+name);
        // Entry is blocked only when that file exists and the static taskId holds more than one
        // character. A file left without an in-memory taskId, or a taskId without today's file,
        // lets the check pass.
        if(!file.isFile() || null==taskId || taskId.length()<=1){
        }else{
            String time = DateUtil.formateDate(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
            SystemMigrationLogger.info("有用户在"+time+",使用该功能尚未正常结束。如果要强制进入，请删除该文件后再次点击进入:"+ZipFolderService.MIGRATION_DIR+File.separator+name);
            return "有用户在"+time+",使用该功能尚未正常结束。如果要强制进入，请删除该文件后再次点击进入:"+ZipFolderService.MIGRATION_DIR+File.separator+name;
        }
        return "success";
    }

    /**
     * Static, so one session id is shared by every instance in the process, and empty means no
     * session. It is set by createTaskId, cleared by handlerMoveEnd, and compared by
     * moveServerInstallPath and getSupportMoveServer.
     */
    private static String taskId = "";
    /**
     * Runs the environment checks, then creates the session id. The id goes back to the page as
     * taskId only when both succeed, and the result is written into this instance's resObj.
     */
    public JSONObject checkMoveEnvBy(){
        String res = checkMoveEnv();
        if(!"success".equals(res)){
            resObj.put("status","0");
            resObj.put("message",res);
        }else{
            if(createTaskId() && taskId.length()>0){
                resObj.put("status","1");
                resObj.put("message","<p>1. 会自动对服务停服重启，请知悉。</p> <p>2. 不支持IM消息，serverless服务路径更换</p> <p>3. 只针对Tomncat中间件，信创中间件不支持</p>");
                resObj.put("taskId",taskId);
            }else{
                resObj.put("status","0");
                resObj.put("message","创建taskId失败，请联系管理员");
            }
        }
        return resObj;
    }

    /**
     * 创建taskId号，如果当天的任务文件已存在且taskId有效，则不再创建。
     * @return
     */
    public static boolean createTaskId(){
        // The migration folder is created first so the marker file can be written in it.
        if(!new File(ZipFolderService.MIGRATION_DIR).exists() || !new File(ZipFolderService.MIGRATION_DIR).isDirectory() ){
            new File(ZipFolderService.MIGRATION_DIR).mkdirs();
        }
        String taskIdFileName = DateUtil.formateDate(System.currentTimeMillis(),"yyyyMMdd")+"_taskId.txt";
        String filePath =  ZipFolderService.MIGRATION_DIR + File.separator + taskIdFileName;

        // With today's file present and a taskId set, this returns false and keeps the current id.
        // Otherwise a new random UUID replaces taskId, even if the file already exists.
        if(new File(filePath).exists() && new File(filePath).isFile() && null!=taskId && taskId.length()>1){
            SystemMigrationLogger.info("该文件已存在，不再创建"+filePath);
            return false;
        }
        taskId = UUID.randomUUID().toString();
        try {
            if(!new File(filePath).exists()){
                new File(filePath).createNewFile();
            }
            return true;
        } catch (IOException e) {
            // An IOException from creating the marker becomes an unchecked exception; taskId has
            // already been replaced by then.
            throw new RuntimeException(e);
        }
    }

    public static JSONObject handlerMoveEnd(){
        // Clears the shared session id first, then deletes every file in MIGRATION_DIR whose name
        // ends in taskId.txt, from any day, so the next checkMoveEnv is not blocked. Delete
        // results are ignored, and status "1" is always returned.
        taskId = "";
        File file = new File(ZipFolderService.MIGRATION_DIR);
        if(file.exists() && file.isDirectory()){
            File[] arr = file.listFiles();
            if(null!=arr && arr.length>0){
                for(File fi : arr){
                    if(fi.exists() && fi.isFile() && fi.getName().endsWith("taskId.txt")){
                        fi.delete();
                    }
                }
            }
        }
        JSONObject object = new JSONObject();
        object.put("message","success");
        object.put("status","1");
        return object;
    }

    /**
     * Instance field reused by startMovePath, checkMoveEnvBy and getSupportMoveServer. Keys put by
     * one call stay for later calls on the same instance, so "data" from an earlier list can
     * remain after a failure.
     */
    public JSONObject resObj = new JSONObject();
    /**
     *  获取可更换路径的服务列表
     *  只返回E10_MICRO类型，且不是IM、网关、serverless、ELK的服务
     */
    public JSONObject getSupportMoveServer(String taskIdByFront){
        // The page must send back the taskId from checkMoveEnvBy; a missing or different id ends
        // here.
        if(null==taskIdByFront || taskIdByFront.length()<1 || !taskIdByFront.equals(taskId) ){
            resObj.put("status","0");
            resObj.put("message","获取可更换路径的服务列表失败，请联系管理员");
            SystemMigrationLogger.info("!taskIdByFront.equals(taskId)异常：");
            return resObj;
        }
        SystemMigrationLogger.info("开始获取服务信息getSupportMoveServer--");
        List<ServerInfo> serverInfosList = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        if(null!=serverInfosList && serverInfosList.size()>0){
            JSONArray array = new JSONArray();
            SystemMigrationLogger.info("开始组装列表信息serverInfosList.size:" + serverInfosList.size());
            for(ServerInfo info : serverInfosList){
                //只展示打上E10_MICRO标签的服务
                if(!info.getServertype().equals("E10_MICRO")){
                    continue;
                }
                //服务名
                String serverName = info.getServerName();
                //部分微服务不支持更换路径，需要隐藏这些服务
                if(serverName.toLowerCase().contains("weaver-im") || serverName.toLowerCase().contains("gateway") || serverName.toLowerCase().contains("serverles") || serverName.toLowerCase().contains("elk")){
                    // The name tests are case-insensitive substrings, so serverles matches
                    // serverless, and any name containing gateway or elk is skipped.
                    continue;
                }
                //机器ip
                String ip = info.getMachineInfo().getIp();
                //端口
                String port = info.getServerport();
                //安装路径
                String sourceInstallPath = info.getInstallPath();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serverName",serverName);
                jsonObject.put("ip",ip);
                jsonObject.put("port",port);
                jsonObject.put("sourceInstallPath",sourceInstallPath);
                array.add(jsonObject);
            }
            // An empty list after filtering is reported as the same failure as no servers at all.
            if(array.size()>0){
                resObj.put("data",array);
                resObj.put("message","success");
                resObj.put("status","1");
                return resObj;
            }
        }

        resObj.put("status","0");
        resObj.put("message","获取可更换路径的服务列表失败，请联系管理员");
        SystemMigrationLogger.info("获取可更换服务列表异常,检查好serverinfo中信息");
        return resObj;
    }


}
