package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.ScriptConstant;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.netty.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.cluster.RcBaseService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.MigationAutoDistributeEntiry;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.WebSocketBody;
import weaver.monitor.util.DateUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.websocket.WebSocketSender;

public class MigrationMicroservice extends RcBaseService {

    /**
     * Shared by every instance and keyed by task id. An entry must be registered under the task id
     * before either migration method runs, because both read its JDK path and install path without
     * a null check.
     */
    public static Map<String, MigationAutoDistributeEntiry> distributeEntiryMap = new HashMap<>();
    /**
     * One body per instance is reused for every message, so each send overwrites the previous
     * content.
     */
    WebSocketBody body = new WebSocketBody();
    //节点迁移核心方法
    public boolean microserviceMigrationNew(String confMachines, String confServers, String targetPage, String dataType,String taskId){
        String[] confMachineArr = confMachines.split(",");
        String[] confServerArr = confServers.split(",");
        Map<String,String> targetMachineMap = new HashMap<>();
        for (int i = 0; i < confMachineArr.length; i++) {
            String confMachine = confMachineArr[i];
            // An entry without the separator throws ArrayIndexOutOfBoundsException. If a machine
            // id repeats, the last path wins.
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            targetMachineMap.put(targetMachineId, targetPath);
        }

        int len = confServerArr.length;
        for(int i=0;i<len;i++){
            String confServer = confServerArr[i];
            String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
            // Only the first ServerInfo returned for the id is used.
            ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            // A server whose machine id is absent from confMachines gets a null target path.
            String targetPath = targetMachineMap.get(confMachineId);

            String packFullPath = pack(targetPath, serverInfo, targetPage, dataType);
            ToolUpgradeLogger.info("打包返回值packFullPath:"+packFullPath);
            if(StringUtil.isEmpty(packFullPath)){
                return false;
            }
            //去掉末尾多余的逗号
            if(packFullPath.endsWith(",")){
                // For example, "a.zip,b.zip," becomes "a.zip,b.zip".
                packFullPath = packFullPath.substring(0,packFullPath.length()-1);
            }
            String destPackagePath = transferPackzip(confMachineId, targetPath, packFullPath, serverInfo, targetPage, dataType);
            if(StringUtil.isEmpty(destPackagePath)){
                ToolUpgradeLogger.info("文件传输失败destPackagePath:"+destPackagePath);
                return false;
            }
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            String javaPath = entiry.getJavaPath();
            // The page value is tried first, then jdk_dir from the install properties. If both are
            // empty, the page is only warned and migration continues with that empty value.
            if(null==javaPath||javaPath.length()<1){
                ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                javaPath =  PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                if(null==javaPath||javaPath.length()<1){
                    ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                    body.setContent("未获取到页面设置的JDK路径信息，检查install.properties配置文件!");
                    new WebSocketSender().send(body, targetPage);
                    try {
                        // The pause gives the page time to show the warning. An interrupt is
                        // rethrown unchecked and abandons the remaining servers.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean success = buidConfig(confMachineId, targetPath, targetPort, destPackagePath, serverInfo, targetPage, dataType,javaPath);
            // Only the serverMigration result decides whether catalina.sh is edited and the source
            // is removed.
            success = serverMigration(confMachineId, targetPage, dataType, targetPort, targetPath, serverInfo.getServerName(), serverInfo);
            try {
                body.setContent("迁移脚本执行成功!");
                new WebSocketSender().send(body, targetPage);
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if(success){
                body.setContent("开始修改迁移后服务的catalina.sh，如非java服务则不修改!");
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("迁移逻辑完成....");
                String sourceIp = serverInfo.getMachineInfo().getIp();
                String targetIp = MachineInfoManager.getInstance().getMachineInfoById(confMachineId).getIp();
                //处理服务名和部署文件夹名不一致的情况，取安装路径的最后一级目录
                String path = "";
                // This takes the last directory of the install path. For example, "/opt/app/node1"
                // gives "node1", and so does "/opt/app/node1/", because split drops trailing empty
                // strings. With no separator, path stays "" and the new location is just the
                // entity install path plus a separator.
                if(serverInfo.getInstallPath().contains(File.separator)){
                    String[] installNameArr = serverInfo.getInstallPath().split(File.separator);
                    if(installNameArr.length>0){
                        path = installNameArr[installNameArr.length-1];
                    }
                }
                ToolUpgradeLogger.info("处理可能发生的服务名和部署文件夹名不一致的情况path:"+path);
                // The new location is the task's install path plus the source's folder name. The
                // old install path is passed so its references can be rewritten.
                if(modifyServerCatalinaSh(entiry.getInstallPath()+File.separator+path, sourceIp, targetIp, targetPage,serverInfo.getInstallPath())){
                    body.setContent("修改启动脚本文件成功!");
                    new WebSocketSender().send(body, targetPage);

                    // The source is removed only after the catalina.sh edit succeeds. The copy
                    // variant below never does this.
                    boolean deletedLogincRes = deletedMigrtaionServer(serverInfo);
                    ToolUpgradeLogger.info("节点迁移成功后，对源节点进行逻辑删除结果:"+deletedLogincRes);
                    if(!deletedLogincRes){
                        body.setContent("节点迁移成功后，对源节点进行逻辑删除失败!");
                        new WebSocketSender().send(body, targetPage);
                    }

                }else{
                    body.setContent("修改启动脚本文件失败!");
                    new WebSocketSender().send(body, targetPage);
                }
            }

            // The flag is raised only for the two installs and lowered right after them.
            EnvCheck.flagCopyNodeFs = true;
            boolean libofficeFlag = new InstallAroundService().installLibeoffice(taskId);
            boolean wkhFlag = new InstallAroundService().installWkhtmltopdf(taskId);
            ToolUpgradeLogger.info("调用张三处理liboffice逻辑:"+libofficeFlag+"//处理wkh逻辑:"+wkhFlag);
            EnvCheck.flagCopyNodeFs = false;
            // "nodeMigration" marks a move, as opposed to "copyNode" in the copy variant.
            updateServerMachineAfterMigate(serverInfo, entiry, taskId, confMachineId, "nodeMigration");
            // server_machine db_id is repaired after every server, not once at the end.
            boolean serverMahcineDBId = EnvCheck.fixServerMachineDbid();
            ToolUpgradeLogger.info("节点扩充完成后修复server_machine表中db_id数据:"+serverMahcineDBId);
        }

        return true;
    }

    //停止源节点服务，删除其服务记录并将其安装目录重命名备份
    public boolean deletedMigrtaionServer(ServerInfo info){
        ToolUpgradeLogger.info("迁移节点完成，开始对源节点信息做逻辑删除:"+info.getIpPortServerName());
        try {
            Map<String,Object> requestBody = new HashMap<String,Object>();
            requestBody.put("id",info.getId());
            boolean restartRes = false;

            try{
                restartRes = ServerAction.getInstance().stopServer(requestBody);
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("迁移节点停服抛出异常:"+e.toString());
            }
            ToolUpgradeLogger.info("迁移节点停服restartRes:"+restartRes);

        }catch (Exception e){
            e.printStackTrace();
            ToolUpgradeLogger.info("停服抛出异常:"+e.toString());
        }
        // The 14-digit stamp gives backup names like "/opt/app/bak_<stamp>_node1", so repeated
        // migrations of the same folder do not collide.
        String dataStr = DateUtils.formateDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        //该机器上的节点直接在本地重命名目录，其他机器通过代理重命名
        if(info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
            File source = new File(info.getInstallPath());
            if(source.exists() && source.isDirectory()){
                try{
                    File newDir = new File(source.getParent()+File.separator+"bak_"+dataStr+"_"+source.getName());
                    // The service record is deleted before the directory is renamed.
                    Object obj = ServerAction.getInstance().deleteServer(info.getId());
                    ToolUpgradeLogger.info("调用李四删除服务方法，处理server_machine中的数据："+info.getIpPortServerName());
                    source.renameTo(newDir);
                    ToolUpgradeLogger.info("调用李四删除服务方法返回信息:"+obj.toString());
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                    ToolUpgradeLogger.info("重命名源节点文件夹失败");
                    return false;
                }
            }else{
                // A missing directory falls through to false and leaves the service record in
                // place.
                ToolUpgradeLogger.info("找不到该文件夹:"+info.getInstallPath());
            }
        }else{
            Map<String,Object> map = new HashMap<>();
            map.put("installPath",info.getInstallPath());
            map.put("dataStr",dataStr);
            try{
                ToolUpgradeLogger.info("调用李四删除服务方法，处理server_machine中的数据："+info.getIpPortServerName());
                // If deletion throws, false is returned before any remote rename is requested.
                Object obj = ServerAction.getInstance().deleteServer(info.getId());
                ToolUpgradeLogger.info("调用李四删除服务方法返回信息:"+obj.toString());
            }catch (Exception e){
                e.printStackTrace();
                ToolUpgradeLogger.info("调用李四删除服务方法异常:"+e.toString());
                return false;
            }
            // The timeout arguments are 600*10000 = 6,000,000 and 50*100 = 5,000.
            String response = HttpClient.doPostSecurityByIp("MigrationRenameFile", "e-monitor-robot-server", info.getMachineInfo().getIp(), map, 600*10000, 50*100);
            ToolUpgradeLogger.info("节点迁移代理节点重命名文件夹返回值:"+response);
            // A null response counts as failure.
            if(null != response){
                JSONObject httpJson = JSON.parseObject(response);
                String datamsg = httpJson.getString("data");
                ToolUpgradeLogger.info("datamsg:"+datamsg);
                // Only a "data" field equal to "ok", ignoring case, counts as a successful rename.
                if("ok".equalsIgnoreCase(datamsg)){
                    return true;
                }else{
                    ToolUpgradeLogger.info("代理节点重命名文件夹失败");
                }
            }
        }


        return false;
    }

    /**
     * These steps match microserviceMigrationNew, but the source node is kept, and the record
     * update is tagged "copyNode".
     */
    public boolean microserviceMigration(String confMachines, String confServers, String targetPage, String dataType,String taskId) {
        String[] confMachineArr = confMachines.split(",");
        String[] confServerArr = confServers.split(",");
        Map<String, String> targetMachineMap = new HashMap<>();
        for (int i = 0; i < confMachineArr.length; i++) {
            String confMachine = confMachineArr[i];
            String targetMachineId = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String targetPath = confMachine.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            targetMachineMap.put(targetMachineId, targetPath);
        }

        int len = confServerArr.length;
        for (int i = 0; i < len; i++) {
            String confServer = confServerArr[i];
            String confMachineId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[0];
            String serverId = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[1];
            String targetPort = confServer.split(ScriptConstant.MIGRATION_CONF_SEPARATOR)[2];
            ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
            String targetPath = targetMachineMap.get(confMachineId);

            String packFullPath = pack(targetPath, serverInfo, targetPage, dataType);
            ToolUpgradeLogger.info("打包返回值packFullPath:"+packFullPath);
            if (StringUtil.isEmpty(packFullPath)) {
                return false;
            }
            //去掉末尾多余的逗号
            if (packFullPath.endsWith(",")) {
                packFullPath = packFullPath.substring(0, packFullPath.length() - 1);
            }
            String destPackagePath = transferPackzip(confMachineId, targetPath, packFullPath, serverInfo, targetPage, dataType);
            if (StringUtil.isEmpty(destPackagePath)) {
                ToolUpgradeLogger.info("文件传输失败destPackagePath:"+destPackagePath);
                return false;
            }
            MigationAutoDistributeEntiry entiry = distributeEntiryMap.get(taskId);
            String javaPath = entiry.getJavaPath();
            if (null == javaPath || javaPath.length() < 1) {
                ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                javaPath = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "jdk_dir");
                if (null == javaPath || javaPath.length() < 1) {
                    ToolUpgradeLogger.info("未获取到页面设置的JDK路径信息，使用默认值");
                    body.setContent("未获取到页面设置的JDK路径信息，检查install.properties配置文件!");
                    new WebSocketSender().send(body, targetPage);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean success = buidConfig(confMachineId, targetPath, targetPort, destPackagePath, serverInfo, targetPage, dataType,javaPath);
            success = serverMigration(confMachineId, targetPage, dataType, targetPort, targetPath, serverInfo.getServerName(), serverInfo);
            try {
                body.setContent("迁移脚本执行成功!");
                new WebSocketSender().send(body, targetPage);
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if(success){
                body.setContent("开始修改迁移后服务的catalina.sh，如非java服务则不修改!");
                new WebSocketSender().send(body, targetPage);
                ToolUpgradeLogger.info("迁移逻辑完成....");
                String sourceIp = serverInfo.getMachineInfo().getIp();
                String targetIp = MachineInfoManager.getInstance().getMachineInfoById(confMachineId).getIp();
                //处理服务名和部署文件夹名不一致的情况，取安装路径的最后一级目录
                String path = "";
                if(serverInfo.getInstallPath().contains(File.separator)){
                    String[] installNameArr = serverInfo.getInstallPath().split(File.separator);
                    if(installNameArr.length>0){
                        path = installNameArr[installNameArr.length-1];
                    }
                }
                ToolUpgradeLogger.info("处理可能发生的服务名和部署文件夹名不一致的情况path:"+path);
                if(modifyServerCatalinaSh(entiry.getInstallPath()+File.separator+path, sourceIp, targetIp, targetPage,serverInfo.getInstallPath())){
                    body.setContent("修改启动脚本文件成功!");
                    new WebSocketSender().send(body, targetPage);
                }else{
                    body.setContent("修改启动脚本文件失败!");
                    new WebSocketSender().send(body, targetPage);
                }
            }
            EnvCheck.flagCopyNodeFs = true;
            boolean libofficeFlag = new InstallAroundService().installLibeoffice(taskId);
            boolean wkhFlag = new InstallAroundService().installWkhtmltopdf(taskId);
            ToolUpgradeLogger.info("调用张三处理liboffice逻辑:"+libofficeFlag+"//处理wkh逻辑:"+wkhFlag);
            EnvCheck.flagCopyNodeFs = false;
            updateServerMachineAfterMigate(serverInfo, entiry, taskId, confMachineId, "copyNode");
            boolean serverMahcineDBId = EnvCheck.fixServerMachineDbid();
            ToolUpgradeLogger.info("节点扩充完成后修复server_machine表中db_id数据:"+serverMahcineDBId);
        }
        return true;
    }

    /**
     * The text goes to the page and is also written to both the "transfer" and "xcMigation" logs.
     */
    public void showMsg(String targetPage,String content) {
        body.setContent(content);
        new WebSocketSender().send(body, targetPage);
        LogUtil.writeLog("transfer", "", content);
        LogUtil.writeLog("xcMigation", "", content);

    }
}
