/*
 * Carries out the file, process and configuration actions that a robot node runs during an
 * upgrade, rollback or backup clean-up; most public methods take a parameter map and report their
 * result as a JSONObject built by UpHelper.successed or UpHelper.failed. Upgrade sessions are kept
 * per serverId in the static UpProcessManager.upProcessMap: a session is created only on a
 * CHECK_ROBOT_STATUS action, and later calls are checked against its taskId. restoreBakupFile
 * first calls bakFile to take a backup under GCONSTUClient.bakRecordPath, storing jars once in the
 * shared AUTOBAK_COMMON/lib folder and listing them in lib.txt. Restore then copies a chosen
 * backup over the install and refills WEB-INF/lib from that list. Backup space is freed by
 * grouping archives on the timestamp in their file names and deleting whole groups, oldest first,
 * while Nginx and plain-text edits compute the new text, save a timestamped .bak copy and then
 * overwrite the file.
 */
package weaver.monitor.robot.upgrade.microup;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.util.CommandUtil;
import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.core.util.LoggerUtil;
import weaver.monitor.robot.entity.Status;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.upgrade.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.robot.upgrade.util.NginxConfigTextEditor;
import weaver.monitor.robot.util.DiskUtil;
import weaver.monitor.robot.util.FileManage;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.NettyHandler;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.UpLinuxFileUtil;
import weaver.monitor.robot.util.Util;

public class UpgradeExecutor {

    UpgradeLogger logger = new UpgradeLogger();
    /**
     * Shared singleton that creates and removes upgrade processes; the map of live processes is
     * the static UpProcessManager.upProcessMap, not a field of this instance.
     */
    UpProcessManager upProcessManager = UpProcessManager.getInstance();

    UpHelper helper = new UpHelper();

    GCONSTUClient  gconstuclient = GCONSTUClient.getInstance();
    ServerInfoManager sim = new ServerInfoManager();

    /**
     * Used only to turn a serverId into the machine IP that appears in the messages of
     * checkAndBuildUpProcess.
     */
    public UpServerInfoManager usim = new UpServerInfoManager();

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * 检查Robot状态
     */
    public JSONObject checkRobotStatus(){
        // Serves as a connectivity probe, since it can only succeed; it also returns
        // GCONSTUClient.uploadPackagePath, which checkPgExsit joins directly to a package name, so
        // that path must already end with a separator.
        JSONObject resObj = UpHelper.successed("连接正常");
        resObj.put("uploadPackagePath",GCONSTUClient.uploadPackagePath);
        return resObj;
    }

    /**
     * 检查Robot软件包是否存在
     *
     * @param 字段 - 作用
     * -----------------------------
     * 返回的json字段
     * pgExsit - 0未存在 1已存在
     * -----------------------------
     */
    public JSONObject checkPgExsit(Map<String,Object> params){
        // pgExsit starts as "0", so any exception below still gives a successful reply that
        // reports the package as absent.
        JSONObject resObj = UpHelper.successed("检查完成");
        resObj.put("pgExsit","0");
        try{
            // A missing pgLength becomes 0; a non-numeric value throws NumberFormatException,
            // which the catch at the end swallows, leaving "0".
            long pgLength = Long.parseLong(Util.null2String(params.get("pgLength"),"0"));
            String pgName = Util.null2String(params.get("pgName"));
            // The package's base name, compared with every other file's name after its ".wes" is
            // stripped the same way; for example "pkg.wes" gives "pkg" and a zip path of
            // "pkg.zip".
            String pgName_t = pgName.replace(".wes","");
            File f_wes = new File(GCONSTUClient.uploadPackagePath+pgName);
            File f_zip = new File(GCONSTUClient.uploadPackagePath+pgName.replace(".wes",".zip"));

            File upPackage = new File(GCONSTUClient.uploadPackagePath);
            
            //判断目录下是否存在多余的包,如果存在则删除,只保留指定的包
            if(upPackage.exists() && upPackage.listFiles().length>0){
            	List<File> files = new ArrayList<File>(Arrays.asList(upPackage.listFiles()));
                Iterator<File> it = files.iterator();
                while(it.hasNext()){
                    File f = it.next();
                    String f_name = f.getName().replace(".wes","");
                    // A file is deleted when its name matches neither the package nor the zip, or
                    // when it ends in neither .wes nor .zip. With pgName "pkg.wes": "pkg.wes" and
                    // "pkg.zip" stay; "old.wes" goes; "pkg" goes because of the suffix test, even
                    // though its stripped name equals "pkg".
                    if((!pgName_t.equals(f_name) && !f.getName().equals(f_zip.getName())) || (!f.getName().endsWith(".wes") && !f.getName().endsWith(".zip"))){
                        f.delete();
                        it.remove();
                    }
                }
            }

            // The .wes counts as present only if its byte length equals the caller's pgLength
            // exactly; any other length is treated as an incomplete upload.
            if (f_wes.exists() && f_wes.length() == pgLength){
                if(f_zip.exists()){
                    if(Math.abs(pgLength- f_wes.length())>1024){
                        f_zip.delete();
                    }else{
                        resObj.put("pgExsit","1");
                    }
                }else{
                    resObj.put("pgExsit","1");
                }
            }else{
                // On a missing or wrong-length .wes, both the .wes and any zip are removed, so the
                // next upload starts from an empty slot.
                if(f_wes.exists()){
                    f_wes.delete();
                }
                if(f_zip.exists()){
                    f_zip.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resObj;
    }

    /**
     * 检查并构建升级进程
     */
    public JSONObject checkAndBuildUpProcess(String taskId,String serverId,String action){

        //从进程集合中 获取指定serverId的升级进程
        UpProcess upProcess = UpProcessManager.upProcessMap.get(serverId);

        // These two entries are all that createUpProcess receives to build a new session.
        Map<String,String> params = new HashMap<>();
        params.put("serverId",serverId);
        params.put("taskId",taskId);

        //获取对应服务器IP,用于提示用户
        String ip = "";
        // A failed IP lookup is only printed; ip stays empty and the messages below then read
        // "robot()".
        try{
            List<UpServerInfo> usiList = usim.getServerInfosByID(serverId);
            if(!Util.isEmpty(usiList)){
                UpServerInfo upServerInfo = usiList.get(0);
                ip = upServerInfo.getMachineInfo().getIp();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            // Decision table: no session with any action other than CHECK_ROBOT_STATUS fails as
            // lost; no session on CHECK_ROBOT_STATUS creates one; a session with the same taskId
            // passes; a session for another task with a non-null status is refused; a session for
            // another task with a null status is replaced.
            if(upProcess==null){
                //如果当前不是检查robot状态的动作，则说明之前新建的升级进程已经丢失
                if(!Status.CHECK_ROBOT_STATUS.getKey().equalsIgnoreCase(action)){
                    return UpHelper.failed("robot("+ip+")中的升级进程已经丢失,请重新升级！");
                }

                //创建升级进程
                UpProcessManager.upProcessMap.put(serverId,upProcessManager.createUpProcess(params));
                return UpHelper.successed("创建升级进程成功！");

            }else{
                if(upProcess.getTaskId().equals(taskId)){
                    return UpHelper.successed("serverId进程检查通过");
                }else{
                    if(upProcess.getStatus()!=null){
                        return UpHelper.failed("当前robot("
                                +ip+")服务有升级任务还未完成,任务号为:"+ Util.TrimComma(taskId)+",serverId:"+Util.TrimComma(serverId));
                    }else{
                        // A session with no status is treated as replaceable: its old task is
                        // removed first, then the map entry for this serverId is overwritten with
                        // a fresh session for the incoming taskId.
                        upProcessManager.removeTask(upProcess.getTaskId());
                        UpProcessManager.upProcessMap.put(serverId,upProcessManager.createUpProcess(params));
                        return UpHelper.successed("创建升级进程成功！");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed("robot("+ip+")创建升级进程出现异常！");
        }

    }

    public JSONObject clearUpTask(Map<String,Object> params){
        // A missing taskId becomes "", which is rejected before removeTask is called, so no empty
        // key ever reaches the manager.
        String taskId = Util.null2String(params.get("taskId"));
        if("".equals(taskId)){
            return UpHelper.failed("清理升级任务失败，未获取到升级任务号！");
        }
        upProcessManager.removeTask(taskId);
        return UpHelper.successed("已清理任务"+taskId);
    }

    /**
     * 通用文件移动
     */
    public JSONObject moveFile(Map<String,Object> params){
        // Missing keys become empty strings and go straight to FileManage.
        String fromFile = Util.null2String(params.get("fromFile"));
        String toFile = Util.null2String(params.get("toFile"));
        try{
            // The copy is done before the delete, so the source is removed only after the copy
            // returned without throwing; an exception in either step is reported with the source
            // path only.
            FileManage.copy(fromFile,toFile);
            FileManage.DeleteFile(fromFile);
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:"+fromFile);
        }
        return UpHelper.successed("文件移动成功..."+fromFile);
    }

    /**
     * 文件(夹)移动到新的目录下
     */
    public JSONObject moveDirectoryToDirectory(Map<String,Object> params){
        String fromDirectory = Util.null2String(params.get("fromDirectory"));
        String toDirectory = Util.null2String(params.get("toDirectory"));

        // Any exception from UpFileUtil turns into a failed result that names only the source
        // directory.
        try{
            //文件(夹)移动到新的目录下
            UpFileUtil.moveDirectoryToDirectory(new File(fromDirectory),new File(toDirectory),true);
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:"+fromDirectory);
        }
        return UpHelper.successed("文件目录"+fromDirectory+"移动成功...");
    }

    /**
     * 文件移动到新的目录下
     */
    public JSONObject moveFileToDirectory(Map<String,Object> params) {
        String filePath = Util.null2String(params.get("filePath"));
        String toDirectory = Util.null2String(params.get("toDirectory"));

        // 创建目标目录（如果不存在）
        File targetDir = new File(toDirectory);
        // The target directory is created before any source is examined, so it can exist even when
        // no file is moved afterwards.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return UpHelper.failed("目标目录创建失败: " + toDirectory);
        }

        // 验证目标路径是否为目录
        if (!targetDir.isDirectory() || !targetDir.canWrite()) {
            return UpHelper.failed("目标目录不可写或无效: " + toDirectory);
        }

        // filePath is a comma-separated list; entries are trimmed and blank ones dropped, so
        // "a.jar, ,b.jar" yields ["a.jar", "b.jar"].
        try {
            //文件集合，用","隔开
            List<String> filePaths = Arrays.asList(filePath.split(","))
                    .stream()
                    .map(String::trim)
                    .filter(path -> !path.isEmpty())
                    .collect(Collectors.toList());

            // 遍历所有文件路径并移动每个文件
            for (String path : filePaths) {
                File sourceFile = new File(path);
                // 移动文件
                if(sourceFile.exists() && sourceFile.isFile() && sourceFile.canRead()){
                    UpFileUtil.moveFileToDirectory(sourceFile,targetDir,true);
                }else{
                    logger.info("无法移动，文件不存在或不可读: " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return UpHelper.failed("文件移动出现异常:" + filePath);
        }
        return UpHelper.successed("所有文件移动完成");
    }

    /**
     * 删除文件脚本
     */
    public JSONObject deleteFile(Map<String,Object> params){
        // Every exception is only printed, so this method reports success on every path, even when
        // nothing was deleted.
        try{
            String deleteFilePath = Util.null2String(params.get("deleteFilePath"));

            //强制递归删除
            UpFileUtil.deleteFileWithForce(deleteFilePath,true);


        }catch (Exception e){
            e.printStackTrace();
        }
        return UpHelper.successed("脚本删除成功...");
    }

    /**
     * 清理升级过程产生的临时文件
     * unzipTempPath 解压路径下的临时文件夹
     */
    public JSONObject cleanUpgradeTempFiles(Map<String,Object> params){
        try{
            String uploadDirPath = Util.null2String(params.get("uploadDirPath"));
            String unzipTempPath = Util.null2String(params.get("unzipTempPath"));

            // Only unzipTempPath is removed, and only if it exists; success is returned whether or
            // not the deletion threw.
            if(new File(unzipTempPath).exists()){
                //删除临时文件夹  强制递归删除
                UpFileUtil.deleteFileWithForce(unzipTempPath,true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return UpHelper.successed("删除升级临时文件成功！");
    }

    /**
     * 清除备份文件
     */
    public JSONObject clearBackupFiles(Map<String,Object> params){

        // An installPath that does not exist counts as already cleaned and returns success without
        // touching anything.
        String installPath = (String)params.get("installPath");

        File file = new File(installPath);
        if(!file.exists()){
            return UpHelper.successed("子节点删除备份文件成功！");
        }

        try{
            //强制递归删除
            UpFileUtil.deleteFileWithForce(installPath,true);
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed("子节点删除备份文件失败!");
        }
        return UpHelper.successed("子节点删除备份文件成功!");
    }

    // 刷新最新的备份记录名称,前端获取历史版本时展示用
    public JSONObject refreshBakupRecord(Map<String, Object> params) {
        // Expected layout is bakRecordPath/<project>/<backup entry>; each backup entry becomes one
        // "name,absolutePath" string.
        String bakPath = GCONSTUClient.bakRecordPath;
        Path monitorRootPath = Paths.get(GCONSTUClient.monitorRootPath);
        File file = new File(bakPath);
        // 排除 AUTOBAK_COMMON 文件夹
        File[] files = file.listFiles(pathname -> !"AUTOBAK_COMMON".equals(pathname.getName()));
        List<String> infos = new ArrayList<>();
        // A missing bakRecordPath makes listFiles return null, which isEmpty also accepts; the
        // reply then has no "data" key.
        if(ArrayUtils.isEmpty(files)) {
            return UpHelper.successed("获取备份文件名称成功！");
        }
        for (File subFile : files) {
            File[] tempFile = subFile.listFiles();
            if(!ArrayUtils.isEmpty(tempFile)) {
                for (File f : tempFile) {
                    String bakName = f.getName();
                    // Skips any entry whose name contains "change-info" or "version", the folders
                    // that bakFile copies next to webapps inside a backup.
                    if(bakName.contains("change-info") || bakName.contains("version")) {
                        continue;
                    }
                    String absolutePath = f.getAbsolutePath();
                    infos.add(bakName + "," + absolutePath);
                }
            }
        }
        // data holds a JSON string, for example "[\"demo_x,/bak/demo/demo_x\"]", not a nested
        // array, so callers must parse it again.
        String jsonString = JSON.toJSONString(infos);
        JSONObject jsonObject = UpHelper.successed("获取备份文件名称成功！");
        jsonObject.put("data", jsonString);
        return jsonObject;
    }

    /**
     * 获取当前磁盘空间大小
     */
    public JSONObject getFreeDiskSpace(Map<String,Object> params){
        String path = Util.null2String(params.get("path"));

        File pathFile = new File(path);
        // The path is created when it is missing so that a free-space figure can be read for it; a
        // blank path is passed on as is.
        if(!Util.isBlank(path) && !pathFile.exists()){
            pathFile.mkdirs();
        }

        Double freeDiskSpace = DiskUtil.getFreeDiskSpace(path);
        // Also reports free space for the monitor root, together with that path, so the caller can
        // check both locations in one request.
        Double freeDiskSpace_emonitor = DiskUtil.getFreeDiskSpace(GCONSTUClient.monitorRootPath);

        JSONObject res = UpHelper.successed("获取磁盘空间成功！");

        res.put("freeDiskSpace",freeDiskSpace);
        res.put("freeDiskSpace_emonitor",freeDiskSpace_emonitor);
        res.put("path_emonitor",GCONSTUClient.monitorRootPath);

        return res;
    }

    /**
     * 版本信息导出
     */
    public JSONObject versionExport(Map<String,Object> params){
        JSONObject jsonObject;
        String installPath = (String)params.get("installPath");
        // Hashes only webapps/ROOT under the install path; change-info and version are not part of
        // the export.
        File file = new File(installPath + File.separator +"webapps" + File.separator + "ROOT" + File.separator);
        logger.info("开始根据安装路径导出版本信息："+file.getAbsolutePath());

        String md5Str;
        try {
             // File.getAbsolutePath drops the trailing separator, so geneMd5Str receives a path
             // without one and each relative path begins with "/".
             md5Str = geneMd5Str(file.getAbsolutePath());
        } catch (IOException e){
            e.printStackTrace();
            logger.info("生成MD5失败"+e);
            // An IOException becomes a failed result with the exception text; a large install can
            // make the returned data string long.
            return UpHelper.failed("子节点生成MD5失败！异常信息："+e);
        }
        logger.info("生成MD5成功，length："+md5Str.length());
        jsonObject = UpHelper.successed("子节点生成MD5成功！");
        jsonObject.put("data",md5Str);
        return jsonObject;
    }

    public JSONObject getFileList(Map<String,Object> params){
        String fileType = (String)params.get("fileType");
        String fromDir = (String)params.get("fromDir");
        JSONObject jsonObject;
        String jsonArrayStr;
        // justName defaults to "1", meaning true; any other value, "0" included, passes false to
        // UpFileUtil.getAllFilePath.
        String justName = Util.null2String(params.get("justName"),"1");
        try {
            List<String> curJars = UpFileUtil.getAllFilePath(fromDir, fileType, true,justName.equals("1"));
            // data is a JSON string of the path list, in the order UpFileUtil returned them.
            jsonArrayStr = JSON.toJSONString(curJars);
        } catch (Exception e){
            e.printStackTrace();
            logger.info("获取文件列表异常"+e.getMessage());
            return UpHelper.failed("获取文件列表异常！"+e);
        }
        jsonObject = UpHelper.successed("获取文件列表成功！");
        jsonObject.put("data",jsonArrayStr);
        return jsonObject;
    }

    /**
     * 生成目录下所有文件（.sql除外）的md5 json串
     */
    public static String geneMd5Str(String dirPath) throws IOException {
        // Hutool's loopFiles walks the directory recursively and yields files only, so empty
        // directories leave no trace in the result.
        List<File> fileList = FileUtil.loopFiles(dirPath);
        JSONArray jsonArray = new JSONArray();
        Map<String, String> filePathToMd5Map = new LinkedHashMap<>();

        for (File file : fileList) {
            String filePath = file.getAbsolutePath();
            // Files ending in .sql are skipped at any depth.
            if (filePath.endsWith(".sql")) {
                continue;
            }
            // Assumes every absolute file path starts with dirPath. For dirPath
            // "/opt/app/webapps/ROOT" and file "/opt/app/webapps/ROOT/WEB-INF/a.class", this gives
            // "/WEB-INF/a.class"; the Windows form "\WEB-INF\a.class" is turned into the same
            // string, so exports from both platforms compare directly.
            String relativePath = filePath.substring(dirPath.length());
            //将所有的\换成/
            relativePath = relativePath.replace("\\", "/");
            String md5Str = geneMd5(file);
            filePathToMd5Map.put(relativePath, md5Str);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filePath", relativePath);
            jsonObject.put("md5", md5Str);
            jsonArray.add(jsonObject);
        }
        // Gives a pretty-printed JSON array of {filePath, md5} objects in the order loopFiles
        // produced them.
        String pretty = JSONArray.toJSONString(jsonArray, true);

        return pretty;
    }

    /**
     * function:生成MD5
     */
    public static String geneMd5(File file) throws IOException {
        // Streams the file into DigestUtils.md5Hex, which returns 32 lowercase hex characters, and
        // try-with-resources closes the stream even when reading throws.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return DigestUtils.md5Hex(inputStream);
        }
    }

    // 还原备份文件
    public JSONObject restoreBakupFile(Map<String, Object> params) throws IOException {
        String bakPath = (String) params.get("bakPath");
        // installPath is put into Linux separator form before being used for the backup and for
        // every target path below.
        String installPath = UpFileUtil.formatLinuxPath((String) params.get("serverInstallPath"));
        String targetPage = (String) params.get("targetPage");
        String projectName = (String) params.get("projectName");
        String simpleUUID = (String) params.get("simpleUUID");
        // 还原之前先备份当前版本文件
        NettyHandler.sendMsgToWSHandler(targetPage, "正在备份当前服务文件");
        // The running version is backed up before anything is changed, so a bad restore can be
        // rolled back again. This happens before bakPath is checked, so a missing bakPath still
        // leaves a fresh backup behind.
        try {
            bakFile(installPath, projectName,simpleUUID);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "restore：备份子节点服务文件失败");
            return UpHelper.failed("备份子节点服务文件失败，原因：" + e);
        }

        File bakFile = new File(bakPath);
        File serverInstallDir = new File(installPath);
        File changeInfoDir = new File(installPath + File.separator + "change-info");
        File versionDir = new File(installPath + File.separator + "version");
        File webappsDir = new File(installPath + File.separator + "webapps" + File.separator + "ROOT");
        if (!bakFile.exists()) {
            return UpHelper.failed("需要还原的备份文件不存在：" + bakPath);
        }
        // 前端服务器上文件还原
        if ("build".equalsIgnoreCase(projectName) || "ide".equalsIgnoreCase(projectName) || "serverless".equalsIgnoreCase(projectName)) {
            // Front-end projects (build, ide, serverless) are restored wholesale: Hutool's clean
            // empties the install directory but keeps it, then copyContent copies the backup's
            // contents into it with overwrite on.
            if (new File(installPath).exists()) {
                FileUtil.clean(installPath);
            }
            FileUtil.copyContent(bakFile, serverInstallDir, true);
            // Only the build project refreshes the common-module version cache after its files are
            // replaced.
            if ("build".equalsIgnoreCase(projectName)) {
                // 前端版本刷新
                E10FrontVCacheBiz.refreshCommonModuleVersion(UpFileUtil.formatLinuxPath(installPath));
                NettyHandler.sendMsgToWSHandler(targetPage, "主节点：" + installPath + " 前端版本刷新成功");
            }
            return UpHelper.successed("还原成功！");
        } else if ("weaver-im".equalsIgnoreCase(projectName)) {
            // Picks the directories under the backup with a depth limit of 1; each one is restored
            // only if a directory of the same name already exists in the install, which is first
            // emptied and then overwritten. Names missing from the install are not restored.
            List<File> fileList = FileUtil.loopFiles(bakFile, 1, File::isDirectory);
            for (File file : fileList) {
                String name = file.getName();
                if (FileUtil.exist(UpFileUtil.formatLinuxPath(installPath) + File.separator + name)) {
                    FileUtil.clean(UpFileUtil.formatLinuxPath(installPath) + File.separator + name);
                    FileUtil.copyContent(file, new File(UpFileUtil.formatLinuxPath(installPath) + File.separator + name), true);
                }
            }
        } else {
            // 清空change-info和version文件
            NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + changeInfoDir.getAbsolutePath());
            // Any other project type: change-info and version are emptied first so that files
            // absent from the backup do not survive the restore.
            if (changeInfoDir.exists()) {
                FileUtil.clean(changeInfoDir);
            }
            NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + versionDir.getAbsolutePath());
            if (versionDir.exists()) {
                FileUtil.clean(versionDir);
            }
            // 按e10目录结构清空webapps目录下文件（不区分e10、e9等类型）
            File webInfDir = new File(webappsDir, "WEB-INF");
            // Collects what to clear in webapps/ROOT: everything except WEB-INF, everything in
            // WEB-INF except classes, and everything in classes whose name contains none of
            // sqlupgrade, data or commondb. These are the same folders bakFile leaves out of a
            // backup, so they are kept rather than wiped. WEB-INF/lib is cleared and refilled
            // below.
            File[] deleteFiles = ArrayUtil.addAll(
                    webappsDir.listFiles(pathname -> !"WEB-INF".equals(pathname.getName())),
                    webInfDir.listFiles(pathname -> !"classes".equals(pathname.getName())),
                    new File(webInfDir, "classes").listFiles(pathname -> (!(pathname.getName().contains("sqlupgrade")
                            || pathname.getName().contains("data") || pathname.getName().contains("commondb")))));
            if (!ArrayUtil.isEmpty(deleteFiles)) {
                for (File deleteFile : deleteFiles) {
                    NettyHandler.sendMsgToWSHandler(targetPage, "正在清空文件" + deleteFile.getAbsolutePath());
                    FileUtil.clean(deleteFile);
                }
            }
            // 备份文件还原到子节点服务器
            NettyHandler.sendMsgToWSHandler(targetPage, "正在还原文件" + bakFile.getName());
            // The backup mirrors the install layout (change-info, version, webapps/ROOT), so
            // copying its contents onto the install root puts each folder back in place.
            FileUtil.copyContent(bakFile, serverInstallDir, true);
            // gateway项目不需要添加lib包
            if (projectName.contains("gateway")) {
                NettyHandler.sendMsgToWSHandler(targetPage, projectName + "不需要填充lib");
                return UpHelper.successed("还原成功！");
            }
            // 根据lib.txt清单，把备份记录里存在的对应jar包填充到子节点lib目录下
            String regex = "^.*?jar";// 提取第一个jar将其之后的内容去除
            Pattern pattern = Pattern.compile(regex);
            // 通过lib里的lib.txt记录来填充jar
            String libDir = webappsDir.getAbsolutePath() + File.separator + "WEB-INF" + File.separator + "lib";
            // Reads the lib.txt that the backup copy just placed in WEB-INF/lib. If it is missing,
            // the reader throws and the method reports failure after the install has already been
            // overwritten.
            try (BufferedReader br = new BufferedReader(new FileReader(libDir + File.separator + "lib.txt"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String jarStr = new File(matcher.group()).getName();
                        // Jars are taken from the shared AUTOBAK_COMMON/lib store; a listed jar
                        // that is not in the store is skipped without any message.
                        String jarPath = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator + "lib" + File.separator + jarStr;
                        if (new File(jarPath).exists()) {
                            NettyHandler.sendMsgToWSHandler(targetPage, "正在填充jar包" + jarPath);
                            FileUtils.copyFileToDirectory(new File(jarPath), new File(libDir));
                        }
                    }
                }
                // lib.txt is removed once the jars are back, so the manifest does not stay inside
                // the deployed lib directory.
                File libTxt = new File(libDir + File.separator + "lib.txt");
                UpFileUtil.deleteFileWithForce(libTxt.getAbsolutePath(), true);
            } catch (Exception e) {
                e.printStackTrace();
                return UpHelper.failed("填充子节点jar包失败，具体原因：" + e);
            }
        }
        return UpHelper.successed("还原成功！");
    }

    /**
     * 备份文件
     */
    private void bakFile(String installPath, String projectName, String simpleUUID) throws Exception {
        // 统一jar包备份路径
        String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
        // Each backup goes to
        // bakRecordPath/<projectName>/<projectName>_<yyyy-MM-dd-HHmmss>_<simpleUUID>; the UUID
        // suffix keeps two backups taken within the same second apart.
        String bakupRoot = GCONSTUClient.bakRecordPath + projectName + File.separator;
        String bakFormat = projectName + "_" + DateUtil.format(new Date(), "yyyy-MM-dd-HHmmss")+"_"+simpleUUID;

        // build: each direct subdirectory of the install is copied to <backup>/build/<name>,
        // mirroring the install layout that the build branch of restoreBakupFile copies back.
        if ("build".equalsIgnoreCase(projectName)) {
            File[] unzipWebProjectDirs = new File(installPath).listFiles();
            for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                File unzipWebProjectDir = unzipWebProjectDirs[i];
                if (unzipWebProjectDir.isDirectory()) {
                    String webProjectName = unzipWebProjectDir.getName();
                    //解压临时路径
                    File sourceServerDir = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + webProjectName));

                    if (sourceServerDir.exists()) {
                        try {
                            // 优先使用linux命令拷贝，失败时回退到Java拷贝
                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(),
                                    bakupRoot + bakFormat + File.separator + projectName + File.separator + webProjectName, null);
                        } catch (Exception e) {
                            UpFileUtil.copyDirectoryToDirectory(sourceServerDir,
                                    new File(bakupRoot + bakFormat + File.separator + projectName + File.separator + webProjectName));
                        }
                    }
                }
            }
        } else if ("weaver-im".equalsIgnoreCase(projectName)) {
            try {
                // Top-level folders versionupgrade, log, db and bin are left out of the im backup;
                // the leading "/" ties each pattern to the source root.
                String excludeStr = "--exclude=/versionupgrade " +
                        "--exclude=/log " +
                        "--exclude=/db " +
                        "--exclude=/bin";
                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(installPath, bakupRoot + bakFormat,excludeStr);
            }catch (Exception e){
                // Fallback copy with the same exclusions: only entries whose parent is the install
                // root are tested by name, so "<install>/log" is excluded while
                // "<install>/conf/log" is still copied.
                final File top = new File(UpFileUtil.formatLinuxPath(installPath)).getAbsoluteFile();
                FileUtils.copyDirectory(new File(UpFileUtil.formatLinuxPath(installPath)), new File(bakupRoot + bakFormat), new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (!top.equals(pathname.getAbsoluteFile().getParentFile())) return true;
                        String name = pathname.getName();
                        return !name.equals("versionupgrade") && !name.equals("log") && !name.equals("db") && !name.equals("bin");
                    }
                }, true);
            }
        } else {
            // 备份change-info文件夹
            File changeInfoFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "change-info"));
            // change-info is copied only while the batch directory does not exist yet, so within
            // one batch this copy happens at most once.
            if (changeInfoFile.exists()) {
                // 判断该目录是否存在，不存在才进行复制
                String targetPath = bakupRoot + bakFormat;
                File targetFile = new File(targetPath);
                if (!targetFile.exists()) {
                    FileUtil.copy(changeInfoFile, new File(targetPath), true);
                }
            }
            // 备份version文件夹
            File versionFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "version"));
            if (versionFile.exists()) {
                // 判断该目录是否存在，不存在才进行复制
                String targetPath = bakupRoot + bakFormat;
                // version is checked against <batch>/version itself, so it is copied even after
                // change-info has created the batch directory.
                File targetFile = new File(targetPath + File.separator + "version");
                if (!targetFile.exists()) {
                    FileUtil.copy(versionFile, new File(targetPath), true);
                }
            }
            // 备份jar包
            File libFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
            // Each jar is copied into AUTOBAK_COMMON/lib only if no file of that name is there
            // yet, so jars are kept once across all backups, and a later jar with the same name
            // but different content does not replace the stored one. Each line of the per-backup
            // lib.txt records "absolutePath==length==lastModified".
            if (libFile.exists()) {
                File libFileTxt = new File(bakupRoot + bakFormat + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "lib.txt");
                List<File> libFiles = FileUtil.loopFiles(libFile);
                List<String> strList = new ArrayList<>();

                for (File file : libFiles) {
                    String targetPath = upgradeBase + "lib" + File.separator + file.getName();
                    File targetFile = new File(targetPath);
                    if (!targetFile.exists()) {
                        FileUtil.copy(file, new File(targetPath), true);
                    }
                    strList.add(file.getAbsolutePath() + "==" + file.length() + "==" + file.lastModified());
                }
                FileUtil.writeLines(strList, libFileTxt, StandardCharsets.UTF_8);
            }
            //备份webapps/ROOT
            File MainFile = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps" + File.separator + "ROOT"));
            if (MainFile.exists()) {
                String targetPath = bakupRoot + bakFormat + File.separator + "webapps" + File.separator + "ROOT";
                File targetFile = new File(targetPath);
                try {
                    String excludeStr = "--exclude=/WEB-INF/lib* " +
                            "--exclude=/WEB-INF/classes/sqlupgrade " +
                            "--exclude=/WEB-INF/classes/data " +
                            "--exclude=/WEB-INF/classes/commondb " +
                            "--exclude=*.log " +
                            "--exclude=*.out " +
                            "--exclude=*.txt";
                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(MainFile.getAbsolutePath(), targetFile.getAbsolutePath(), excludeStr);
                }catch (Exception e){
                    // The fallback filter tests for substrings in the forward-slash form of each
                    // path, so the same rules work on Windows paths.
                    FileUtils.copyDirectory(MainFile, targetFile, new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                            return !(formatPath.contains("webapps/ROOT/WEB-INF/lib/")
                                    || formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/")
                                    || formatPath.contains("webapps/ROOT/WEB-INF/classes/data/")
                                    || formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/")
                                    || formatPath.contains(".log")
                                    || formatPath.contains(".out"));
                        }
                    }, true);
                }
            }
        }
    }

    //获取指定路径下的磁盘占用空间大小
    public JSONObject getOccupiedSpace(Map<String, Object> params) {
        String path = (String) params.get("path");
        // The path is converted to forward-slash form and then used as the working directory,
        // which is why both commands measure ".".
        path = UpFileUtil.formatLinuxPath(path);
        // Both commands skip log, logs, versionupgrade, commondb, sqlupgrade, data and
        // languagepack, so the figure covers only what a backup would roughly contain.
        boolean isWindows = SystemUtil.getOsInfo().isWindows();
        String cmd;
        //读取当前文件夹大小，排除日志、升级及数据等目录
        if(isWindows){
            cmd = "powershell -NoProfile -ExecutionPolicy Bypass -Command " +
                    "\"& {Get-ChildItem -Path . -Recurse -Exclude log,logs,versionupgrade,commondb,sqlupgrade,data,languagepack" +
                    " | Measure-Object -Property Length -Sum" +
                    " | Select-Object -ExpandProperty Sum}\"";
        }else{
            cmd = "du -s" +
                    " --exclude=log" +
                    " --exclude=logs" +
                    " --exclude=versionupgrade" +
                    " --exclude=commondb" +
                    " --exclude=sqlupgrade" +
                    " --exclude=data" +
                    " --exclude=languagepack" +
                    " " + ".";
        }

        //从指定路径去执行。
        List<String> lines = CommandUtil.execSystemCommand(cmd, path, true);

        // Stays 0 when the command produced no output.
        long size = 0L;
        if (CollUtil.isNotEmpty(lines)) {
            // PowerShell prints the byte sum, for example "2048000", which divides to 2000 KB; du
            // -s prints "12345\t.", whose first field, 12345, is already in 1 KiB blocks by
            // default.
            if(isWindows){
                size = Long.parseLong(lines.get(0).trim())/1024;
            }else {
                String[] split = lines.get(0).split("\\s+");
                size = Long.parseLong(split[0]);
            }
        }
        //结果单位为KB

        JSONObject res = UpHelper.successed("获取占用磁盘空间成功");
        res.put("occupiedSpace",size);
        return res;
    }

    /**
     * 清理备份文件
     * 1.按空间需求，优先删除最旧的备份批次（时间戳相同），而非单个文件
     * 没超额则不进行处理
     */
    public JSONObject cleanupBackupSpace(Map<String,Object> params) {
        // 子节点-最大备份占用磁盘空间
        String bakupPath = (String) params.get("bakupPath");
        // Both limits arrive as KB strings and are turned into bytes below to match Hutool's
        // FileUtil.size, which returns bytes.
        long maxOccupiedSpaceKb = Long.parseLong((String)params.get("maxOccupiedSpaceKb"));
        // 增量模式下，计算本次操作预计需要的备份总大小
        long totalNeedBackupSpace = Long.parseLong((String)params.get("totalNeedBackupSpace"));

        File backupDir = new File(bakupPath);
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            LoggerUtil.writeInfoLog("Ecology Backup: 备份目录不存在，无需清理");
            return UpHelper.successed("Ecology Backup: 备份目录不存在，无需清理");
        }
        try {
            // 识别备份批次
            Map<String, Map<String, File>> backupGroups = identifyBackupGroups(backupDir);

            // 按时间排序
            List<String> sortedTimestamps = new ArrayList<>(backupGroups.keySet());
            // Sorting uses plain string order, which is also time order only while every timestamp
            // has the same fixed-width digit layout.
            sortedTimestamps.sort(Comparator.naturalOrder()); // 升序排序

            // 计算当前使用的空间
            long maxOccupiedSpaceBytes = maxOccupiedSpaceKb * 1024;
            long usedSpace = FileUtil.size(backupDir);

            // 如果当前使用空间加上新备份所需空间超过限制，则删除最旧的批次，直到有足够空间
            if (usedSpace + (totalNeedBackupSpace * 1024) > maxOccupiedSpaceBytes) {
                cleanupBySpace(backupDir, backupGroups, sortedTimestamps, maxOccupiedSpaceBytes,(totalNeedBackupSpace * 1024));
            }
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 清理备份空间失败");
            return UpHelper.failed("Ecology Backup: 清理备份空间失败");
        }
        // Measures the directory again after cleaning and logs the result in whole MB.
        LoggerUtil.writeInfoLog("Ecology Backup: 清理备份空间成功，当前占用: " + (FileUtil.size(backupDir) / (1024 * 1024)) + "MB");
        return UpHelper.successed("Ecology Backup: 清理备份空间成功");
    }

    /**
     * 按空间需求清理备份
     */
    private void cleanupBySpace(File backupDir, Map<String, Map<String, File>> backupGroups, List<String> sortedTimestamps, long maxOccupiedSpaceBytes,long totalNeedBackupSpace) {
        // The loop runs while batches remain and usage plus need still exceed the cap. After each
        // batch the whole directory is measured again, so the stopping point reflects what was
        // really freed. If every batch is gone and the cap is still exceeded, the loop simply ends
        // without an error.
        long usedSpace = FileUtil.size(backupDir);

        // 从最旧的备份组开始删除，直到有足够的空间
        for (int i = 0; i < sortedTimestamps.size() && usedSpace + totalNeedBackupSpace > maxOccupiedSpaceBytes; i++) {
            String timestamp = sortedTimestamps.get(i);
            Map<String, File> groupFiles = backupGroups.get(timestamp);

            // 删除整个批次
            long beforeSize = usedSpace;
            // A batch holds at most one file per service folder; deletion failures are only logged
            // and do not stop the loop.
            for (File file : groupFiles.values()) {
                if (FileUtil.del(file)) {
                    LoggerUtil.writeInfoLog("Ecology Backup: 按空间需求清理，删除文件: " + file.getAbsolutePath());
                } else {
                    LoggerUtil.writeInfoLog("Ecology Backup: 删除文件失败: " + file.getAbsolutePath());
                }
            }
            usedSpace = FileUtil.size(backupDir);
            LoggerUtil.writeInfoLog(String.format("Ecology Backup: 删除批次 %s 后，释放空间: %d MB", timestamp, (beforeSize - usedSpace) / (1024 * 1024)));
            // 从备份组中移除
            backupGroups.remove(timestamp);

        }
    }

    /**
     * 将备份文件按应用名称（同一层级）、时间戳（文件名）分组
     * @param backupDir 目录路径
     * @return 备份分组信息映射
     * 结构信息：
     * key：时间戳
     * value：Map<String, File>  key:应用名称； value:备份的文件（不包括目录）
     */
    private Map<String, Map<String, File>> identifyBackupGroups(File backupDir) {
        Map<String, Map<String, File>> backupGroups = new HashMap<>();
        // Looks only at direct service subdirectories and the .zip or .tar.gz files directly
        // inside them; files whose names give no timestamp are left out of every group.
        File[] subDirs = backupDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                String serviceName = subDir.getName();
                File[] backupFiles = subDir.listFiles(file -> file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz")));
                if (backupFiles != null) {
                    for (File file : backupFiles) {
                        String timestamp = extractTimestamp(file.getName());
                        if (timestamp != null) {
                            // Files from different services that share a timestamp form one batch,
                            // so one run of a backup across several services is removed together.
                            backupGroups.computeIfAbsent(timestamp, k -> new HashMap<>()).put(serviceName, file);
                        }
                    }
                }
            }
        }
        return backupGroups;
    }

    /**
     * 提取时间戳
     */
    private String extractTimestamp(String fileName) {
        // 假设时间戳位于最后一个下划线和文件扩展名之间
        int underscoreIndex = fileName.lastIndexOf("_");
        // Takes the text between the last "_" and the last ".": "svc_123456.zip" gives "123456",
        // while "svc_123456.tar.gz" gives "123456.tar". A name with no "_" after its first
        // character, or with no "." after the last "_", yields null.
        if (underscoreIndex > 0) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > underscoreIndex) {
                return fileName.substring(underscoreIndex + 1, dotIndex);
            }
        }
        return null;
    }


    /**
     * 将临时目录下各服务的备份zip文件移动到最终备份目录
     */
    public JSONObject moveFilesToFinalLocation(Map<String, Object> params) {
        // Both paths arrive as strings; any IOException thrown by moveFiles becomes a failed reply
        // carrying its message.
        String tempFolderPath = (String) params.get("tempFolderPath");//备份文件路径
        String finalPath =(String) params.get("finalPath");//最终，服务器备份路径
        try {
            moveFiles(tempFolderPath, finalPath);

            return UpHelper.successed("文件成功移动到最终位置");
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 移动文件到最终位置失败");
            return UpHelper.failed("移动文件失败: " + e.getMessage());
        }
    }

    private void moveFiles(String tempFolderPath, String finalPath) throws IOException {
        Path tempFolder = Paths.get(tempFolderPath);
        // A missing temp folder is only logged and returns normally, so the caller still reports
        // success.
        if (!Files.exists(tempFolder) || !Files.isDirectory(tempFolder)) {
            LoggerUtil.writeInfoLog("Ecology Backup: 临时文件夹不存在或不是目录: " + tempFolderPath);
            return;
        }

        List<Path> failedPaths = new ArrayList<>();
        try (Stream<Path> serviceFolders = Files.list(tempFolder)) {
            // Only subdirectories are handled, each taken as one service whose folder is recreated
            // under finalPath.
            serviceFolders.filter(Files::isDirectory)
                    .forEach(serviceFolder -> {
                        String serviceName = serviceFolder.getFileName().toString();
                        Path destinationFolder = Paths.get(finalPath, serviceName);

                        try {
                            Files.createDirectories(destinationFolder);
                            try (Stream<Path> zipFiles = Files.list(serviceFolder)) {
                                // Only files ending in .zip, in any letter case, are moved, and a
                                // file already at the destination is replaced. Other files stay
                                // where they are and are deleted with the temp folder when no move
                                // failed.
                                zipFiles.filter(path -> path.toString().toLowerCase().endsWith(".zip"))
                                        .forEach(zipFile -> {
                                            try {
                                                Path destFile = destinationFolder.resolve(zipFile.getFileName());
                                                Files.move(zipFile, destFile, StandardCopyOption.REPLACE_EXISTING);
                                                LoggerUtil.writeInfoLog("Ecology Backup: 成功移动文件 " + zipFile.getFileName() + " 到 " + destFile);
                                            } catch (IOException e) {
                                                LoggerUtil.writeErrorLog(e, "Ecology Backup: 移动文件失败: " + zipFile);
                                                // Failures are collected rather than thrown inside
                                                // the lambdas, so one bad file does not stop the
                                                // remaining moves.
                                                failedPaths.add(zipFile);
                                            }
                                        });
                            }
                        } catch (IOException e) {
                            LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理服务文件夹失败: " + serviceFolder);
                            failedPaths.add(serviceFolder);
                        }
                    });
            // 有文件未移动时保留临时文件夹，否则删除整个临时文件夹
            if (failedPaths.isEmpty()) {
                org.apache.commons.io.FileUtils.deleteDirectory(tempFolder.toFile());
                LoggerUtil.writeInfoLog("Ecology Backup: 成功删除临时文件夹: " + tempFolderPath);
            }
        } catch (IOException e) {
            // An error while listing or deleting the temp folder is only logged; the method throws
            // only when failedPaths is non-empty.
            LoggerUtil.writeErrorLog(e, "Ecology Backup: 处理临时文件夹失败: " + tempFolderPath);
        }
        if (!failedPaths.isEmpty()) {
            // The message lists every failed path, which moveFilesToFinalLocation passes back to
            // the caller.
            throw new IOException("移动文件失败: " + failedPaths);
        }
    }

    // 首先删除最旧的备份文件
    private void deleteOldestBackups(File backupDir, long maxOccupiedSpaceBytes) {
        // Gathers every .zip and .tar.gz file at any depth, then deletes them oldest first by
        // modification time. Usage is measured after each deletion, and the loop stops once it is
        // at or below the byte limit.
        List<File> allBackupFiles = new ArrayList<>();
        collectBackupFiles(backupDir, allBackupFiles);

        // 按最后修改时间排序（旧的在前）
        allBackupFiles.sort(Comparator.comparing(File::lastModified));

        for (File file : allBackupFiles) {
            if (FileUtil.del(file)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 删除最旧的备份文件 " + file.getAbsolutePath());
            }
            // 检查是否已经达到目标大小
            long currentUsedSpace = FileUtil.size(backupDir);
            if (currentUsedSpace <= maxOccupiedSpaceBytes) {
                break;
            }
        }
    }

    // 收集所有备份文件，不包括目录
    private void collectBackupFiles(File dir, List<File> backupFiles) {
        // Walks directories depth first; listFiles returns null for unreadable folders, which are
        // skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectBackupFiles(file, backupFiles);
                } else if (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz")) {
                    backupFiles.add(file);
                }
            }
        }
    }

    private void cleanupSubDirectory(File subDir, int maxRetentionCount) {
        // Keeps the newest maxRetentionCount archives in one folder. With five files and a count
        // of 3, the newest three stay and the two oldest are deleted; with three or fewer files
        // nothing is done.
        File[] backupFiles = subDir.listFiles(file -> file.isFile() && (file.getName().endsWith(".zip") || file.getName().endsWith(".tar.gz")));
        if (backupFiles == null || backupFiles.length <= maxRetentionCount) {
            return;
        }

        // 按最后修改时间降序排序
        Arrays.sort(backupFiles, Comparator.comparing(File::lastModified).reversed());

        // 删除多余的备份
        for (int i = maxRetentionCount; i < backupFiles.length; i++) {
            File fileToDelete = backupFiles[i];
            if (FileUtil.del(fileToDelete)) {
                LoggerUtil.writeInfoLog("Ecology Backup: 删除旧备份文件 " + fileToDelete.getAbsolutePath());
            }
        }
    }


    /**
     * 获取备份记录文件
     */
    public JSONObject getBakRecordFiles(String projectName){
        try {
            // projectName is joined straight onto bakRecordPath, which must therefore end with a
            // separator.
            String bakRecordRootPath = GCONSTUClient.bakRecordPath + projectName + File.separator;
            File bakRecordRootFile = new File(bakRecordRootPath);
            if(!bakRecordRootFile.exists()){
                return UpHelper.successed("备份记录目录不存在，无需清理！");
            }
            // data, when present, is a JSON string of backup directory names; a missing or empty
            // project folder returns success without data.
            List<String> bakRecordFiles = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath, false);
            if(Util.isEmpty(bakRecordFiles)) {
                return UpHelper.successed("备份记录目录为空，无需清理！");
            }
            String jsonArrayStr = JSON.toJSONString(bakRecordFiles);
            JSONObject resJson = UpHelper.successed("获取备份记录成功！");
            resJson.put("data",jsonArrayStr);
            return resJson;
        }catch (Exception e){
            e.printStackTrace();
            return UpHelper.failed("获取备份记录失败！"+e.getMessage());
        }
    }

    /**
     * 同步本地 Nginx 配置
     * */
    public JSONObject syncNginxConfig(Map<String, Object> params) {
        String ngConfigPath = (String) params.get("ngConfigPath");
        String nginxConfigContent = (String) params.get("nginxConfigContent");
        String installPath = (String) params.get("installPath");

        try {
            // Reads and later writes with the platform default charset.
            String existingConfig = new String(Files.readAllBytes(Paths.get(ngConfigPath)));
            // The new text is computed before the .bak copy is made, so nothing is written to disk
            // if this step throws.
            String updatedConfig = updateNginxConfig(existingConfig, nginxConfigContent);
            // 进行备份
            String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
            // The backup sits beside the original, for example "nginx.conf-yyyyMMddHHmmss.bak",
            // and a second sync within the same second overwrites it.
            FileUtil.copy(ngConfigPath, ngConfigPath + "-" + dataStr+".bak", true);
            Files.write(Paths.get(ngConfigPath), updatedConfig.getBytes());
            return UpHelper.successed("本地 Nginx 配置同步完成");
        } catch (IOException e) {
            return UpHelper.failed("本地同步 Nginx 配置失败 " + e.getMessage());
        }
    }

    /**
     * 通用工具：对目标文本文件执行轻量替换，并按需备份与仅变更时写回
     *
     * @param params: filePath(String), replacements(JSON字符串数组[{from,to}...]), skipIfUnchanged("1"/"0")
     */
    public JSONObject patchTextFileWithBackup(Map<String, Object> params) {
        String filePath = (String) params.get("filePath");
        String replacementsJson = (String) params.get("replacements");
        String skipIfUnchanged = (String) params.get("skipIfUnchanged");

        // skipIfUnchanged must be exactly "1" to skip; without it the file is backed up and
        // rewritten even when no replacement applied.
        boolean skip = "1".equals(skipIfUnchanged);
        if (StringUtils.isBlank(filePath)) {
            return UpHelper.failed("参数 filePath 不能为空");
        }
        File targetFile = new File(filePath);
        if (!targetFile.exists() || !targetFile.isFile()) {
            return UpHelper.failed("目标文件不存在：" + filePath);
        }

        com.alibaba.fastjson.JSONArray replacements;
        try {
            // replacements is a JSON array of {from, to} objects, and a parse error is returned as
            // a failure before the file is read.
            replacements = com.alibaba.fastjson.JSON.parseArray(StringUtils.defaultString(replacementsJson));
        } catch (Exception e) {
            return UpHelper.failed("replacements 解析失败：" + e.getMessage());
        }

        // 读取原内容
        String existing;
        try {
            existing = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return UpHelper.failed("读取目标文件失败：" + e.getMessage());
        }

        // 应用替换
        String updated = existing;
        // Pairs run in order, each on the output of the one before, and replace every occurrence.
        // On "ab", [{a→b},{b→c}] first gives "bb" and then "cc". A null "to" deletes the match,
        // and a blank "from" is skipped.
        for (int i = 0; i < replacements.size(); i++) {
            com.alibaba.fastjson.JSONObject item = replacements.getJSONObject(i);
            if (item == null) continue;
            String from = item.getString("from");
            String to = item.getString("to");
            if (StringUtils.isBlank(from)) continue;
            updated = StringUtils.replace(updated, from, StringUtils.defaultString(to));
        }

        boolean changed = !StringUtils.equals(existing, updated);
        if (!changed && skip) {
            JSONObject res = UpHelper.successed("无需修改，已跳过");
            JSONObject data = new JSONObject();
            data.put("changed", false);
            res.put("data", data.toJSONString());
            return res;
        }

        // 备份并写回
        String dataStr = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        String backupPath = filePath + "-" + dataStr + ".bak";
        try {
            // The backup is taken before the write; if either step throws, an existing backup is
            // copied back over the file, so a partial write does not remain.
            FileUtil.copy(filePath, backupPath, true);
            // Unlike syncNginxConfig, this path reads and writes explicitly in UTF-8.
            Files.write(Paths.get(filePath), updated.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // 回滚备份（若存在）
            try {
                if (new File(backupPath).exists()) {
                    FileUtil.copy(backupPath, filePath, true);
                }
            } catch (Exception ignore) {
            }
            return UpHelper.failed("写入失败：" + e.getMessage());
        }

        JSONObject res = UpHelper.successed("修改完成");
        JSONObject data = new JSONObject();
        data.put("changed", true);
        data.put("backupPath", backupPath);
        res.put("data", data.toJSONString());
        return res;
    }

    private static String updateNginxConfig(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Chooses the strategy by whether any "http {" appears, in any letter case and with any
        // spacing before the brace; "https {" does not match.
        Pattern httpPattern = Pattern.compile("http\\s*\\{", Pattern.CASE_INSENSITIVE);
        Matcher httpMatcher = httpPattern.matcher(existingConfig);
        if (httpMatcher.find()) {
            return updateConfigWithHttpBlock(existingConfig, newConfig);
        } else {
            return updateConfigWithoutHttpBlock(existingConfig, newConfig);
        }
    }

    private static String updateConfigWithHttpBlock(String existingConfig, String newConfig) {
        StringBuilder result = new StringBuilder();
        // Group 1 runs lazily up to the first "http {", group 3 is the last "}" plus trailing
        // whitespace at the end of the text, and group 2 is everything in between. For "events
        // {}\nhttp {\n server {}\n}\n" the groups are "events {}\nhttp {", "\n server {}\n" and
        // "}\n". A file that does not end with "}" fails here.
        Pattern httpBlockPattern = Pattern.compile("(.*?http\\s*\\{)(.*?)(\\}\\s*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher httpBlockMatcher = httpBlockPattern.matcher(existingConfig);
        if (!httpBlockMatcher.find()) {
            throw new NginxConfigValidationException("HTTP块格式不正确");
        }
        String beforeHttp = httpBlockMatcher.group(1);
        String httpContent = httpBlockMatcher.group(2);
        String afterHttp = httpBlockMatcher.group(3);

        String updatedHttpContent = updateServerBlockInHttp(httpContent, newConfig);

        // A newline is added after the http header, so the rebuilt text can gain one blank line
        // compared with the original.
        result.append(beforeHttp).append("\n");
        result.append(updatedHttpContent);
        result.append(afterHttp);
        return result.toString();
    }

    private static String updateServerBlockInHttp(String httpContent, String newConfig) {
        // Location merging is done by NginxConfigTextEditor; any failure there is logged and
        // wrapped in the unchecked NginxConfigValidationException.
        try {
            // 使用文本替换方式更新 location
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(httpContent, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "更新 http 块内 server 配置失败");
            throw new NginxConfigValidationException("更新 http 块内 server 配置失败: " + e.getMessage());
        }
    }

    private static String updateConfigWithoutHttpBlock(String existingConfig, String newConfig) {
        // Used for a fragment with no http block, such as an included server file, so the whole
        // text is given to the editor.
        try {
            // 直接对整份 location 片段进行文本定位替换
            return NginxConfigTextEditor.upsertLocationsIntoBusinessServer(existingConfig, newConfig);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理location块时发生错误");
            throw new NginxConfigValidationException("更新 Nginx 配置失败: " + e.getMessage());
        }
    }

    private static String extractCompleteServerBlock(String content, int startPos) {
        // Counts braces from startPos and returns text through the brace that brings the count
        // back to zero after the first "{". For "server { location / { } }" the count goes 1, 2,
        // 1, 0 and the whole string is returned; unbalanced text yields null.
        int braceCount = 0;
        boolean inServerBlock = false;

        for (int pos = startPos; pos < content.length(); pos++) {
            char c = content.charAt(pos);
            if (c == '{') {
                braceCount++;
                inServerBlock = true;
            } else if (c == '}') {
                braceCount--;
                if (inServerBlock && braceCount == 0) {
                    return content.substring(startPos, pos + 1);
                }
            }
        }
        return null;
    }

    private static boolean isHttpServerBlock(String serverBlock) {
        // Each indicator is a regex fragment tested with matches against the whole lower-cased
        // block, and any match classifies the block as not plain HTTP.
        String[] sslIndicators = {
                "ssl on",
                "ssl_certificate",
                "ssl_certificate_key",
                "listen.*ssl",
                "listen.*443"
        };

        String lowerCaseBlock = serverBlock.toLowerCase();
        for (String indicator : sslIndicators) {
            if (lowerCaseBlock.matches(".*" + indicator + ".*")) {
                return false;
            }
        }

        // Needs a listen directive whose port is not exactly 443 and which has no "ssl" later on
        // that line. "listen 80;" passes, while "listen 443;" and "listen 8443 ssl;" do not.
        Pattern httpListenPattern = Pattern.compile("listen\\s+(?!443\\b)\\d+(?!.*ssl)", Pattern.CASE_INSENSITIVE);
        Matcher httpListenMatcher = httpListenPattern.matcher(serverBlock);
        return httpListenMatcher.find();
    }

    private static String updateServerBlockContent(String serverBlock, String newConfig) {
        // Takes the text between the first "server {" and the final "}" and rebuilds the block
        // from "server {\n", with formatFinalConfig adding the closing brace back.
        Pattern serverContentPattern = Pattern.compile("server\\s*\\{(.*?)\\}\\s*$", Pattern.DOTALL);
        Matcher serverContentMatcher = serverContentPattern.matcher(serverBlock);

        if (!serverContentMatcher.find()) {
            throw new NginxConfigValidationException("Server块格式不正确");
        }
        String serverContent = serverContentMatcher.group(1);
        StringBuilder result = new StringBuilder();
        result.append("server {\n");

        try {
            processLocationBlocks(result, serverContent, parseLocationBlocks(newConfig));
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "处理server块中的location时发生错误");
            throw new NginxConfigValidationException("更新server块失败: " + e.getMessage());
        }

        return formatFinalConfig(result.toString());
    }

    private static void processLocationBlocks(StringBuilder result, String serverContent, Map<String, String> newLocationBlocks) {
        // Matches a location block together with any comment lines just above it. [^}]* stops at
        // the first "}", so a location containing nested braces is cut at the inner closing brace.
        Pattern locationBlockPattern = Pattern.compile("\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
                Pattern.DOTALL);
        Matcher locationMatcher = locationBlockPattern.matcher(serverContent);

        LocationBlockProcessor processor = new LocationBlockProcessor(result, newLocationBlocks);
        int lastEnd = 0;

        while (locationMatcher.find()) {
            // Text between matches, for example listen or root directives, is passed along so that
            // it keeps its position in the output.
            String beforeContent = serverContent.substring(lastEnd, locationMatcher.start());
            String locationPath = normalizeLocationPath(locationMatcher.group(2).trim());

            processor.processLocationBlock(beforeContent, locationPath, locationMatcher.group());

            lastEnd = locationMatcher.end();
        }

        // Whatever follows the last location goes to processRemainingBlocks, which first appends
        // any new blocks not yet used.
        processor.processRemainingBlocks(serverContent.substring(lastEnd));
    }

    /**
     * Writes merged location blocks into the shared result. It removes entries from the caller's
     * newLocationBlocks as they are used, so the map must not be reused afterwards. processedPaths
     * makes later repeats of a path vanish, and visitstaticAdded records whether the visitstatic
     * block was already written.
     */
    private static class LocationBlockProcessor {
        private final StringBuilder result;
        private final Map<String, String> newLocationBlocks;
        private final Set<String> processedPaths = new HashSet<>();
        private boolean visitstaticAdded = false;

        public LocationBlockProcessor(StringBuilder result, Map<String, String> newLocationBlocks) {
            this.result = result;
            this.newLocationBlocks = newLocationBlocks;
        }

        public void processLocationBlock(String beforeContent, String locationPath, String locationBlock) {
            // locationPath has already been normalised, so "/api/" and "api" also arrive here as
            // "/api".
            if ("/api".equals(locationPath)) {
                processApiLocation(beforeContent, locationBlock);
            } else if ("/api/file/visitstatic".equals(locationPath)) {
                processApiFileVisitstaticLocation(beforeContent, locationPath, locationBlock);
            } else {
                processNormalLocation(beforeContent, locationPath, locationBlock);
            }
        }

        /**
         * A pending visitstatic block is written just before the existing /api block, so it comes
         * first in the output; the existing /api block itself is always kept.
         */
        private void processApiLocation(String beforeContent, String locationBlock) {
            result.append(beforeContent);
            if (newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
                visitstaticAdded = true;
            }
            result.append(locationBlock);
        }

        /**
         * When a replacement for this path is still pending, the existing block is dropped here
         * and the new one is written before /api or at the end.
         */
        private void processApiFileVisitstaticLocation(String beforeContent, String locationPath, String locationBlock) {
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }
            if (newLocationBlocks.containsKey(locationPath)) {
                return;
            }
            processNormalLocation("", locationPath, locationBlock);

        }

        /**
         * Only the first block for a path is written: it is swapped for the new block with the
         * same normalised path, or kept as is when there is none.
         */
        private void processNormalLocation(String beforeContent, String locationPath, String locationBlock) {
            if (!beforeContent.trim().isEmpty()) {
                result.append(beforeContent);
            }

            if (!processedPaths.contains(locationPath)) {
                processedPaths.add(locationPath);
                String matchingPath = findMatchingPath(locationPath, newLocationBlocks.keySet());
                if (matchingPath != null) {
                    result.append(newLocationBlocks.get(matchingPath)).append("\n");
                    newLocationBlocks.remove(matchingPath);
                } else {
                    result.append(locationBlock);
                }
            }
        }

        /**
         * Whatever replacements remain are appended with four-space indentation, visitstatic
         * first, and only then the trailing text of the server block.
         */
        public void processRemainingBlocks(String remainingContent) {
            if (!visitstaticAdded && newLocationBlocks.containsKey("/api/file/visitstatic")) {
                result.append("    ").append(newLocationBlocks.get("/api/file/visitstatic")).append("\n\n");
                newLocationBlocks.remove("/api/file/visitstatic");
            }

            if (!newLocationBlocks.isEmpty()) {
                for (String newLocation : newLocationBlocks.values()) {
                    result.append("    ").append(newLocation).append("\n\n");
                }
            }

            if (!remainingContent.trim().isEmpty()) {
                result.append(remainingContent);
            }
        }
    }

    private static String formatFinalConfig(String config) {
        // Trims and adds a closing brace if one is missing, so "server {\n  root /x;" becomes
        // "server {\n  root /x;\n}".
        String finalConfig = config.trim();
        if (!finalConfig.endsWith("}")) {
            finalConfig += "\n}";
        }
        return finalConfig;
    }

    private static String normalizeLocationPath(String path) {
        // Adds a leading slash and removes one trailing slash except from the root, so "api/"
        // becomes "/api" while "/" stays "/".
        path = path.trim();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static String findMatchingPath(String existingPath, Set<String> newPaths) {
        // Returns the map's own key rather than the normalised form, so the caller can remove that
        // entry; this is a linear scan over the keys.
        String normalizedExisting = normalizeLocationPath(existingPath);
        for (String newPath : newPaths) {
            String normalizedNew = normalizeLocationPath(newPath);
            if (normalizedExisting.equals(normalizedNew)) {
                return newPath;
            }
        }
        return null;
    }

    private static Map<String, String> parseLocationBlocks(String config) {
        // Uses the same block regex as processLocationBlocks. Keys are normalised paths and values
        // are the trimmed blocks including leading comments; a repeated path keeps its first
        // position but takes the later block.
        Map<String, String> locationBlocks = new LinkedHashMap<>();
        Pattern locationPattern = Pattern.compile("\\s*(#[^\\n]*\\n\\s*)*location\\s+([^{]+)\\{[^}]*\\}\\s*",
                Pattern.DOTALL);
        Matcher matcher = locationPattern.matcher(config);
        while (matcher.find()) {
            String fullBlock = matcher.group().trim();
            String path = normalizeLocationPath(matcher.group(2).trim());
            locationBlocks.put(path, fullBlock);
        }
        return locationBlocks;
    }

    /**
     * Unchecked, so the Nginx helpers can throw it without declaring it.
     */
    private static class NginxConfigValidationException extends RuntimeException {
        public NginxConfigValidationException(String message) {
            super(message);
        }
    }

    public JSONObject clearBakRecordJarsMain(Map<String, Object> params) {
        // A new ClearBakRecord is created on each call, so no state carries over between requests.
        return new ClearBakRecord().clearBakRecordJarsMain(params);
    }

    /**
     * 读取TXT文件内容 和list
     */
    public JSONObject readTxtFileContent(Map<String, Object> params){
        String discardTxt_path = (String)params.get("txtFilePath");

        // A missing file gives a failure message that speaks of deleting jars; otherwise data is a
        // JSON string of the lines that UpFileUtil.readTxtFileContent returned.
        File f = new File(discardTxt_path);
        if(!f.exists()){
            return UpHelper.failed("文件"+ discardTxt_path+ "不存在！删除jar包失败！");
        }
        List<String> deleteFileList = UpFileUtil.readTxtFileContent(discardTxt_path);
        JSONObject resJson = UpHelper.successed("读取文件"+ discardTxt_path+ "成功！");
        String deleteFileListStr = JSON.toJSONString(deleteFileList);
        resJson.put("data",deleteFileListStr);
        return resJson;
    }
}
