/*
 * Applies an uploaded upgrade package to one server node and reports the outcome as a JSONObject
 * whose status is 1 or 0, built by successed and failed. recoverFileToServer drives the flow. On a
 * full upgrade it first zips a weaver-im install directory, renames the change-info, webapps and
 * version folders with a timestamp suffix, and unpacks the upload zip into the per-service unzip
 * directory. In every mode it then deletes the files named in a deletion list under webapps/ROOT,
 * copies the unpacked tree into the install path (or into the front-end build directory), renames
 * the upload zip, and runs the deletion list a second time. The instance field sdf supplies every
 * yyyyMMddHHmmss suffix used for renamed folders and archives.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.handle;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.upgrade.cloudupgrade.constant.CloudConstant;
import weaver.monitor.robot.upgrade.cloudupgrade.services.CloudDelHisPackage;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudFileOperation;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.robot.upgrade.frontend.FrontUpgradeUtil;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;
import weaver.monitor.robot.util.ZipUtil;

/**
 * Only the sdf formatter is instance state; successed and failed are static, so other classes can
 * build the same status objects without an instance.
 */
@SuppressWarnings("unchecked")
public class CloudRecover {
    /**
     * weaverim包备份
     * @param serverId
     * @return
     */
    public boolean bakWeaverIm(String serverId) {
        try {
            // Uses the first ServerInfo for the id; an empty result throws inside the try, so the
            // method returns false instead of propagating.
            ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
            String installPath = serverInfo.getInstallPath();
            CloudUpgradeLogger.info("----IM部署路径:" + installPath);
            File weaver_in_File = new File(installPath);
            if (weaver_in_File.exists() && weaver_in_File.isDirectory()) {
                CloudUpgradeLogger.info("---备份weaver-im开始做成压缩包");
                // The archive name is weaver_im_bak_ plus a 14-digit timestamp, and it is joined
                // directly to historyPackagePath, so that constant must already end with a
                // separator.
                String fileName = "weaver_im_bak_" + sdf.format(new Date());
                CloudUpgradeLogger.info("对" + installPath + "打成zip包");
                if (null == weaver_in_File || (!weaver_in_File.isDirectory())) {
                    return false;
                }
                //历史备份文件夹没有的话新建一个
                File bakDir = new File(CloudConstant.historyPackagePath);
                // The history directory has to exist before packDir writes the zip into it.
                if (!bakDir.exists()) {
                    bakDir.mkdirs();
                }
                new weaver.monitor.robot.util.ZipUtil();
                // Packs the whole install directory, including subfolders, into a single archive
                // in the history directory.
                ZipUtil.packDir(weaver_in_File, new File(CloudConstant.historyPackagePath + fileName + ".zip"));
                CloudUpgradeLogger.info("weaver-iin-----备份文件打包成功，打包路径为:--" + CloudConstant.getBakupTempPath(serverId) + fileName + ".zip");
                return true;
            } else {
                CloudUpgradeLogger.info("---服务路径不是一个文件夹" + installPath);
                return false;
            }
        } catch (Exception e) {
            // Every failure becomes false; recoverFileToServer only logs that result and carries
            // on with the upgrade.
            CloudUpgradeLogger.info("--备份IM服务抛出异常:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件覆盖到服务器
     * @param params
     * @return
     */
    public JSONObject recoverFileToServer(Map<String, Object> params) {
        //服务节点ID
        String serverId = Util.null2String(params.get("serverId"));
        //服务节点别名
        String serverName = Util.null2String(params.get("serverName"));
        //全量升级标记：yes：全量
        String fullUpgradeFlag = Util.null2String(params.get("fullUpgradeFlag"));
        CloudUpgradeLogger.info("代理节点文件备份serverId：" + serverId + "//serverName:" + serverName);
        // A missing or empty serverId or serverName ends the call with status 0 before any file is
        // touched.
        if (null == serverId || null == serverName || serverId.length() < 1 || serverName.length() < 1) {
            return failed("未传入正确核心参数,检查serverId,serverName");
        }
        // serverName is joined into the unzip, upload and source paths below, so it must be a
        // single path segment; for example "../x" or "a/b" is rejected.
        if (!isSingleName(serverName)) {
            return failed("未传入正确核心参数,检查serverId,serverName");
        }
        CloudUpgradeLogger.info("fullUpgradeFlag:" + fullUpgradeFlag);
        // Any non-empty value other than "yes" selects the incremental path, which skips both the
        // rename backup and the extraction step.
        if (null == fullUpgradeFlag || fullUpgradeFlag.length() < 1) {
            return failed("未传入正确核心参数fullUpgradeFlag,检查fullUpgradeFlag");
        }
        if ("yes".equals(fullUpgradeFlag)) {
            CloudUpgradeLogger.info("--全量升级前对文件做全量文件备份覆盖操作");
            try {
                /**
                 * 1.备份文件夹必须存在，所以对备份文件夹做重命名处理，
                 */
                //A:先对weaver-im做一次文件备份
                if (null != serverName && serverName.contains("weaver-im")) {
                    // A failed IM backup is only logged and does not stop the upgrade.
                    boolean flag = bakWeaverIm(serverId);
                    if (flag) {
                        CloudUpgradeLogger.info("备份weaver-im成功");
                    } else {
                        CloudUpgradeLogger.info("备份weaver-im文件失败");
                    }
                }
                // If no ServerInfo matches the id, get(0) throws and the catch below returns
                // status 0.
                ServerInfo info = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
                //1.对安装路径下的change-info、webapps、version做重命名备份
                String installPath = info.getInstallPath();
                String changeInfoPath = installPath + File.separator + "change-info";
                File chanageInfoFile = new File(changeInfoPath);
                String webappsPath = installPath + File.separator + "webapps";
                File webappFile = new File(webappsPath);
                String versionPath = installPath + File.separator + "version";
                File versionFile = new File(versionPath);
                // Only the folders that exist as directories are backed up; a missing change-info,
                // webapps or version folder is logged and skipped.
                List<File> fileList = new ArrayList<>();
                if (chanageInfoFile.exists() && chanageInfoFile.isDirectory()) {
                    fileList.add(chanageInfoFile);
                } else {
                    CloudUpgradeLogger.info("changeInfoPath:" + changeInfoPath + "不是一一个文件夹");
                }
                if (webappFile.exists() && webappFile.isDirectory()) {
                    fileList.add(webappFile);
                } else {
                    CloudUpgradeLogger.info("webappsPath:" + webappsPath + "不是一一个文件夹");
                }
                if (versionFile.exists() && versionFile.isDirectory()) {
                    fileList.add(versionFile);
                } else {
                    CloudUpgradeLogger.info("versionPath:" + versionPath + "不是一一个文件夹");
                }
                CloudUpgradeLogger.info("----fileList.size:" + fileList.size());
                if (fileList.size() > 0) {
                    for (File file : fileList) {
                        String absPath = file.getAbsolutePath();
                        // The backup name is the original path plus an underscore and a timestamp;
                        // for example, webapps becomes webapps_ followed by 14 digits.
                        File targeFile = new File(absPath + "_" + sdf.format(new Date()));
                        if (file.exists() && file.isDirectory()) {
                            CloudUpgradeLogger.info("----开始对：" + file.getAbsolutePath() + "重命名，重命名后的路径为:" + targeFile.getAbsolutePath());
                            // The boolean returned by renameTo is ignored; success is judged below
                            // by whether the original path still exists.
                            file.renameTo(targeFile);
                            CloudUpgradeLogger.info("---重命名文件夹成功，开始重新创建一个安装路径");
                            //2.重新创建原路径，保证后续覆盖的目标路径存在
                            File newInstallDir = new File(absPath);
                            // Recreating the emptied path gives the later copy a target folder. If
                            // the path still exists, the rename did not happen and the upgrade
                            // stops, while folders renamed earlier in this loop stay renamed.
                            if (!newInstallDir.exists()) {
                                newInstallDir.mkdirs();
                            } else {
                                CloudUpgradeLogger.info("---重命名失败，文件仍存在，停止升级installPath：" + installPath);
                                return failed("全量升级，重命名备份文件失败");
                            }
                        } else {
                            CloudUpgradeLogger.info("---服务安装路径异常,不是一个文件夹:" + installPath);
                            return failed("全量升级，重命名备份文件失败");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the backup step aborts with the same rename-failure
                // message.
                return failed("全量升级，重命名备份文件失败");
            }
        }
        CloudUpgradeLogger.info("---开始进下文件覆盖操作:" + serverId + "//servername" + serverName);
        // sourcePath, the unpacked per-service folder with a trailing separator, is the copy
        // source for both the front-end and the normal branch.
        try {
            /**
             * 3.对最新更新包进行解压
             */
            String sourcePath = CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator;
            //处理全量安装的情况,判断上次的解压的目录是否还在，是的话重命名，避免解压条件不成立，覆盖包文件失败
            if ("yes".equals(fullUpgradeFlag)) {
                CloudUpgradeLogger.info("全量升级的情况，不经过文件备份步骤，所以此时需要对文件做解压操作");
                // This is the same unpacked folder without the trailing separator; it is the zip
                // extraction target.
                String unzipFileDir = CloudConstant.getUnzipTempPath(serverId) + serverName;
                if (null == unzipFileDir || unzipFileDir.length() < 1) {
                    return failed("无法获取解压后的路径，检查CloudConstant.getUnzipTempPat");
                }
                File lastUpgradeUnzipDir = new File(unzipFileDir);
                if (lastUpgradeUnzipDir.exists() && lastUpgradeUnzipDir.isDirectory()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The old folder gets the timestamp appended with no separator, for example
                    // "ecology" becoming "ecology" plus 14 digits, so that extraction starts in an
                    // absent directory.
                    String targetDir = unzipFileDir + sdf.format(new Date());
                    File targetFile = new File(targetDir);
                    CloudUpgradeLogger.info("--对上次解压的文件夹重命名");
                    lastUpgradeUnzipDir.renameTo(targetFile);
                    // As with the backups, the rename is checked by whether the old path is still
                    // present rather than by the result of renameTo.
                    if (new File(unzipFileDir).exists()) {
                        return failed("对上次解压的文件夹重命名失败");
                    }
                }
                //重命名上次更新包解压文件夹后，进行当前升级包的解压操作
                CloudUpgradeLogger.info(serverName + "解压目录unzipFileDir：" + unzipFileDir);
                try {
                    // The upload zip is found by service name, with ".zip" appended unless the
                    // name already ends with it.
                    String zipFilePath = CloudConstant.uploadPackagePath + serverName;
                    if (!zipFilePath.endsWith(".zip")) {
                        zipFilePath = zipFilePath + ".zip";
                    }
                    if (!new File(zipFilePath).exists()) {
                        CloudUpgradeLogger.info(serverName + "---需要解压的升级包不存在,本次升级失败");
                        return failed("需要解压的升级包不存在,本次升级失败");
                    }
                    ZipFile file = new ZipFile(zipFilePath);
                    CloudUpgradeLogger.info(serverName + "k开始进下文件解压，解压后的目录是：" + unzipFileDir);
                    // zip4j unpacks every entry of the archive beneath unzipFileDir, recreating
                    // the folder structure inside it.
                    file.extractAll(unzipFileDir);
                } catch (Exception e) {
                    // Extraction errors are caught here, so they get their own failure message
                    // instead of the generic copy failure.
                    CloudUpgradeLogger.info(serverName + "---升级包解压异常失败:" + e.getMessage());
                    return failed("升级包解压失败");
                }
                CloudUpgradeLogger.info(serverName + "--升级包解压成功，解压后目录为unzipFileDir:" + unzipFileDir + "///开始文件备份操作");
            }
            /**
             * A:获取要删除的冲突文件列表
             */
            String delFile = this.getDeleteFilePath(serverId, serverName);
            // getDeleteFilePath returns an empty string when it finds no list, and the existence
            // checks below then take the not-found branch.
            CloudUpgradeLogger.info("需要执行删除的文件列表:" + delFile);
            String installPath = "";
            //3.获取服务的安装路径
            ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
            // The install path is required because the deletion list resolves its entries against
            // installPath/webapps/ROOT.
            if (null != serverInfo && null != serverInfo.getInstallPath()) {
                installPath = serverInfo.getInstallPath();
            } else {
                CloudUpgradeLogger.info("无法找到当前服务部署路径,serverInfo.getInstallPath()获取失败");
                return failed("无法找到部署路径,覆盖文件失败");
            }
            //B:删除卸载的文件中本次要增量更新的文件
            if (!new File(delFile).exists()) {
                CloudUpgradeLogger.info("本次升级要删除的文件列表未找到,查找路径为" + CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info");
            } else {
                // Listed files are removed before copying so that files the package drops are gone
                // from the install tree; status "0" comes back only when deleteFileListHandle hits
                // an exception.
                JSONObject js = this.deleteFileListHandle(delFile, installPath);
                if ("0".equals(js.getString("status"))) {
                    return failed("删除升级包中的文件列表异常，停止升级");
                }
            }
            CloudUpgradeLogger.info("需要删除的文件列表已经执行完毕，开始文件覆盖动作：" + serverName);
            //判断升级包中是否存在对应服务目录
            if (!new File(sourcePath).exists()) {
                CloudUpgradeLogger.info("无法覆盖文件,升级包中未找到对应服务目录!请检查补丁包是否正确!");
                return failed("无法覆盖文件,升级包中未找到对应服务目录!请检查补丁包是否正确");
            }
            // path defaults to the install path and is replaced only for the front-end service.
            String path = serverInfo.getInstallPath();
            CloudUpgradeLogger.info("---文件覆盖开始前加入日志getInstallPath:" + path + "///serverName:" + serverName);
            // The match ignores case, so any capitalisation of e10-front takes the front-end
            // branch.
            if (serverName.equalsIgnoreCase("e10-front")) {
                path = "/opt/weapp/build";
                CloudUpgradeLogger.info("前端升级需要特别处理sourcePath:" + sourcePath);
                // Each top-level entry of the unpacked front-end folder is handled on its own,
                // with its own backup choice and permission change.
                File[] sourceDirs = new File(sourcePath).listFiles();
                for (int i = 0; i < sourceDirs.length; i++) {
                    File sourceDir = sourceDirs[i];
                    File coverTxt = new File(sourceDir.getAbsoluteFile() + File.separator + "up_cover.txt");
                    CloudUpgradeLogger.info("coverTxt:" + coverTxt.getAbsolutePath() + "///installPath:" + path);
                    //路径不含nginx时使用云升级的路径/opt/weapp/build
                    if (!path.contains("nginx")) {
                        path = "/opt/weapp/build";
                    }
                    // The target is the build directory joined with the entry name and normalised
                    // by formatLinuxPath.
                    String targetServerDir = UpFileUtil.formatLinuxPath(path + File.separator + sourceDir.getName());
                    CloudUpgradeLogger.info("---前端升级前加入日志，targetServerDir：" + targetServerDir);
                    //以前端文件夹中是否存在up_cover.txt文件，区分覆盖和非覆盖升级方式；覆盖方式默认不处理
                    if (coverTxt.exists()) {
                        CloudUpgradeLogger.info("覆盖升级包文件,对前端" + sourceDir.getName() + "做覆盖处理！");
                    } else {//默认处理
                        String bakFullPathName = targetServerDir + "_" + this.sdf.format(new Date()) + "_updatebak";
                        new File(targetServerDir).renameTo(new File(bakFullPathName));
                    }
                    String shellPower = "";
                    CloudFileOperation fileOperation = new CloudFileOperation(serverInfo);
                    CloudUpgradeLogger.info("开始进下文件覆盖处理sourceDir:" + sourceDir + "///targetServerDir:" + targetServerDir);
                    // A plain file is copied alone and gets a plain chmod 775, while a directory
                    // is copied recursively and gets chmod 775 -R.
                    if (sourceDir.exists() && sourceDir.isFile()) {
                        CloudUpgradeLogger.info("---front包下文件覆盖处理");
                        fileOperation.copyFile(sourceDir, new File(targetServerDir));
                        CloudUpgradeLogger.info("---文件拷贝成功:" + targetServerDir);
                        shellPower = "chmod 775 " + targetServerDir;
                    } else {
                        fileOperation.copyDirectiory(sourceDir.getAbsolutePath(), targetServerDir);
                        shellPower = "chmod 775 " + targetServerDir + " -R";
                    }
                    if (shellPower.length() > 0) {
                        CloudUpgradeLogger.info("---开始对文件夹进下赋权操作....");
                        // The permission change runs through UtilShell after each entry is copied.
                        UtilShell.getInstance().doLinuxShellScrollByStrings(shellPower, null, null);
                    }
                }
                CloudUpgradeLogger.info("---前端升级刷新文件夹");
                try {
                    // The build directory is refreshed once, after all entries are copied; an
                    // exception here is only logged and does not fail the upgrade.
                    FrontUpgradeUtil.upgrade("/opt/weapp/build", null, "10", "30");
                } catch (Exception e) {
                    e.printStackTrace();
                    CloudUpgradeLogger.info("---前端升级刷新文件夹抛出异常" + e.getMessage());
                }
                CloudUpgradeLogger.info("--前端升级刷新文件夹结束");
                String front_bak_path = CloudConstant.historyPackagePath;
                File frontBakDir = new File(front_bak_path);
                if (!frontBakDir.exists()) {
                    frontBakDir.mkdirs();
                }
                //更新包备份文件移除到目录下
                CloudUpgradeLogger.info("---开始将installPat下所有_updatebak结尾的文件移动到front_bak_path:" + front_bak_path + "目录下");
                // The _updatebak folders made above are moved out of the build directory into the
                // history directory, where the cleanup at the end clears _updatebak folders.
                CloudDelHisPackage.moveAssignDirToTarget(path, front_bak_path, "_updatebak");
            } else {
                CloudUpgradeLogger.info("覆盖补丁包文件到 : " + serverInfo.getInstallPath() + ",进行文件升级");
                CloudFileOperation fileOperation = new CloudFileOperation(serverInfo);
                CloudUpgradeLogger.info("非前端文件覆盖sourcePath:" + sourcePath + "//path:" + path);
                // Outside the front-end case, the whole unpacked tree is copied over the install
                // path in one call.
                fileOperation.copyDirectiory(sourcePath, path);
            }
            //文件覆盖完后对升级包重命名
            //4.升级包重命名添加当前时间后缀
            if (RenameUploadFile(serverName)) {
                CloudUpgradeLogger.info("文件覆盖完成,升级操作结束，对该服务升级包重命名成功");
            } else {
                CloudUpgradeLogger.info("文件覆盖完成,升级操作结束，对该服务升级包重命名失败");
            }
            //C:删除卸载的文件中本次要增量更新的文件--覆盖文件新增文件夹后再进行一次文件删除检查
            if (!new File(delFile).exists()) {
                CloudUpgradeLogger.info("文件覆盖完成后要删除的文件列表未找到,查找路径为" + CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info");
            } else {
                // The same list is applied again after the copy; a status of 0 here aborts even
                // though the files are already in place.
                JSONObject js = this.deleteFileListHandle(delFile, installPath);
                if ("0".equals(js.getString("status"))) {
                    return failed("文件覆盖完成后删除升级包中的文件列表异常，停止升级");
                }
            }
            //删除更新包备份文件和weaver-im压缩包
            String historypackage = CloudConstant.historyPackagePath;
            String uploadPath = CloudConstant.uploadPackagePath;
            // Cleanup runs only after every earlier step succeeded, and an exception here still
            // turns into the generic copy failure.
            CloudDelHisPackage.cleabAssignFile(uploadPath, ".zip");
            CloudDelHisPackage.cleabAssignFile(historypackage, ".zip");
            CloudDelHisPackage.clearAssignDir(historypackage, "_updatebak");
            CloudUpgradeLogger.info("--historyPackagePath,uploadPackagePath下的历史备份文件清理完成");
        } catch (Exception e) {
            // Any exception in the copy phase returns status 0; the exception text reaches only
            // the log.
            CloudUpgradeLogger.info("覆盖文件异常失败e:" + e.getMessage());
            return failed("文件覆盖失败");
        }
        return successed("文件覆盖完成");
    }

    /**
     * 对本服务本次升级的补丁包重命名
     * @param serverName
     * @return
     */
    public boolean RenameUploadFile(String serverName) {
        // The null check comes first because isSingleName would throw on null.
        if (null == serverName || !isSingleName(serverName)) {
            CloudUpgradeLogger.info(serverName + "---升级包名称不正确,重命名失败");
            return false;
        }
        String zipFilePath = CloudConstant.uploadPackagePath + serverName;
        // The target is built from the bare name before ".zip" is appended; for example, "ecology"
        // becomes the upload path plus "ecology", 14 digits and ".zip".
        String targetFile = zipFilePath + sdf.format(new Date()) + ".zip";
        if (!zipFilePath.endsWith(".zip")) {
            zipFilePath = zipFilePath + ".zip";
        }
        if (!new File(zipFilePath).exists()) {
            CloudUpgradeLogger.info(serverName + "---需要上传的升级包不存在,重命名失败");
            return false;
        }
        File sourceFile = new File(zipFilePath);
        try {
            // The result of renameTo is returned directly, so false also covers a target that
            // could not be created.
            return sourceFile.renameTo(new File(targetFile));
        } catch (Exception e) {
            CloudUpgradeLogger.info("对本服务本次升级的补丁包重命名抛出异常");
            return false;
        }
    }

    /**
     * This pattern gives a 14-digit local-time suffix; every method of an instance shares this one
     * formatter.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Accepts only one non-empty path segment: no "." or "..", no slash or backslash, and
     * File.getName must give the name back unchanged; for example "weaver-im" passes and "a\\b"
     * fails.
     */
    private static boolean isSingleName(String name) {
        return name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.equals(new File(name).getName());
    }

    /**
     * 获取删除冲突文件列表txt中的文件列表
     * @param deleteFileListTxt_path
     * @return
     */
    public List<String> getDeleteFileList(String deleteFileListTxt_path) {
        // A missing file gives an empty list; if reading fails partway, the lines already read are
        // still returned.
        List<String> list = new ArrayList<>();
        File f = new File(deleteFileListTxt_path);
        if (f.exists()) {
            try (FileReader fileinput = new FileReader(f);
                 BufferedReader reader = new BufferedReader(fileinput)) {
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    // Blank lines are skipped after trimming; anything from ":[" onward is cut
                    // off, so "a/b.jar:[x]" becomes "a/b.jar".
                    tempString = tempString.trim();
                    if ("".equals(tempString)) {
                        continue;
                    }
                    if (tempString.contains(":[")) {
                        tempString = tempString.substring(0, tempString.indexOf(":["));
                    }
                    // Each entry is normalised by formatLinuxPath before it is used to build a
                    // path.
                    list.add(UpFileUtil.formatLinuxPath(tempString));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 增量安装,事先处理要删除的文件
     * @param deleteFileListTxt_path
     * @param installPath
     * @return
     */
    public JSONObject deleteFileListHandle(String deleteFileListTxt_path, String installPath) {
        try {
            File f = new File(deleteFileListTxt_path);
            if (f.exists()) {
                List<String> deleteFileList = this.getDeleteFileList(deleteFileListTxt_path);
                if (deleteFileList.size() == 0) {
                    CloudUpgradeLogger.info("覆盖升级包文件,删除列表中未指定待删除文件");
                } else {
                    //1:获取要删除的文件列表ROOT文件部分的相对路径，然后拼接成绝对路径进行文件删除
                    String deleteRootPath = installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator;
                    File jarFile = null;
                    for (String fp : deleteFileList) {
                        jarFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + fp));
                        if (!jarFile.exists()) {
                            CloudUpgradeLogger.info("覆盖升级包文件,未发现文件:" + jarFile.getAbsolutePath() + "，无需删除！");
                        } else {
                            // After the forced delete, the result is checked by existence; a file
                            // that survives is only logged and the status stays 1.
                            UpFileUtil.deleteFileWithForce(jarFile.getAbsolutePath(), false);
                            if (jarFile.exists()) {
                                CloudUpgradeLogger.info("覆盖升级包文件删除文件：" + jarFile.getAbsolutePath() + "失败！");
                            } else {
                                CloudUpgradeLogger.info("覆盖升级包文件文件：" + jarFile.getAbsolutePath() + "已经删除！");
                            }
                        }
                    }
                }
            } else {
                CloudUpgradeLogger.info("覆盖升级包文件,未发现冲突文件删除列表，无需删除");
            }
        } catch (Exception e) {
            CloudUpgradeLogger.info("---删除changeInfo下文件失败" + e.getMessage());
            e.printStackTrace();
            // Only an exception produces status 0, which the caller treats as a reason to stop the
            // upgrade.
            return failed("删除本次升级冲突文件出现异常！");
        }
        return successed("删除本次升级冲突文件成功");
    }

    /**
     * 获取要删除的冲突文件列表
     * @param serverId
     * @param serverName
     * @return
     */
    public String getDeleteFilePath(String serverId, String serverName) {
        // The first file in change-info whose name contains "del" is chosen, in whatever order
        // listFiles returns the files.
        String sourcePath = CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info";
        File changeinfoDir = new File(sourcePath);
        if (changeinfoDir.exists() && changeinfoDir.isDirectory()) {
            File[] files = changeinfoDir.listFiles();
            for (File fi : files) {
                if (fi.isFile() && fi.getName().contains("del")) {
                    return fi.getAbsolutePath();
                }
            }
        }
        //处理升级包包含多层级目录的情况
        File handleFile = new File(sourcePath);
        // Reached only when no such file exists. If change-info's first entry is a directory,
        // deletedFileList.txt inside it becomes the candidate.
        if (handleFile.exists() && handleFile.isDirectory()) {
            File[] files = handleFile.listFiles();
            if (null != files && files.length > 0 && files[0].isDirectory()) {
                sourcePath = files[0].getAbsolutePath() + File.separator + "deletedFileList.txt";
            } else {
                sourcePath = sourcePath + "change-info" + File.separator + "deletedFileList.txt";
            }
        }
        // A candidate is returned only if it exists; otherwise the result is an empty string,
        // which callers treat as no list.
        if (new File(sourcePath).exists()) {
            return sourcePath;
        }
        return "";
    }

    /**
     * status 1 marks success; callers read it with getString and compare against "0".
     */
    public static synchronized JSONObject successed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        resObj.put("message", message);
        return resObj;
    }

    /**
     * status 0 marks failure, and message carries the text the caller passes in.
     */
    public static synchronized JSONObject failed(String message) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        resObj.put("message", message);
        return resObj;
    }
}
