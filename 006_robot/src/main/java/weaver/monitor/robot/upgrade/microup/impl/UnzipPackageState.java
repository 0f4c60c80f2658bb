/*
 * Runs the unzip stage of an upgrade. unzipPackage finds the transferred archive in the upload
 * directory, verifies it, and wipes and recreates the per-server temporary directory. It then
 * extracts each package's ecology/<project>/ subtree into that directory and decides whether the
 * server needs a restart. scanPackage2UpTask and scanPackage2UpTask_old fill the UpProcess's
 * upgradePackageMap with UpPackageFile entries that unzipPackage reads afterwards, so the scan
 * must run after the map is reset and before extraction. Results are fastjson JSONObjects, and a
 * status of 0 is treated as failure and returned upward at once.
 */
package weaver.monitor.robot.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.util.InternalZipConstants;

import weaver.monitor.robot.domain.UpPackageFile;
import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.State;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.util.EncryUtil;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.MD5Coder;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;
import weaver.monitor.robot.util.Zip4jUtil;

public class UnzipPackageState extends State {

    /**
     * Decrypts .wes uploads into .zip files; only scanPackage2UpTask_old uses it.
     */
    EncryUtil encryUtil = new EncryUtil();

    @Override
    public JSONObject unzipPackage(Map<String, Object> params) {
        String serverId = Util.null2String(params.get("serverId"));
        String pgCode = Util.null2String(params.get("pgCode"));
        // A non-numeric zipPgSize makes parseLong throw NumberFormatException before any progress
        // message is sent.
        long zipPgSize = Long.parseLong(Util.null2String(params.get("zipPgSize"), "0"));
        String zipPgName = Util.null2String(params.get("zipPgName"));
        String targetPage = Util.null2String(params.get("targetPage"));
        String operationType = Util.null2String(params.get("operationType"));
        String needUnzipPublic = Util.null2String(params.get("needUnzipPublic"));
        String checkNeedRestartServer = Util.null2String(params.get("checkNeedRestartServer"));
        String unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId);
        String closeUnzipCountCheck = Util.null2String(params.get("closeUnzipCountCheck"),"0");
        String currentOperation = Util.null2String(params.get("currentOperation"));
		String useThreadTypeUpgrade= Util.null2String(params.get("useThreadTypeUpgrade"),"1");
        // These entries must be present with these exact boxed types: unboxing a missing entry
        // throws NullPointerException, and any other type throws ClassCastException.
        int index = (Integer) params.get("index");
        int total = (Integer) params.get("total");
        double percent = (Double) params.get("percent");
        int currentBatch = (Integer) params.get("currentBatch");
        int totalBatch = (Integer) params.get("totalBatch");
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        upProcess.setUpgradePackageMap(new HashMap<>());
        WebSocketUtil webSocket = upProcess.webSocket;
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        WSMsgBody wsMsgBody = new WSMsgBody(upServerInfo);
		// The task id is attached only when useThreadTypeUpgrade is "1", which is also the value
		// it defaults to.
		if("1".equals(useThreadTypeUpgrade))
			wsMsgBody.addTaskId(upProcess.getTaskId());
			
        wsMsgBody.setCurrentBatch(currentBatch);
        wsMsgBody.setTotalBatch(totalBatch);
        webSocket.send(wsMsgBody.change(currentOperation, "开始解析补丁包", percent, index, total), targetPage, 20);
        JSONObject res = scanPackage2UpTask(upProcess, pgCode, zipPgName, zipPgSize ,needUnzipPublic);
        if (res.getIntValue("status") == 0) {
            return res;
        }
        try {
            webSocket.send(wsMsgBody.change(currentOperation, "开始校验补丁包",percent,index,total), targetPage, 20);
            JSONObject json = helper.verifyPackage(serverId);
            if (json.getIntValue("status") == 0) {
                return failed(json.getString("message"));
            }
            webSocket.send(wsMsgBody.change("检查并清理历史升级临时文件", "robot开始检查并清理历史升级临时文件", percent, index, total), targetPage, 20);
            try {
                // Clearing and recreating the temp directory keeps files from an earlier attempt
                // from mixing with this extraction. If anything survives the forced delete, the
                // non-empty check refuses to go on. If mkdirs fails, list() returns null and the
                // resulting exception is reported by the catch below.
                UpFileUtil.deleteFileWithForce(unzipTempPath,true);
                File unzipTemp = new File(unzipTempPath);
                unzipTemp.mkdirs();
                if(unzipTemp.list().length>0){
                    return failed("目录"+unzipTemp.getPath()+"下存在无法删除的文件,请检查并手动删除!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("清空临时目录：" + unzipTempPath + "出现异常!"+e.getMessage());
            }
            // Copies the map values so that helper.packageComparator works on a list. The loop
            // then visits packages in the order that call leaves.
            List<UpPackageFile> packages = new ArrayList<>(upProcess.getUpgradePackageMap().values());
            helper.packageComparator(packages,false);
            if(packages.size()==0){
                return failed("升级包不存在，可能传输后文件名乱码无法获取或者传输补丁包失败，请检查！");
            }
            for (UpPackageFile upPackage : packages) {
                String pgFileName = upPackage.getPgFileName();
                String decryptPackageFullPath = upPackage.getDecryptPgFullPath();
                String projectName = upServerInfo.getProjectName();
                    if(upServerInfo.getIncludeEb()==1){
                        projectName="weaver-ebuilder-runtime-service";
                    }
                try {
                    if(!new File(decryptPackageFullPath).exists()){
                        return failed("文件【"+decryptPackageFullPath+"】不存在，可能传输后文件名乱码无法获取或者传输补丁包失败，请检查！");
                    }
                    uplogger.info("==解压升级包:" + decryptPackageFullPath);
                    if ("retry".equals(operationType)) {
                        webSocket.send(wsMsgBody.change(currentOperation, "正在尝试重新解压升级包" + pgFileName, percent, index, total), targetPage, 20);
                    } else if ("continue".equals(operationType)) {
                        webSocket.send(wsMsgBody.change(currentOperation, "文件无法跳过，已自动尝试重新解压升级包"+pgFileName, percent, index, total), targetPage, 20);
                    } else {
                        webSocket.send(wsMsgBody.change(currentOperation, "开始解压升级包" + pgFileName, percent, index, total), targetPage, 20);
                    }
                    try {
                        // Checks that the archive holds at least one directory under
                        // rootDir/projectName before extracting, so a package built for another
                        // service fails early with a specific message.
                        Set<String> modules = Zip4jUtil.getDirsNameUnderDirectory(upPackage.getDecryptPgFullPath(), upPackage.getRootDir() + File.separator + projectName, true);
                        if (modules.size() == 0) {
                            String msg = "升级包:" + upPackage.getPgFileName() + "中,未找到服务:" + upServerInfo.getServerName() + "对应升级内容" + projectName + ",无法进行解压";
                            webSocket.send(wsMsgBody.change(currentOperation, msg, percent, index, total), targetPage, 20);
                            return failed("解压升级包【" + pgFileName + "】失败!" + msg);
                        }
                        ZipFile zipFile = new ZipFile(decryptPackageFullPath);
                        try {
                            // Zip entry names use forward slashes whatever the platform, so this
                            // prefix is built with "/" and not File.separator.
                            String fromDir = "ecology/" + projectName + "/";
                            uplogger.info("正在解压【" + pgFileName + "】文件：" + fromDir);
                            zipFile.setCharset(InternalZipConstants.CHARSET_UTF_8);
                            // Extracts the entries under fromDir into unzipTempPath, keeping the
                            // ecology/<project> prefix. Every package in the loop extracts into
                            // the same directory. The later paths join unzipTempPath and "ecology"
                            // directly, so unzipTempPath must end with a separator.
                            zipFile.extractFile(fromDir, unzipTempPath);
                            // closeUnzipCountCheck defaults to "0" and is passed through to
                            // helper.checkUnzipCount. Its message is sent as progress when the
                            // check passes.
                            JSONObject checkCountRes = helper.checkUnzipCount(zipFile,fromDir,unzipTempPath,closeUnzipCountCheck);
                            if(checkCountRes.getIntValue("status") == 0)
                                return checkCountRes;
                            if(upServerInfo.getIncludeEb()==1){
                                UpFileUtil.renameFile(unzipTempPath +"ecology"+ File.separator+projectName,unzipTempPath +"ecology"+ File.separator+upServerInfo.getProjectName());
                            }
                            webSocket.send(wsMsgBody.change(currentOperation, checkCountRes.getString("message"), percent, index, total), targetPage, 0,true);
                            try {
                                // A chmod failure is only printed, and the extraction still counts
                                // as successful.
                                UpFileUtil.addRChmod(unzipTempPath, "775");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return failed("解压升级包【" + pgFileName + "】异常!" + e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return failed("解压升级包【" + pgFileName + "】失败!" + e.getMessage());
                    }
                    uplogger.info("==解压【" + pgFileName + "】结束,解压后路径:" + unzipTempPath);
                    webSocket.send(wsMsgBody.change(currentOperation, "解压升级包【" + pgFileName + "】完成", percent, index, total), targetPage, 20);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("解压升级包【" + pgFileName + "】出现异常，错误信息：" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("解压升级包出现异常，异常信息：" + e.getMessage());
        }
        JSONObject resJson = successed("解压成功!");
        try{
            // Restart is decided from the extracted webapps tree. For example, [x.jar] sets "1" at
            // once. [a_up.sql, b_ver.sql] filters to nothing and sets "0". [a_up.sql, page.js]
            // leaves one file and sets "1".
            if("1".equals(checkNeedRestartServer)){
                List<String> allfiles = UpFileUtil.getAllFilePath(unzipTempPath+"ecology"+File.separator+upServerInfo.getProjectName()+File.separator+"webapps", "");
                if(allfiles.stream().anyMatch(s -> s.endsWith(".jar") || s.endsWith(".class"))){
                    resJson.put("needRestartServer","1");
                }else{
                    // Files ending in _up.sql, _ver.sql or 05.sql are not counted. An empty tree,
                    // or one holding only such files, needs no restart.
                    List<String> filteredList = allfiles.stream()
                            .filter(s -> !s.endsWith("_up.sql") && !s.endsWith("_ver.sql") && !s.endsWith("05.sql"))
                            .collect(Collectors.toList());
                    String msg;
                    if(Util.isEmpty(allfiles)||filteredList.size()==0){
                        resJson.put("needRestartServer","0");
                        msg = "当前服务仅包含i18n相关脚本文件，无需重启!";
                    }else{
                        resJson.put("needRestartServer","1");
                        // With more than ten remaining files, subList(0,9) lists the first nine
                        // followed by an ellipsis. Otherwise the whole list is shown.
                        msg = "当前服务除了包含i18n相关脚本文件外，还包含其他"+filteredList.size()+"个文件，需要重启！包含文件："+(filteredList.size()>10?filteredList.subList(0,9)+"等...":filteredList);
                    }
                    webSocket.send(wsMsgBody.change(currentOperation, msg, percent, index, total), targetPage, 20);
                }
            }else{
                // When the check is not requested, a restart is always reported as needed.
                resJson.put("needRestartServer","1");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return resJson;
    }

    /**
     * Truncates toward zero rather than rounding, through the float's exact binary value. For
     * example, floatFormat(3.14159f, 2) gives 3.14 and floatFormat(-1.239f, 2) gives -1.23.
     */
    public static Float floatFormat(float num, int bit) {
        return new BigDecimal(num).setScale(bit, BigDecimal.ROUND_DOWN).floatValue();
    }

    /**
     * Finds the upload whose file name equals zipPgName and whose byte length equals zipPgSize,
     * and records it under pgCode. The .zip upload itself serves as the decrypted package. Every
     * other file in the upload directory is deleted as the loop passes it.
     */
    public JSONObject scanPackage2UpTask(UpProcess upProcess, String pgCode, String zipPgName, long zipPgSize, String needUnzipPublic) {
        if (upProcess == null)
            return failed("升级进程不存在!");
        if (Util.isBlank(zipPgName)) {
            // A blank name also clears the map, so a later extraction finds no packages.
            upProcess.setUpgradePackageMap(new HashMap<>());
            return failed("未指定需要升级的补丁包!");
        }
        Map<String, UpPackageFile> upgradePackageMap = upProcess.getUpgradePackageMap();
        try {
            String uploadDirPath = GCONSTUClient.uploadPackagePath;
            File uploadDir = new File(uploadDirPath);
            if (!uploadDir.exists() || uploadDir.listFiles().length == 0) {
                return failed("代理节点未发现待升级补丁包，请检查补丁包是否传输成功！");
            }
            List<File> files = new ArrayList<>(Arrays.asList(uploadDir.listFiles()));
            for (File file : files) {
                String decryptPath = file.getAbsolutePath();
                // Both name and length must match. A partially transferred file with the right
                // name fails the length check and is deleted like any other file.
                if (file.getName().equals(zipPgName)&&file.length()==zipPgSize){
                    UpPackageFile upgradePackage = new UpPackageFile();
                    upgradePackage.setRootDir("ecology");
                    // String.replace swaps every ".zip" occurrence. For example, p.zip becomes
                    // p.wes for the display name and packageFullPath.
                    upgradePackage.setPgFileName(file.getName().replace(".zip",".wes"));
                    upgradePackage.setPgCode(pgCode);
                    upgradePackage.setDecryptPgFullPath(decryptPath);
                    upgradePackage.setPackageFullPath(decryptPath.replace(".zip",".wes"));
                    JSONObject resObj;
                    if(needUnzipPublic.equals("1"))
                        resObj = extractPublic(decryptPath);
                    else
                        resObj = successed("已根据参数needUnzipPublic值自动跳过");
                    // The package is stored and marked scanned before the extractPublic result is
                    // checked, so a failed public extraction still leaves it in the map.
                    upgradePackage.setScanned(true);
                    upgradePackageMap.put(pgCode, upgradePackage);
                    // getString turns the numeric status into text, so "0" matches a status of 0.
                    // Returning here leaves any files not yet visited undeleted.
                    if (resObj.getString("status").equals("0")) {
                        return resObj;
                    }
                }else{
                    UpFileUtil.deleteFileWithForce(file.getAbsolutePath(),false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return failed("扫描补丁包出现异常:"+e);
        }
        return successed("补丁包填充完成");
    }

    /**
     * pgCode here is a comma-separated list of codes, each being getMD5ofStr applied to a .wes
     * file's fileMD5. Duplicates collapse in the set, so "a,b,a" expects two packages.
     */
    public JSONObject scanPackage2UpTask_old(UpProcess upProcess, String pgCode,  String needUnzipPublic) {
        if (upProcess == null)
            return failed("升级进程不存在!");
        if (Util.isBlank(pgCode)) {
            upProcess.setUpgradePackageMap(new HashMap<>());
            return failed("未指定需要升级的补丁包!");
        }
        Set<String> uploadCodeSet = new HashSet<>(Arrays.asList(pgCode.split(",")));
        Map<String, UpPackageFile> upgradePackageMap = upProcess.getUpgradePackageMap();
        try {
            String uploadDirPath = GCONSTUClient.uploadPackagePath;
            File uploadDir = new File(uploadDirPath);
            if (uploadDir.exists() && uploadDir.listFiles().length > 0) {
                List<File> files = new ArrayList<>(Arrays.asList(uploadDir.listFiles()));
                for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); ) {
                    File file = iterator.next();
                    String md5PgCode = "";
                    // Only .wes files are considered. A .wes whose code is not requested is
                    // deleted, and files of other types are left alone.
                    if (file.getName().endsWith(".wes")) {
                        md5PgCode = this.md5Coder.getMD5ofStr(md5Coder.fileMD5(file));
                        if (uploadCodeSet.contains(md5PgCode)) {
                            UpPackageFile upgradePackage = new UpPackageFile();
                            upgradePackage.setRootDir("ecology");
                            upgradePackage.setPgFileName(file.getName());
                            upgradePackage.setPgCode(md5PgCode);
                            upgradePackage.setPackageFullPath(file.getAbsolutePath());
                            // The decrypted copy sits beside the .wes in the upload directory. The
                            // path is a plain concatenation, so uploadDirPath must end with a
                            // separator.
                            String decryptPath = uploadDirPath + file.getName().replace(".wes",".zip");
                            try {
                                if(new File(decryptPath).exists()){
                                    // An existing .zip is reused unless its size differs from the
                                    // .wes by more than 1024 bytes. For example, a 10,000,000-byte
                                    // .wes with a 9,999,500-byte .zip keeps the zip, but a
                                    // 9,000,000-byte zip is deleted and decrypted again.
                                    if(Math.abs(file.length()-new File(decryptPath).length())>1024){
                                        new File(decryptPath).delete();
                                    }
                                }
                                if(!new File(decryptPath).exists())
                                    this.encryUtil.decryptPackage(file.getAbsolutePath(),decryptPath);
                                upgradePackage.setDecryptPgFullPath(decryptPath);
                                JSONObject resObj;
                                if(needUnzipPublic.equals("1"))
                                    resObj = extractPublic(decryptPath);
                                else
                                    resObj = successed("已根据参数needUnzipPublic值自动跳过");
                                upgradePackage.setScanned(true);
                                upgradePackageMap.put(md5PgCode, upgradePackage);
                                if (resObj.getString("status").equals("0")) {
                                    return resObj;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            file.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return failed("补丁包填充出现异常");
        }
        if (upgradePackageMap.size() != uploadCodeSet.size()) {
            return failed("当前需要升级" + uploadCodeSet.size() + "个补丁包,目标服务器上找到升级包的个数为:" + upgradePackageMap.size() + "请检查补丁包是否正常");
        }
        return successed("补丁包填充完成");
    }

    /**
     * Copies the ecology/public/jarinfo and ecology/public/packageDesc folders from the archive
     * into the sqlexecute/public area under upgradeCenterPath, then sets mode 755. A missing file,
     * a non-.zip name or any exception ends in the failure result.
     */
    public JSONObject extractPublic(String decryptPackageFullPath){
        try {
            File file = new File(decryptPackageFullPath);
            if(file.exists()&&file.getName().endsWith(".zip")){
                try{
                    String jarinfo = "ecology"+File.separator+"public"+File.separator+"jarinfo"+File.separator;
                    String packageDesc = "ecology"+File.separator+"public"+File.separator+"packageDesc"+File.separator;
                    String destPath = GCONSTUClient.upgradeCenterPath+"sqlexecute"+File.separator+"public";
                    // This check and delete clear the jarinfo folder left under destPath.
                    if(new File(destPath+File.separator+"jarinfo").exists()){
                        UpFileUtil.deleteFileWithForce(destPath+File.separator+"jarinfo",true);
                    }
                    Zip4jUtil.extractFile(decryptPackageFullPath, jarinfo,destPath,"jarinfo");
                    Zip4jUtil.extractFile(decryptPackageFullPath, packageDesc,destPath,"packageDesc");

                    UpFileUtil.addRChmod(destPath, "755");
                    return helper.successed("提取公共文件成功！");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return helper.failed("提取公共文件失败！");
    }

    @Override
    public JSONObject overwriteFile(Map<String, Object> params) {
        return null;
    }

    @Override
    public JSONObject bakFiles(Map<String, Object> params) {
        return null;
    }
}
