/*
 * Applies one node's unpacked upgrade package to its deployment and reports success as a boolean.
 * recoverFileToServer finds the deletion list with getDeleteFilePath, looks up the install path
 * through ServerInfoManager, and runs deleteFileListHandle once before and once after copying the
 * package. The front-end service is copied per child folder into /opt/weapp/build, with optional
 * backup renames and chmod, while any other service gets its whole package folder copied onto the
 * install path. deleteFileListHandle reads entries with getDeleteFileList and only deletes paths
 * that stay inside webapps/ROOT. It reports its outcome as a JSON object built by failed or
 * successed, with status 0 or 1.
 */
package weaver.monitor.cloudupgrade.services;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.util.CloudFileOperation;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.cloudupgrade.util.WebSocketBody;
import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.UtilShell;

/**
 * 类功能说明: 节点服务 恢复文件
 */
public class RecoverNodeServer {

    /**
     * Key for the ServerInfo lookup and part of the unzip temp path used by every path calculation
     * here.
     */
    private String serverId;
    private String serverName;
    /**
     * Kept from the constructor, which copies the server id and name out of it.
     */
    private CloudNodeUpgradeFileStatus nodeStatus;
    private WebSocketBody body = new WebSocketBody();

    /**
     * The argument is dereferenced at once, so it must not be null.
     */
    public RecoverNodeServer(CloudNodeUpgradeFileStatus nodeStatus) {
        this.serverId = nodeStatus.getServerId();
        this.nodeStatus = nodeStatus;
        this.serverName = nodeStatus.getServerName();
    }

    /**
     * Builds the fourteen-digit, year-to-second suffix of front-end backup folder names.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");


    /**
     * Returns true only when every step finishes; any exception is logged and turned into false
     * rather than thrown.
     */
    public boolean recoverFileToServer() {
        try {
            // The package holds one folder per service, named after the service, under the temp
            // path for this server id.
            String sourcePath = CloudConstant.getUnzipTempPath(this.serverId) + serverName + File.separator;//源文件路径
            CloudUpgradeLogger.info("---开始文件覆盖操作" + "sourcePath:" + sourcePath + "//serverId:" + this.serverId);

            // The same path is reused for the deletion pass before the copy and the one after it.
            String delFile = getDeleteFilePath();//覆盖前 确定要删除的冲突的文件列表 deletedFileList.txt文件
            CloudUpgradeLogger.info("需要删除的文件路径delFile：" + delFile + "//serverId:" + this.serverId);

            // Takes the first ServerInfo for this id; its install path is the parent of
            // webapps/ROOT, which the deletions use as their base.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.UPGRADE).getServerInfosByID(this.serverId).get(0);
            String installPath = "";
            if (null == serverInfo || null == serverInfo.getInstallPath()) {
                CloudUpgradeLogger.info("无法找到当前服务部署路径,serverInfo.getInstallPath()获取失败//serverId:" + this.serverId);
                return false;
            }
            installPath = serverInfo.getInstallPath();//webapps/Root上一层部署路径


            //1.覆盖前 处理change-info中冲突文件
            if (!new File(delFile).exists()) {
                CloudUpgradeLogger.info("本次升级要删除的文件列表未找到,查找路径为" + CloudConstant.getUnzipTempPath(this.serverId) + serverName + File.separator + "change-info");

            } else {//存在升级需要删除的文件列表
                CloudUpgradeLogger.info("开始执行changeInfor中的文件删除动作://serverId:" + this.serverId);
                JSONObject js = deleteFileListHandle(delFile, installPath);//处理删除文件列表
                // successed and failed store status as an int, so getString turns 0 into "0" for
                // this comparison.
                if ("0".equals(js.getString("status"))) {
                    return false;
                }
            }


            // This check runs after the pre-copy deletion, so a missing service folder still
            // leaves that deletion applied.
            if (!new File(sourcePath).exists()) {
                CloudUpgradeLogger.info("无法覆盖文件,升级包中未找到对应服务目录!请检查补丁包是否正确!");
                return false;
            }


            //2.覆盖升级包文件到部署路径
            String path = serverInfo.getInstallPath();//服务部署路径
            CloudUpgradeLogger.info("--前端升级测试,路径查看，服务名serverName：" + serverName + "///InstallPath:" + path);
            // Front-end packages are matched case-insensitively by service name and take a
            // separate, per-folder path.
            if (serverName.equalsIgnoreCase("e10-front")) {//前端升级，直接替换目录
                path = "/opt/weapp/build";//部署路径
                // Each direct child of the service folder is placed under the same name in the
                // build directory.
                File[] sourceDirs = new File(sourcePath).listFiles();
                for (int i = 0; i < sourceDirs.length; i++) {
                    File sourceDir = sourceDirs[i];
                    File coverTxt = new File(sourceDir.getAbsoluteFile() + File.separator + "up_cover.txt");
                    File displaceTxt = new File(sourceDir.getAbsoluteFile() + File.separator + "up_displace.txt");
                    if (!path.contains("nginx")) {//查看部署路径是否包含nginx
                        path = "/opt/weapp/build";//默认部署路径
                    }
                    CloudUpgradeLogger.info("----前端文件升级，升级文件夹路径:" + path + "////sourceDir.getName():" + sourceDir.getName());
                    // For example, a child named mobile targets /opt/weapp/build/mobile after
                    // formatLinuxPath.
                    String targetServerDir = UpFileUtil.formatLinuxPath(path + File.separator + sourceDir.getName());
                    CloudUpgradeLogger.info("targetServerDir:" + targetServerDir);

                    // If up_cover.txt is present in the child, the copy merges over the existing
                    // folder. Otherwise the old folder is renamed to name_<timestamp>_updatebak,
                    // so the copy lands in a fresh folder.
                    if(coverTxt.exists()){//存在up_cover.txt时不备份老文件夹，直接覆盖
                        CloudUpgradeLogger.info("覆盖升级包文件,对前端" + sourceDir.getName() + "做覆盖处理！");

                    }else{  //备份老文件夹
                        String bakFullPathName = targetServerDir + "_" + sdf.format(new Date()) + "_updatebak";
                        new File(targetServerDir).renameTo(new File(bakFullPathName));
                    }

                    CloudUpgradeLogger.info("sourceDir.abs:" + sourceDir.getAbsolutePath() + "//targetServerDir:" + targetServerDir);
                    CloudFileOperation fileOperation = new CloudFileOperation(this.serverId, this.serverName);
                    //文件夹进行赋权操作
                    String shellPower = "";
                    // A plain file is copied to a file of the same name and gets chmod 755. A
                    // directory is copied recursively and gets chmod -R.
                    if (sourceDir.exists() && sourceDir.isFile()) {
                        CloudUpgradeLogger.info("---front包下文件覆盖处理");
                        fileOperation.copyFile(sourceDir, new File(targetServerDir));
                        CloudUpgradeLogger.info("---文件拷贝成功:" + targetServerDir);
                        shellPower = "chmod 755 " + targetServerDir;
                    } else {//目录
                        fileOperation.copyDirectiory(sourceDir.getAbsolutePath(), targetServerDir);
                        shellPower = "chmod 755 " + targetServerDir + " -R";
                    }
                    if (shellPower.length() > 0) {
                        CloudUpgradeLogger.info("---开始对文件夹进下赋权操作....");
                        // Sets the permissions through a shell command, so this branch expects a
                        // Linux host.
                        UtilShell.getInstance().doLinuxShellScrollByStrings(shellPower, null, null);
                    }
                }

                CloudUpgradeLogger.info("---前端升级刷新文件夹");

                CloudUpgradeLogger.info("--前端升级刷新文件夹结束");



                // The history folder is created if needed, because the backups are moved there
                // next.
                String front_bak_path  = CloudConstant.historyPackagePath; //front备份文件路径
                File frontBakDir = new File(front_bak_path);
                if(!frontBakDir.exists()){
                    frontBakDir.mkdirs();
                }
                CloudUpgradeLogger.info("---开始将installPat下所有_updatebak结尾的文件移动到front_bak_path:"+ front_bak_path +"目录下");



                // Moves entries whose names end in _updatebak from the build directory into the
                // history folder.
                CloudDelHistoryPackage.moveAssignDirToTarget(path, front_bak_path,"_updatebak");

            } else {
                // Other services copy the whole service folder onto the install path, so the
                // package layout must mirror the install directory, such as webapps/ROOT/....
                CloudUpgradeLogger.info("覆盖补丁包文件到 : " + serverInfo.getInstallPath() + ",进行文件升级");
                CloudFileOperation fileOperation = new CloudFileOperation(this.serverId, this.serverName);
                fileOperation.copyDirectiory(sourcePath, path);
            }


            //3.覆盖后 处理change-info中冲突文件
            CloudUpgradeLogger.info("覆盖后需要删除的文件路径delFile：" + delFile + "//serverId:" + this.serverId);
            // The second pass removes listed files that the copy may have brought back. A missing
            // list at this point counts as success.
            if (!new File(delFile).exists()) {
                CloudUpgradeLogger.info("覆盖后需要要删除的文件列表未找到,查找路径为" + CloudConstant.getUnzipTempPath(this.serverId) + serverName + File.separator + "change-info");
                return true;
            } else {
                CloudUpgradeLogger.info("覆盖后开始执行changeInfor中的文件删除动作://serverId:" + this.serverId);
                JSONObject js = deleteFileListHandle(delFile, installPath);//处理删除文件列表
                if ("0".equals(js.getString("status"))) {
                    CloudUpgradeLogger.info("覆盖后删除del_his或者deletedFileList.txt中需要删除的信息抛出异常");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            CloudUpgradeLogger.info("--覆盖文件报错:" + e.getMessage());
            return false;
        }
    }


    /**
     * 获取本次升级需要删除的文件列表的路径，未找到时返回空串
     * 目录格式：
     * change-info/xxxx.txt
     * skins/css
     * skins/pc
     * ...
     * <p>
     * 需要删除的文件格式：
     * weapp/appoa/xxxx/xxx.jsp
     * weapp/appoa/xxxx/aaa.jsp
     * <p>
     * {installPat}/webapps/ROOT/{文件相对路径}
     */
    public String getDeleteFilePath() throws Exception {
        // The change-info folder inside this service's package folder is where the deletion list
        // is searched for.
        String sourcePath = CloudConstant.getUnzipTempPath(this.serverId) + this.serverName + File.separator + "change-info";//源文件路径
        File changeinfoDir = new File(sourcePath);

        // First choice: any plain file directly in change-info whose name contains "del". The
        // first match in listFiles order wins.
        if (changeinfoDir.exists() && changeinfoDir.isDirectory()) {
            File[] files = changeinfoDir.listFiles();
            for (File fi : files) {
                if (fi.isFile() && fi.getName().contains("del")) {
                    return fi.getAbsolutePath();
                }
            }
        }

        // Fallback: if the first listed entry is a folder, the list is expected at
        // deletedFileList.txt inside it.
        File handleFile = new File(sourcePath);
        if (handleFile.exists() && handleFile.isDirectory()) {
            File[] files = handleFile.listFiles();
            if (null != files && files.length > 0 && files[0].isDirectory()) {//change-info下为子目录时，读取子目录中的deletedFileList.txt
                sourcePath = files[0].getAbsolutePath() + File.separator + "deletedFileList.txt";
            } else {
                sourcePath += "change-info" + File.separator + "deletedFileList.txt";
            }
        }
        // Returns "" when the computed path does not exist, so callers see no list.
        if (new File(sourcePath).exists()) return sourcePath;
        return "";
    }

    /**
     * 获取本次升级需要删除的文件列表
     *
     * @param deleteFileListTxt_path 删除列表文件路径
     * @return 需要删除的文件相对路径
     */
    public List<String> getDeleteFileList(String deleteFileListTxt_path) {
        // Blank lines are skipped. A missing file yields an empty list, and a read error is
        // printed and the lines read so far are returned.
        List<String> list = new ArrayList<String>();
        File f = new File(deleteFileListTxt_path);
        if (f.exists()) {
            try (FileReader fileinput = new FileReader(f);
                 BufferedReader reader = new BufferedReader(fileinput)) {
                String tempString;
                while ((tempString = reader.readLine()) != null) {
                    tempString = tempString.trim();
                    if (!"".equals(tempString)) {
                        // For example, "weapp/a/b.jsp:[x]" becomes "weapp/a/b.jsp".
                        if (tempString.contains(":[")) {//行格式为 文件路径:[...] 时只取文件路径
                            tempString = tempString.substring(0, tempString.indexOf(":["));
                        }
                        list.add(UpFileUtil.formatLinuxPath(tempString));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * 删除列表中指定的、部署目录webapps/ROOT下的文件
     *
     * @param deleteFileListTxt_path 删除列表文件路径
     * @param installPath 服务部署路径
     * @return 处理结果，status为0表示失败
     */
    public JSONObject deleteFileListHandle(String deleteFileListTxt_path, String installPath) {
        // A missing list file or an empty list still returns success; only an exception returns
        // status 0.
        try {

            //检查冲突文件列表是否存在
            File f = new File(deleteFileListTxt_path);

            if (f.exists()) {

                List<String> deleteFileList = getDeleteFileList(deleteFileListTxt_path);
                CloudUpgradeLogger.info("---需要删除的文件数量为:" + deleteFileList.size() + "//serverId:" + this.serverId);
                if (deleteFileList.size() == 0) {
                    CloudUpgradeLogger.info("覆盖升级包文件,删除列表中未指定待删除文件//serverId:" + this.serverId);
                } else {
                    //删除冲突文件
                    String deleteRootPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
                    // Both paths are normalized, so ".." segments are resolved before the
                    // containment test. An entry such as "../conf/x" ends up outside ROOT and is
                    // skipped, and one that normalizes to ROOT itself is skipped so the whole
                    // folder is not removed.
                    Path deleteRoot = new File(deleteRootPath).toPath().toAbsolutePath().normalize();
                    for (String fp : deleteFileList) {
                        File jarFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + fp));
                        Path jarPath = jarFile.toPath().toAbsolutePath().normalize();
                        if (!jarPath.startsWith(deleteRoot) || jarPath.equals(deleteRoot)) {
                            CloudUpgradeLogger.info("覆盖升级包文件,文件路径不在部署目录webapps/ROOT下:" + fp + "，跳过删除！");
                            continue;
                        }
                        if (jarFile.exists()) {
                            // Whether the file is still there is checked afterwards, and a failed
                            // delete is only logged; it does not change the returned status.
                            UpFileUtil.deleteFileWithForce(jarFile.getAbsolutePath(), false);
                            if (jarFile.exists()) {
                                CloudUpgradeLogger.info("覆盖升级包文件删除文件：" + jarFile.getAbsolutePath() + "失败！");
                            } else {
                                CloudUpgradeLogger.info("覆盖升级包文件文件：" + jarFile.getAbsolutePath() + "已经删除！");
                            }
                        } else {
                            CloudUpgradeLogger.info("覆盖升级包文件,未发现文件:" + jarFile.getAbsolutePath() + "，无需删除！");
                        }
                    }
                }

            } else {
                CloudUpgradeLogger.info("覆盖升级包文件,未发现冲突文件删除列表，无需删除//serverId:" + this.serverId);
            }

        } catch (Exception e) {
            CloudUpgradeLogger.info("---删除changeInfo下文件失败");
            e.printStackTrace();
            return failed("删除本次升级冲突文件出现异常！" + e.getMessage() + "//serverId:" + this.serverId);
        }

        return successed("删除本次升级冲突文件成功//serverId:" + this.serverId);

    }

    /**
     * 执行失败
     */
    synchronized public static JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * 执行成功
     */
    synchronized public static JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }


    public String getServerId() {
        return serverId;
    }

    /**
     * Later path building and the server lookup read this field, so changing it redirects all
     * following operations.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

}
