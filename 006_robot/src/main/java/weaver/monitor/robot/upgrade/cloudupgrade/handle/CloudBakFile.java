/*
 * Backs up what a cloud upgrade package will touch on one server node. bakFiles is the entry
 * point: it validates serverId and serverName, looks up the ServerInfo, and for names containing
 * "weaver-im" clears earlier backup material and zips the whole install directory. It then
 * extracts the uploaded package into a per-server unzip directory, first moving any earlier
 * extraction aside. For other services it gathers changed files, optional data files and files
 * listed for deletion, copies those that exist into a backup directory, records absent ones as
 * additions, and zips the result. Each outcome is a JSON object built by successed or failed.
 */
package weaver.monitor.robot.upgrade.cloudupgrade.handle;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.ZipFile;

import weaver.monitor.robot.core.base.scan.manager.ServerInfoManager;
import weaver.monitor.robot.core.entity.ServerInfo;
import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.upgrade.cloudupgrade.constant.CloudConstant;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudFileOperation;
import weaver.monitor.robot.upgrade.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;
import weaver.monitor.robot.util.ZipUtil;

public class CloudBakFile {
    /**
     * Instance formatter used by bakWeaverIm for second-precision timestamps, so each IM backup is
     * named weaver_im_bak_ followed by 14 digits.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 清空上一次的备份文件
     * 清空上传目录、历史目录、IM解压临时目录和备份临时目录中除weaver-im.zip以外的文件
     */
    public void clearHistoryBakFile() {
        // Upload and history directories come from CloudConstant; the two temp directories are
        // fixed absolute paths.
        String  uploadMonitorPath = CloudConstant.uploadPackagePath;
        String hitsoryMonitorPath = CloudConstant.historyPackagePath;
        String unzipTempIMPath= "/opt/weaver-im/cloudversionupgrade/unziptemp";
        String cloudTempPath =  "/opt/weaver-im/cloudversionupgrade/cloudbakuptemp";
        // Each call is independent, and a path that is missing or not a directory is skipped
        // without error.
        deleteWeaverImBak(uploadMonitorPath);
        deleteWeaverImBak(hitsoryMonitorPath);
        deleteWeaverImBak(unzipTempIMPath);
        deleteWeaverImBak(cloudTempPath);
    }

    /**
     * Removes every direct child of the directory except an entry named exactly weaver-im.zip;
     * subdirectories go through FileUtils.deleteDirectory, whose IOException is rethrown unchecked
     * and caught by bakFiles.
     */
    private static void deleteWeaverImBak(String uploadMonitorPath) {
        File files = new File(uploadMonitorPath);
        if(files.exists() && files.isDirectory()){
            File[] deletefiels=files.listFiles();
            for (File fi : deletefiels) {
                String fileName=fi.getName();
                if(!fileName.equals("weaver-im.zip")){
                    CloudUpgradeLogger.info("删除文件:"+fi.getAbsolutePath());
                    if(fi.isDirectory()){
                        try {
                            FileUtils.deleteDirectory(fi);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }else if(fi.isFile()){
                        fi.delete();
                    }
                }
            }
        }
    }

    /**
     * 备份weaver-im
     *          get 正在运行weaver-im版本路径 将其打成zip包
     *
     */
    public boolean bakWeaverIm(String serverId) {
        try {
                // get(0) throws when no ServerInfo matches the id; the catch below turns that into
                // a false result.
                ServerInfo serverInfo = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
                String  installPath = serverInfo.getInstallPath();
                CloudUpgradeLogger.info("----IM部署路径:" +installPath);
                File  weaver_in_File = new File(installPath);
                // The install path must be an existing directory, because the whole tree is zipped
                // as the backup.
                if(!weaver_in_File.exists() || !weaver_in_File.isDirectory()){
                    CloudUpgradeLogger.info("---服务路径不是一个文件夹" +installPath);
                    return false;
                }
            CloudUpgradeLogger.info("---备份weaver-im开始做成压缩包");
                String fileName="weaver_im_bak_"+sdf.format(new Date());
                CloudUpgradeLogger.info("对"+installPath+"打成zip包");
            if(null==weaver_in_File || !weaver_in_File.isDirectory()){
                return false;
            }
            // 创建zip包
            File bakDir = new File(CloudConstant.historyPackagePath);
            // packDir writes straight into the history directory, so it is created first when
            // missing.
            if(!bakDir.exists()){
                bakDir.mkdirs();
            }
            new ZipUtil();
            // The file name is appended directly to historyPackagePath, so the zip lands inside
            // that directory only when the constant ends with a separator.
            ZipUtil.packDir(weaver_in_File, new File(CloudConstant.historyPackagePath+fileName+".zip"));
            CloudUpgradeLogger.info("IM备份文件打包成功，打包路径为:--" + CloudConstant.historyPackagePath+fileName+".zip");
            return true;
        }catch (Exception e){
            CloudUpgradeLogger.info("--备份IM服务抛出异常:"+e.toString());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 进入备份逻辑
     */
    public JSONObject  bakFiles(Map<String,Object> params)  {

        CloudUpgradeLogger.info("---开始进入文件备份逻辑---");

        String serverId  = Util.null2String(params.get("serverId"));
        String serverName = Util.null2String(params.get("serverName"));
        String needbakcupdata = Util.null2String(params.get("needbakcupdata"));

        CloudUpgradeLogger.info("---检查文件备份传入的参数信息:---"  + "serverId:"+serverId+"//serverName:"+serverName + "///needbakcupdata:"+needbakcupdata);

        // Empty id or name is rejected before any filesystem work.
        if(null==serverId || null==serverName || serverId.length()<1 || serverName.length()<1){
            return failed("未传入正确核心参数,检查serverId,serverName");
        }

        // Both values are later joined into paths (unzip, upload and backup directories), so any
        // ".." segment is refused to keep those paths under their base directories.
        if(hasParentSegment(serverId) || hasParentSegment(serverName)){
            return failed("未传入正确核心参数,检查serverId,serverName");
        }

        CloudUpgradeLogger.info(serverName + "serverId:"+serverId+"//serverName:"+serverName +  "//needbakcupdata:"+needbakcupdata);



        ServerInfo info = null;
        //通过serverId查出升级服务的serverinfo 内部封装单个服务所有的信息
        try{
            // Only the first ServerInfo for the id is used; an empty result throws and ends in a
            // failure response.
            info = ServerInfoManager.getInstance().getServerInfosByID(serverId).get(0);
        }catch (Exception e){
            e.printStackTrace();
            CloudUpgradeLogger.info( serverName +"---无法根据serverId获取一个serverinfo,核查serveId"+serverId);
            return failed("无法根据serverId获取serverIfo");
        }
        CloudUpgradeLogger.info(serverName + "开始节点文件备份操作");
        //当主机是weaver-im 时，先对weaver-im目录里的文件进行备份，并打成zip包
        if (null!=serverName && serverName.contains("weaver-im")  ) {
            //备份文件之前，清空上一次的IM备份包
            try {
                // Clearing must come before bakWeaverIm, otherwise the fresh weaver_im_bak zip in
                // the history directory would be removed along with the old material.
                clearHistoryBakFile();
            } catch (RuntimeException e) {
                e.printStackTrace();
                CloudUpgradeLogger.info(serverName + "---清空上一次的IM备份包失败:" + e.getMessage());
                return failed("清空上一次的IM备份包失败");
            }
            // 将IM未升级前的包，转zip包到指定位置
            boolean flag = bakWeaverIm(serverId);
            if (!flag) {
                return failed("备份weaver-im文件失败");
            }else {
                CloudUpgradeLogger.info("备份weaver-im成功");
            }
        }

        //将升级的服务，解压到升级目录,便于比较包里文件是否发生改变
        String unzipFileDir =  CloudConstant.getUnzipTempPath(serverId) + serverName;
        if(null==unzipFileDir || unzipFileDir.length()<1){
            return failed("备份文件失败，原因是无法获取解压后的路径，检查CloudConstant.getUnzipTempPat");
        }

        // 首先判断解压文件夹是否存在,如果存在需要重命名 存在说明是上次升级的目录
        File lastUpgradeUnzipDir = new File(unzipFileDir);

        // A directory left by an earlier run is renamed with a 14-digit timestamp suffix so the
        // new extraction starts empty and the old one is kept.
        if(lastUpgradeUnzipDir.exists() && lastUpgradeUnzipDir.isDirectory()){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String targetDir = unzipFileDir +  sdf.format(new Date());
            File targetFile = new File(targetDir);
            lastUpgradeUnzipDir.renameTo(targetFile);
            // The rename result is judged by whether the original path still exists; if it does,
            // the backup stops.
            if (new File(unzipFileDir).exists()) {
                CloudUpgradeLogger.info("--重命名上次解压的文件失败--");
                return failed("对上次解压的文件夹重命名失败");
            }
            CloudUpgradeLogger.info("--重命名上次升级文件夹成功");
        }
        CloudUpgradeLogger.info(serverName + "解压目录unzipFileDir：" + unzipFileDir);
        //判断升级包是否存在
        try{
            // The package is looked up by server name in the upload directory, adding ".zip" only
            // when absent, so "e10-front" and "e10-front.zip" both resolve to the same file.
            String zipFilePath = CloudConstant.uploadPackagePath + serverName;
            if(!zipFilePath.endsWith(".zip")){
                zipFilePath = zipFilePath + ".zip";
            }
            if(!(new File(zipFilePath)).exists()){
                CloudUpgradeLogger.info(serverName+ "---需要解压的升级包不存在,本次升级失败");
                return failed("需要解压的升级包不存在,本次升级失败");
            }
            ZipFile file = new ZipFile(zipFilePath);
            CloudUpgradeLogger.info(serverName+ "k开始进下文件解压，解压后的目录是："  + unzipFileDir);
            // zip4j writes the package contents into the unzip directory; any extraction error
            // ends in a failure response.
            file.extractAll(unzipFileDir);

        }catch (Exception e){
            CloudUpgradeLogger.info(serverName +"---升级包解压异常失败:" + e.getMessage());
            return failed("升级包解压失败");
        }

        // For IM the full install was already zipped above, so extraction is all that remains and
        // no per-file backup follows.
        if(serverName.contains("weaver-im")){
            return successed("备份成功");
        }


        CloudUpgradeLogger.info(serverName + "--升级包解压成功，解压后目录为unzipFileDir:" + unzipFileDir +"///开始文件备份操作");

        String patchpath=info.getInstallPath();
        String unzipTempPath =  CloudConstant.getUnzipTempPath(serverId) + File.separator;
        String rootPath = unzipFileDir + File.separator ;
        CloudUpgradeLogger.info(serverName + "开始备份文件 patchpath:" + patchpath +"///rootpath："+rootPath + "///unzipTempPath：" + unzipTempPath);

        try {
            //开始备份文件
            if(!patchpath.endsWith(File.separator)){
                patchpath+=File.separator;
            }

            String  rootPathSub = unzipTempPath;
            //获取包里改变的文件
            if(serverName.equalsIgnoreCase("e10-front")){

                patchpath = patchpath + "nginx" + File.separator + "build"+File.separator;
                unzipTempPath = unzipTempPath + serverName + File.separator ;
            }
            rootPathSub += serverName ;
            // Collected into a Set, so paths added again from the data directory or the deletion
            // list collapse into one entry.
            Set<String> fileList = new CloudFileOperation(info).getFiles(unzipTempPath, rootPathSub,patchpath);

            CloudUpgradeLogger.info(serverName+"---data备份前获取全量的文件数量为:" +fileList.size());

            // When needbakcupdata is "1", entries under webapps/ROOT/WEB-INF/classes/data are
            // added down to three levels; entries at the third level may be directories, which the
            // copy loop skips.
            if("1".equals(needbakcupdata)){
                String sqlpath = patchpath + "webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+"data";
                File  file = new File(sqlpath+File.separatorChar);
                if(file.exists()){
                    File[] files = file.listFiles();
                    for (File f : files) {
                        if (f.isDirectory()) {
                            File[] sqlFile = f.listFiles();
                            for (File sql : sqlFile) {
                                if (sql.isDirectory()) {
                                    File[] sqlFiles = sql.listFiles();
                                    if (null != sqlFiles && sqlFiles.length > 0) {
                                        for (File sqlfi : sqlFiles) {
                                            CloudUpgradeLogger.info("2022sqlfi.getPath():" + sqlfi.getPath());
                                            fileList.add(sqlfi.getPath());
                                        }
                                    }
                                } else {
                                    CloudUpgradeLogger.info("sql.getPath():" + sql.getPath());
                                    fileList.add(sql.getPath());
                                }
                            }
                        } else {
                            fileList.add(f.getPath());
                        }

                    }

                }

            }
            CloudUpgradeLogger.info(serverName+"---完成data目录备份后获取全量的文件数量为:" +fileList.size());


            // Prefers a file in change-info whose name contains "del"; an empty string sends
            // control to the fallback below.
            String delFile = getDeleteFilePath(serverId,serverName);

            //判断是否需要备份机那些要删除掉的文件
            boolean bakDeleteFlag = true;

            // Fallback: if change-info is a directory whose first listed entry is a directory,
            // deletedFileList.txt inside it is used, otherwise the one directly under change-info;
            // if the chosen file does not exist, deleted files are not backed up.
            if(null==delFile || delFile.length()<1){
                CloudUpgradeLogger.info(serverName + "--未获取需要删除的文件，不进行备份操作");
                delFile = CloudConstant.getUnzipTempPath(serverId) + serverName + File.separator + "change-info";
                File handleFile = new File(delFile);
                if(handleFile.exists() && handleFile.isDirectory()){
                    File[] files = handleFile.listFiles();
                    if(null!=files && files.length>0 && files[0].isDirectory()){
                        delFile = files[0].getAbsolutePath() + File.separator + "deletedFileList.txt";
                    }else{
                        delFile =  rootPath + "change-info" + File.separator + "deletedFileList.txt";
                    }
                }
                if(delFile.length()<1 || !(new File(delFile)).exists()){
                    bakDeleteFlag =  false;
                }
            }

            //如果是IM包升级，不备份要删除的文件
            if(serverName.contains("weaver-im") ){
                bakDeleteFlag = false;
            }

            if(bakDeleteFlag){
                CloudUpgradeLogger.info(serverName+"--开始备份本次升级需要删除的文件");
                try{
                    List<String> deleteFileList = getDeleteFileList(delFile);
                    CloudUpgradeLogger.info(serverName +"deleteFileList.size:" + deleteFileList.size());
                    if(null!=deleteFileList && deleteFileList.size()>0){
                        for(String endPath : deleteFileList){
                            // Entries with a ".." segment are skipped so no path outside the
                            // install's webapps/ROOT is read.
                            if(hasParentSegment(endPath)){
                                CloudUpgradeLogger.info("升级包中需要删除的文件路径不合法:" + endPath);
                                continue;
                            }
                            // Entries are appended without a separator and so are expected to
                            // start with one, e.g. "/WEB-INF/lib/a.jar" gives install +
                            // "webapps/ROOT/WEB-INF/lib/a.jar"; only files that still exist are
                            // backed up.
                            String absFilePath = patchpath + "webapps"+ File.separator + "ROOT" + endPath;
                            if(new File(absFilePath).exists()){
                                CloudUpgradeLogger.info(serverName + "对本次需要删除的文件加入备份列表:" + absFilePath);
                                fileList.add(absFilePath);
                            }else{
                                CloudUpgradeLogger.info("升级包中需要删除的文件不存在absFilePath:"+absFilePath);
                            }
                        }
                    }
                }catch (Exception e){
                    // Any error while reading or resolving the deletion list stops the whole
                    // backup with a failure.
                    CloudUpgradeLogger.info(serverName+"-备份文件出现异常，暂停升级，服务名：" + serverName + "///IP：" + info.getMachineInfo().getIp());
                    return failed("备份文件出现异常IP:" + info.getMachineInfo().getIp() + "///installPath:" + info.getInstallPath() );
                }
            }

            CloudUpgradeLogger.info(serverName+"=====开始备份文件:"+patchpath);
            CloudUpgradeLogger.info(serverName+"fileList.zise:"+fileList.size()+"--backNamePath:"+CloudConstant.getBakupTempPath(serverId));
            //备份升级包中的文件和删除的文件
            File bakUpgradeDir = new File(CloudConstant.getBakupTempPath(serverId) + serverName);
            if(bakUpgradeDir.exists()){
                CloudUpgradeLogger.info(serverName+"---备份文件夹存在，上一次的备份，本次备份删除");
                deleteLastBakDir(bakUpgradeDir);
            }
            bakUpgradeDir.mkdirs();
            //记录升级包中新增（原来没有）的文件
            File upgradeAddFileRecord = new File(CloudConstant.getBakupTempPath(serverId) + serverName +File.separator+"upgradeAddList.txt");
            if(!upgradeAddFileRecord.exists()){
                upgradeAddFileRecord.createNewFile();
            }
            CloudUpgradeLogger.info(serverName+"=====开始备份文件:"+patchpath+"//备份文件总量为："+fileList.size());
            /**
             * 遍历文件列表，已存在的文件复制到备份文件夹下，不存在的文件记录到新增列表
             */
            for (String f : fileList) {
                File sourcefile = new File(f);
                // Mirrors the path relative to the install, e.g. install "/opt/app/" and
                // "/opt/app/webapps/ROOT/a.js" give backup + serverName + "/webapps/ROOT/a.js";
                // this relies on every listed path starting with patchpath.
                File targetFile = new File(CloudConstant.getBakupTempPath(serverId)+serverName+ File.separatorChar + f.substring(patchpath.length()));
                if(sourcefile.exists()){
                    if (!targetFile.getParentFile().exists()){
                        targetFile.getParentFile().mkdirs();
                    }
                    try {
                        //文件列表中不应出现目录，出现时跳过
                        if(sourcefile.isDirectory()){
                            CloudUpgradeLogger.info("该文件备份异常，请清查fileList中装在的文件异常sourcefile:"+sourcefile);
                            continue;
                        }
                        FileUtils.copyFile(sourcefile,targetFile);
                    } catch (Exception e) {
                        CloudUpgradeLogger.info(serverName+"备份文件异常" + e.getMessage());
                        e.printStackTrace();
                        // A copy failure is rethrown so the outer catch reports the whole backup
                        // as failed rather than leaving a partial zip.
                        throw e;
                    }
                }else{
                    //对于不存在，也就是增加的文件
                    FileUtils.writeStringToFile(upgradeAddFileRecord,sourcefile.getAbsolutePath()+"\n","utf-8",true);
                }
            }

            // The backup directory is zipped beside itself as serverName_ plus a 14-digit
            // timestamp.
            File targetPackDir = new File(CloudConstant.getBakupTempPath(serverId) + serverName);
            CloudUpgradeLogger.info("对" + targetPackDir + "打成zip包");
            if(null != targetPackDir && targetPackDir.isDirectory()){
                // 将文件夹打成zip包
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                new ZipUtil();
                ZipUtil.packDir(targetPackDir, new File(CloudConstant.getBakupTempPath(serverId) + serverName+"_"+sdf.format(new Date())+".zip"));
                CloudUpgradeLogger.info(serverName+"-----备份文件打包成功，打包路径为:--" + CloudConstant.getBakupTempPath(serverId) + serverName+"_"+sdf.format(new Date()));
            }
            fileList.clear();
            return successed("备份成功");
        } catch (Exception e) {
            e.printStackTrace();
            CloudUpgradeLogger.info(serverName + "----文件备份出现异常，备份失败：" + e.getMessage());
            return failed("文件备份失败");
        }
    }



    /** 删除备份上一次备份的文件夹
     */
    public static void deleteLastBakDir(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile() || file.list() == null) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteLastBakDir(child);
            }
            file.delete();
        }

    }


    /**
     * Reads one path per line, trims it, skips blank lines and cuts anything from ":[" onward,
     * e.g. "/a/b.jsp:[x]" becomes "/a/b.jsp" before formatLinuxPath; a missing file gives an empty
     * list and a read error returns what was read so far.
     */
    public  List<String> getDeleteFileList(String deleteFileListTxt_path){
        List<String> list = new ArrayList<>();
        File f = new File(deleteFileListTxt_path);
        if(f.exists()){
            try(FileReader fileinput = new FileReader(f);
                BufferedReader reader=new BufferedReader(fileinput)){
                String tempString;
                while((tempString=reader.readLine())!=null){
                    tempString = tempString.trim();
                    if(!"".equals(tempString)) {
                        if(tempString.contains(":[")){
                            tempString = tempString.substring(0,tempString.indexOf(":["));
                        }
                        list.add(UpFileUtil.formatLinuxPath(tempString));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the first regular file in change-info whose name contains "del" (case-sensitive), or
     * "" when none is found or the directory is missing.
     */
    public  String getDeleteFilePath(String serverId ,String serverName){
        String sourcePath = CloudConstant.getUnzipTempPath(serverId)+serverName + File.separator+ "change-info";
        File changeinfoDir = new File(sourcePath);
        if(changeinfoDir.exists() && changeinfoDir.isDirectory()){
            File[] files = changeinfoDir.listFiles();
            for (File fi : files) {
                if(fi.isFile() && fi.getName().contains("del")){
                    return fi.getAbsolutePath();
                }
            }
        }

        return "";

    }

    /**
     * Splits on both slash kinds and trims each segment, so "a/../b" and "a\ .. \b" are caught
     * while "a..b" is not.
     */
    private static boolean hasParentSegment(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Success responses carry status 1 with the given message.
     */
    public static synchronized JSONObject successed(String message){
        JSONObject resObj = new JSONObject();
        resObj.put("status",1);
        resObj.put("message",message);
        return resObj;
    }

    /**
     * Failure responses carry status 0 with a message describing the step that stopped the backup.
     */
    public static synchronized JSONObject failed(String message){
        JSONObject resObj = new JSONObject();
        resObj.put("status",0);
        resObj.put("message",message);
        return resObj;
    }
}
