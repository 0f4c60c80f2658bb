/*
 * Carries out the overwrite step of an upgrade: overwriteFile copies the unpacked package for one
 * server from its unzip temp path into the server's install path. It picks one of three routes:
 * the "build" web project, the weaver-im and weaver-im-leveldb services, or any other service.
 * After copying, it fills jars from jarList text files, deletes conflicting files named in
 * del_his- lists, builds docker images for two named services and cleans SQL script files.
 * Progress goes to the client through one WSMsgBody and WebSocketUtil. Any helper result whose
 * "status" is "0" is returned at once. currentOperation is set first in overwriteFile and read by
 * both list handlers.
 */
package weaver.monitor.robot.upgrade.microup.impl;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.split.SplitCommonHelper;
import weaver.monitor.robot.core.util.ImUtil;
import weaver.monitor.robot.core.util.ShellUtil;
import weaver.monitor.robot.core.util.UtilShell;
import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.SqlFileUtils;
import weaver.monitor.robot.upgrade.microup.State;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.UpLinuxFileUtil;
import weaver.monitor.robot.util.Util;

/**
 * 覆盖文件状态类
 */
public class OverwriteFileState extends State {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");


    /**
     * Unpacking is not done in this state; the method returns null.
     */
    @Override
    public JSONObject unzipPackage(Map<String, Object> parameter) {
        return null;
    }

    /**
     * Backup is not done in this state either; the method returns null.
     */
    @Override
    public JSONObject bakFiles(Map<String, Object> parameter) {
        return null;
    }

    /**
     * 当前操作步骤，非状态
     */
    String currentOperation = "";

    /**
     * index, total, currentBatch and totalBatch must arrive as Integer and percent as Double. A
     * missing or differently typed value throws during the casts, before the try block, so it
     * escapes as an exception rather than coming back as a failed JSONObject.
     */
    @Override
    public JSONObject overwriteFile(Map<String, Object> parameter) {
        String targetPage = Util.null2String(parameter.get("targetPage"));
        String serverId = Util.null2String(parameter.get("serverId"));
        String refreshFrontVersion = Util.null2String(parameter.get("refreshFrontVersion"));//是否刷新前端版本
        String isAutoDeleteDuplicateJar = Util.null2String(parameter.get("autoDeleteDuplicateJar"));//自动删除重复包
        String dbtype = Util.null2String(parameter.get("dbtype"));//数据库类型
        // A serverId with no registered process makes the next line throw, also outside the try
        // block.
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        WebSocketUtil webSocket = upProcess.webSocket;
        int index = (int) parameter.get("index"), total = (int) parameter.get("total"),
                currentBatch = (int) parameter.get("currentBatch"), totalBatch = (int) parameter.get("totalBatch");
        double percent = (double) parameter.get("percent");
        currentOperation = Util.null2String(parameter.get("currentOperation"));
        String useThreadTypeUpgrade = Util.null2String(parameter.get("useThreadTypeUpgrade"), "1");
        WSMsgBody wsMsgBody = new WSMsgBody(upServerInfo);
        // The task id is attached to every progress message only when useThreadTypeUpgrade is "1".
        // Util.null2String is given "1" as its second argument here.
        if("1".equals(useThreadTypeUpgrade)) {
            wsMsgBody.addTaskId(upProcess.getTaskId());
        }
        wsMsgBody.setCurrentBatch(currentBatch);
        wsMsgBody.setTotalBatch(totalBatch);
        // The path keeps a trailing separator so subfolder names such as "upflag", "upConfig",
        // "change-info" and "bin" can be appended directly. For example, projectName "build" gives
        // <temp root>ecology/build/.
        String unzipTempPath = GCONSTUClient.getUnzipTempPath(serverId) + "ecology" + File.separator + upServerInfo.getProjectName() + File.separator;
        String jarDir = "";
        try {
            webSocket.send(wsMsgBody.change(currentOperation, "开始覆盖升级包文件..."
                    , percent, index, total), targetPage, 200);
            // The check runs before anything in the install path is touched, so a package without
            // this project's folder changes nothing.
            if (!new File(unzipTempPath).exists()) {
                return failed("无法覆盖文件,升级包中未找到对应服务目录" + upServerInfo.getProjectName() + "!请检查补丁包是否正确!");
            }
            String installPath = upServerInfo.getInstallPath();
            // In the "build" route, top-level files go to installPath/<name> and top-level folders
            // are copied to installPath/<folderName>. This route skips the flag checks, jar
            // filling and chmod, but the del_his, docker and SQL steps after the try block still
            // run.
            if (upServerInfo.getProjectName().equalsIgnoreCase("build")) {
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();
                //web类服务，包内文件直接复制，文件夹按同名目录部署到安装路径下
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    if (!unzipWebProjectDir.isDirectory()) {
                        upProcess.getFileOperation().copyFile(unzipWebProjectDir, new File(UpFileUtil.formatLinuxPath(installPath + File.separator + unzipWebProjectDir.getName())), webSocket, targetPage);
                        continue;
                    }
                    String webProjectName = unzipWebProjectDir.getName();
                    String targetServerDir = UpFileUtil.formatLinuxPath(installPath + File.separator + webProjectName);
                    upProcess.getFileOperation().copyDirectory(unzipWebProjectDir.getAbsolutePath(), targetServerDir, webSocket, targetPage);
                }
            } else {
                // Every server that is neither weaver-im nor weaver-im-leveldb (case-insensitive)
                // takes this branch. The two IM services take the else branch further down.
                if (!"weaver-im".equalsIgnoreCase(upServerInfo.getServerName()) && !"weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())) {
                // listFiles gives null when the package has no upflag folder, and the null check
                // then leaves hasUpDisplaceFile false.
                File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
                boolean hasUpDisplaceFile = false;
                if (sourceDirs != null) {
                    for (int i = 0; i < sourceDirs.length; i++) {
                        File sourceDir = sourceDirs[i];
                        if (sourceDir.getName().endsWith("up_displace.txt")) {
                            hasUpDisplaceFile = true;
                            break;
                        }
                    }
                }
                // With the full-replace flag, installPath/webapps is deleted before copying, so
                // files the package does not ship are gone afterwards.
                if (hasUpDisplaceFile) {//存在全量替换标识时，先删除webapps目录再覆盖
                    webSocket.send(wsMsgBody.change(currentOperation, "检测到全量替换标识，进行全量替换！", percent, index, total), targetPage, 100);
                    String webappsDir = UpFileUtil.formatLinuxPath(installPath + File.separator + "webapps");
                    UpFileUtil.deleteFileWithForce(webappsDir, true);
                } else {
                    // The special flag counts only when upConfig holds a file ending in
                    // displace_special_flag.txt and at least one displaceDirs entry also exists
                    // inside the package.
                    boolean hasDisplaceSpecialFlag = false;
                    File displace_special_dir = new File(unzipTempPath + "upConfig");
                    if (displace_special_dir.exists()) {
                        File[] displaceFlags = displace_special_dir.listFiles();
                        if (displaceFlags != null) {
                            for (int i = 0; i < displaceFlags.length; i++) {
                                File displaceFlag = displaceFlags[i];
                                if (displaceFlag.getName().endsWith("displace_special_flag.txt")) {
                                    // The break leaves only this inner loop. The outer loop keeps
                                    // scanning, but hasDisplaceSpecialFlag stays true once set.
                                    for (String displaceDir : displaceDirs) {
                                        File fullDisplaceDir = new File(unzipTempPath + displaceDir);
                                        if (fullDisplaceDir.exists()) {
                                            hasDisplaceSpecialFlag = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Once the flag counts, every displaceDirs entry that exists under installPath
                    // is deleted. Existence is checked against the install path, not against the
                    // package.
                    if (hasDisplaceSpecialFlag) {
                        for (String displaceDir : displaceDirs) {
                            File fullDisplaceDir = new File(UpFileUtil.formatLinuxPath(installPath + File.separator + displaceDir));
                            if (fullDisplaceDir.exists()) {
                                UpFileUtil.deleteFileWithForce(fullDisplaceDir.getAbsolutePath(), true);
                            }
                        }
                    }
                }
                uplogger.info("覆盖补丁包文件到 : " + upServerInfo.getInstallPath() + ",进行文件升级");
                // The whole package folder is copied over installPath. This happens after any
                // deletion above, so removed folders are rebuilt from the package.
                upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, targetPage);
                // jarDir points at webapps/ROOT/WEB-INF/lib. Each path that
                // UpFileUtil.getAllFilePath returns for it with "/jarList" is handed to
                // fillJarFileHandle.
                jarDir = UpFileUtil.formatLinuxPath(installPath + File.separator +"webapps" + File.separator + "ROOT" + File.separator +"WEB-INF" + File.separator + "lib");
                List<String> jarListFiles = UpFileUtil.getAllFilePath(jarDir, "/jarList", true, false);
                // The first failing list returns at once. Later lists, del_his deletion and the
                // remaining steps are then skipped, and the failing list file is kept.
                for (String jarListTxt : jarListFiles) {
                    JSONObject fillRes = fillJarFileHandle(jarListTxt, upServerInfo, wsMsgBody, webSocket);
                    if ("0".equals(fillRes.getString("status"))) {
                        return fillRes;
                    }
                    //处理完成后，删除该文本文件
                    UpFileUtil.deleteFileWithForce(jarListTxt, false);
                    webSocket.send(wsMsgBody.change(currentOperation, "根据文件" + jarListTxt + "填充jar包完成"
                            , percent, index, total), targetPage, 100);

                }
            } else {
                File[] sourceDirs = new File(unzipTempPath + "upflag").listFiles();
                boolean hasUpDisplaceFile = false;
                if (sourceDirs != null) {
                    for (int i = 0; i < sourceDirs.length; i++) {
                        if (sourceDirs[i].getName().endsWith("up_displace.txt")) {
                            hasUpDisplaceFile = true;
                            break;
                        }
                    }
                }
                // Full replace for IM clears the install path except versionupgrade (exact name)
                // and weaver-im-leveldb (any case). If the install path is missing, listFiles
                // gives null, the loop throws, and the outer catch reports a failure.
                if (hasUpDisplaceFile) {//存在全量替换标识时，先清空安装目录再覆盖
                    webSocket.send(wsMsgBody.change(currentOperation, "检测到weaver-im全量替换标识，进行全量替换！", percent, index, total), targetPage, 100);
                    String imRootDir = UpFileUtil.formatLinuxPath(installPath);
                    File[] imFiles = new File(imRootDir).listFiles();
                    for (File imfile : imFiles) {
                        if (!imfile.getName().equals("versionupgrade") && !imfile.getName().equalsIgnoreCase("weaver-im-leveldb")) {//保留versionupgrade与weaver-im-leveldb目录
                            UpFileUtil.deleteFileWithForce(imfile.getAbsolutePath(), true);
                        }
                    }
                }
                try {
                    webSocket.send(wsMsgBody.change(currentOperation, "开始转换IM文件:" + unzipTempPath, percent, index, total), targetPage, 100);
                    // Conversion runs on the package before any copy. If it throws, failed is
                    // returned and nothing is copied.
                    ImUtil.covertFile(unzipTempPath);
                    webSocket.send(wsMsgBody.change(currentOperation, "转换IM文件完成", percent, index, total), targetPage, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("转换IM文件出现异常!");
                }
                try {
                    // This runs only for weaver-im off Windows with dbtype exactly "oracle". If
                    // the package carries a non-empty bin/oracle/centos folder, the target's
                    // centos folder is deleted first so none of its old files survive. The second
                    // message then reports the outcome by checking whether the folder still
                    // exists.
                    if ("weaver-im".equalsIgnoreCase(upServerInfo.getServerName())
                            && !SystemUtils.IS_OS_WINDOWS && dbtype.equals("oracle")) {
                        File centosDirInUpg = new File(unzipTempPath + "bin" + File.separator
                                + "oracle" + File.separator + "centos");
                        File centosDirInTarget = new File(UpFileUtil.formatLinuxPath(installPath + File.separator
                                + "bin" + File.separator + "oracle" + File.separator + "centos"));
                        if (centosDirInUpg.exists() && centosDirInUpg.isDirectory()) {
                            if (centosDirInUpg.list().length>0) {
                                webSocket.send(wsMsgBody.change(currentOperation,
                                                "检测到weaver-im使用oracle数据库，开始删除目录：" + centosDirInTarget.getAbsolutePath(), percent, index,
                                                total),
                                        targetPage, 100);
                                UpFileUtil.deleteFileWithForce(centosDirInTarget.getAbsolutePath(), true);
                                webSocket.send(wsMsgBody.change(currentOperation,
                                                "删除目录：" + centosDirInTarget.getAbsolutePath()
                                                        + (centosDirInTarget.exists() ? "失败" : "成功"), percent, index,
                                                total),
                                        targetPage, 100);
                            }
                        }
                        // 优先使用rsync覆盖，失败时改用java复制
                        try {
                            // If UpLinuxFileUtil throws, the same content is copied with the
                            // process's own file operation into the same target.
                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(unzipTempPath, installPath, null);
                        } catch (Exception e) {
                            uplogger.info("weaver-im覆盖文件失败，检查到服务器（" + upServerInfo.getMachineInfo().getIp() + "）缺失rsync命令，自动转为使用java覆盖文件！" + e.getMessage(), true);
                            upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, targetPage);
                        }
                    } else if ("weaver-im-leveldb".equalsIgnoreCase(upServerInfo.getServerName())  && UpFileUtil.formatLinuxPath(installPath).endsWith("/weaver-im/weaver-im-leveldb")){
                        uplogger.info("检测到weaver-im-leveldb服务，以/weaver-im/weaver-im-leveldb结尾，开始覆盖文件");
                        upProcess.getFileOperation().copyDirectory(unzipTempPath, Paths.get(installPath).getParent().toString(), webSocket, targetPage);
                    } else {
                        upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, targetPage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    upProcess.getFileOperation().copyDirectory(unzipTempPath, installPath, webSocket, targetPage);
                }
                // The bin folder gets recursive execute permission after the copy. If running the
                // command throws, the overwrite step is reported as failed.
                try {
                    //为bin目录赋予执行权限
                    chmod(UpFileUtil.formatLinuxPath(installPath) + File.separator + "bin");
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed(upServerInfo.getMainInfoMsg() + "覆盖文件失败!" + e.getMessage());
                }
                }
            }
        } catch (Exception e) {
            uplogger.info("" + e);
            e.printStackTrace();
            return failed("代理覆盖文件出现异常！" + e.getMessage());
        }
        //处理删除本次升级冲突文件
        List<String> deleteHisList = getAllDelHisFiles(unzipTempPath + "change-info");
        if (!Util.isEmpty(deleteHisList)) {
            webSocket.send(wsMsgBody.change(currentOperation, "开始删除本次升级冲突文件(del_his)"
                    , percent, index, total), targetPage, 200);
            //windows平台升级，需要从软件包中获取待忽略文件列表
            List<String> ignoreFiles = null;
            // Only on Windows is an ignore list built, and it may be null when nothing qualifies.
            // Elsewhere ignoreFiles stays null.
            if (SystemUtils.IS_OS_WINDOWS) {
                ignoreFiles = getDelIgnoreFiles(unzipTempPath + "change-info", upServerInfo);
            }
            // Lists run in the order getAllDelHisFiles returns them, and the first failed list
            // stops the rest.
            for (String delhisTxt_path : deleteHisList) {
                JSONObject js = deleteFileListHandle(delhisTxt_path, ignoreFiles, upServerInfo, wsMsgBody, webSocket);
                if ("0".equals(js.getString("status"))) {
                    return js;
                }
            }
        } else {
            webSocket.send(wsMsgBody.change(currentOperation, "无升级冲突文件(del_his)"
                    , percent, index, total), targetPage, 200);
        }
        String serverName = upServerInfo.getServerName();
        // Only these two service names trigger docker image loading and building. An
        // InterruptedException or RuntimeException from the shell calls becomes a failed result.
        if ("weaver-serverless".equalsIgnoreCase(serverName) || "ecode-ide".equalsIgnoreCase(serverName)) {
            webSocket.send(wsMsgBody.change(currentOperation, "正在加载并制作" + serverName + "镜像"
                    , percent, index, total), targetPage, 100);
            String installPath = upServerInfo.getInstallPath();
            try {
                switch (serverName) {
                    //加载相关镜像到服务器上
                    case "weaver-serverless":
                        loadAndBuildServerless(installPath);
                        break;
                    case "ecode-ide":
                        loadAndBuildIde(installPath);
                    default:
                }
            }catch (InterruptedException e) {
                return failed("shell命令执行中断" + e.getMessage());
            }catch (RuntimeException e) {
                return failed("shell命令执行失败" + e.getMessage());
            }
        }

        webSocket.send(wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件开始，该过程可能需要数分钟时间，请耐心等待！"), targetPage, 20);
        // SQL script cleanup runs for every route once copying and deletions have succeeded.
        new SqlFileUtils().cleanupSqlFilesForServer(upServerInfo);
        webSocket.send(wsMsgBody.change(currentOperation, "清理" + upServerInfo.getMainInfoMsg() + "服务中脚本文件完成！"), targetPage, 20);

        webSocket.send(wsMsgBody.change(currentOperation, "覆盖" + upServerInfo.getMainInfoMsg() + "升级包文件成功！"), targetPage, 20);

        // Success is reported only after every earlier step has either passed or been skipped.
        JSONObject resJson = successed("当前步骤：覆盖文件成功!");
        return resJson;
    }

    /**
     * Hutool's loopFiles walks installPath recursively and keeps any file whose name ends in
     * "tar", without a dot. For each match, docker load runs in that file's folder, then docker
     * build runs with "." as the context in the same folder. The tag comes from the folder name:
     * one containing both "Actuator" and "java" gives java-actuator, "Actuator" alone gives
     * node-actuator, and anything else gives whisk-scheduler. For example, a folder named
     * javaActuator builds java-actuator:latest. Both contains checks are case-sensitive.
     */
    private void loadAndBuildServerless(String installPath) throws InterruptedException {
        List<File> fileList = FileUtil.loopFiles(installPath, pathname -> pathname.getName().endsWith("tar"));
        for (File file : fileList) {
            String loadCmd = "docker load -i " + file.getName();
            ShellUtil.execute(file.getParentFile(), new String[]{loadCmd});
            String imageName = file.getParentFile().getName();
            imageName = imageName.contains("Actuator") ? (imageName.contains("java") ? "java-actuator" : "node-actuator") : "whisk-scheduler";
            String buildCmd = "docker build -t " + imageName + ":latest" + " .";
            ShellUtil.execute(file.getParentFile(), new String[]{buildCmd});
        }
    }

    /**
     * A fixed tar name is loaded and the image is built from installPath as the docker context,
     * tagged weapp-ecode-ide:latest.
     */
    private void loadAndBuildIde(String installPath) throws InterruptedException {
        String loadCmd = "docker load -i img_ubuntu-amd64.tar";
        ShellUtil.execute(new File(installPath), new String[]{loadCmd});
        String buildCmd = "docker build -t weapp-ecode-ide:latest .";
        ShellUtil.execute(new File(installPath), new String[]{buildCmd});
    }

    /**
     * Each line of the text file names a jar, which is copied from the central jar store under
     * GCONSTUClient.sqlExecuteRootPath into WEB-INF/lib. Only an existing file ending in .txt is
     * read; any other path returns success after a progress message. The first bad entry returns
     * failed, and jars copied before it stay in place.
     */
    public JSONObject fillJarFileHandle(String jarListTxt, UpServerInfo upServerInfo, WSMsgBody wsMsgBody, WebSocketUtil webSocket) {
        try {
            File f = new File(jarListTxt);
            if (f.exists() && f.getName().endsWith(".txt")) {
                webSocket.send(wsMsgBody.change(currentOperation, "开始根据" + jarListTxt + "填充jar包")
                        , webSocket.getTargetPage(), 5);
                List<String> jarList = UpFileUtil.readTxtFileContent(jarListTxt);
                if (jarList.size() == 0) {
                    uplogger.info("文件" + jarListTxt + "中未发现需要填充的jar包记录");
                } else {
                    String jarCenter = GCONSTUClient.sqlExecuteRootPath + "public"
                            + File.separator + "jarinfo" + File.separator + "jar" + File.separator;
                    String jarDir = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) +
                            File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;
                    int index = 0;
                    // justLog starts true only for lists of 50 or more entries.
                    boolean justLog = jarList.size() >= 50 ? true : false;
                    for (String jarName : jarList) {
                        // 超过50条时，取仅打印日志的逻辑值
                        justLog = jarList.size() >= 50 ? ((++index % 50 == 0) ? false : true) : justLog;
                        File jarFile = new File(UpFileUtil.formatLinuxPath(jarCenter + jarName));
                        // After normalisation, both the source jar and its destination must stay
                        // inside their base folders. A name such as "../x.jar" fails the whole
                        // fill instead of copying outside.
                        if (!isWithinDir(new File(jarCenter), jarFile) || !isWithinDir(new File(jarDir), new File(jarDir, jarName))) {
                            String errorInfo = "填充jar包出现异常，jar包路径不在指定目录下：" + jarName + "！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo)
                                    , webSocket.getTargetPage(), 5);
                            return failed(errorInfo);
                        }
                        // If the source jar is missing but the destination already has the jar,
                        // the entry is skipped. If both are missing, the fill fails.
                        if (!jarFile.exists()) {
                            if (new File(jarDir, jarName).exists()) {
                                webSocket.send(wsMsgBody.change(currentOperation, "jar包" + jarName + "在环境中已存在，无需填充")
                                        , webSocket.getTargetPage(), 5);
                                continue;
                            }
                            String errorInfo = "填充jar包出现异常，找不到源jar包：" + jarFile.getAbsolutePath() + "！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo)
                                    , webSocket.getTargetPage(), 5);
                            return failed(errorInfo);
                        }
                        try {
                            //jar包检查通过后才复制
                            boolean JarCheckRes = true;
                            // If the check itself throws, JarCheckRes stays true and the jar is
                            // copied. Only an explicit false skips the copy.
                            try {
                                JarCheckRes = SplitCommonHelper.checkJarUpgrade(jarName, jarCenter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!JarCheckRes) {
                                webSocket.send(wsMsgBody.change(currentOperation, "jar包检查工具检查：" + jarDir + File.separator
                                        + jarName + "--无需覆盖，已跳过")
                                        , webSocket.getTargetPage(), 5);
                                continue;
                            }
                            UpFileUtil.copyFile(jarFile, new File(jarDir, jarName));
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorInfo = "填充jar包出现异常，复制源jar包" + jarFile.getAbsolutePath() + "到" + jarDir + "出现异常！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo)
                                    , webSocket.getTargetPage(), 5);
                            return failed(errorInfo);
                        }
                        // A jar still missing after the copy is only reported; the loop continues
                        // and the method can still return success.
                        if (!new File(jarDir, jarName).exists()) {
                            String errorInfo = "填充jar包：" + jarName + "失败，填充完成后" + jarDir + "中仍未发现对应jar包！";
                            webSocket.send(wsMsgBody.change(currentOperation, errorInfo)
                                    , webSocket.getTargetPage(), 5);
                        } else {
                            webSocket.send(wsMsgBody.change(currentOperation, "填充" + jarDir + File.separator
                                            + jarName + "成功"), webSocket.getTargetPage(), 5,
                                    justLog);
                        }
                    }
                }
            } else {
                webSocket.send(wsMsgBody.change(currentOperation, "未发现冲突文件删除列表，无需删除")
                        , webSocket.getTargetPage(), 20);
            }
        } catch (Exception e) {
            String errorInfo = "根据文件：" + jarListTxt + "填充jar包出现异常！";
            e.printStackTrace();
            webSocket.send(wsMsgBody.change(currentOperation, errorInfo)
                    , webSocket.getTargetPage(), 20);
            return failed(errorInfo);
        }
        return successed("根据文件：" + jarListTxt + "填充jar包完成！");
    }

    /**
     * Each line is a path relative to installPath/webapps/ROOT/, and anything after the first ":"
     * is dropped. For example, "WEB-INF/lib/a.jar:x" becomes "WEB-INF/lib/a.jar". Unlike the jar
     * fill, an entry outside the root or a file that is absent is skipped, not failed.
     */
    public JSONObject deleteFileListHandle(String deleteFileListTxt_path, List<String> ignoreFiles, UpServerInfo upServerInfo, WSMsgBody wsMsgBody, WebSocketUtil webSocket) {
        try {
            File f = new File(deleteFileListTxt_path);
            if (f.exists()) {
                webSocket.send(wsMsgBody.change(currentOperation, "开始根据文件" + f.getName()
                                + "删除本次升级冲突文件"), webSocket.getTargetPage()
                        , 20);
                List<String> deleteFileList = UpFileUtil.readTxtFileContent(deleteFileListTxt_path);
                if (Util.isEmpty(deleteFileList)) {
                    webSocket.send(wsMsgBody.change(currentOperation, "删除列表" + deleteFileListTxt_path + "中未指定待删除文件")
                            , webSocket.getTargetPage(), 20);
                } else {
                    String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) +
                            File.separator + "webapps" + File.separator + "ROOT" + File.separator;
                    int index = 0;
                    //超过50条时仅打印日志
                    boolean justLog = deleteFileList.size() >= 50 ? true : false;
                    for (String fp : deleteFileList) {
                        // 超过50条时，取仅打印日志的逻辑值
                        justLog = deleteFileList.size() >= 50 ? ((++index % 50 == 0) ? false : true) : justLog;
                        fp = fp.contains(":") ? fp.substring(0, fp.indexOf(":")) : fp;
                        File jarFile = new File(UpFileUtil.formatLinuxPath(deleteRootPath + fp));
                        if (!isWithinDir(new File(deleteRootPath), jarFile)) {
                            webSocket.send(wsMsgBody.change(currentOperation, "文件："
                                            + jarFile.getAbsolutePath() + "不在" + deleteRootPath + "目录下，已跳过！")
                                    , webSocket.getTargetPage(), 5);
                            continue;
                        }
                        if (!jarFile.exists()) {
                            webSocket.send(wsMsgBody.change(currentOperation, "未发现文件："
                                            + jarFile.getAbsolutePath() + "，无需删除！")
                                    , webSocket.getTargetPage(), 5, true);
                            continue;
                        }
                        // The file is deleted before the case check. On a case-insensitive file
                        // system, a deleted name that differs only in case from a newly shipped
                        // file has just removed that new file as well, so the block below restores
                        // it.
                        UpFileUtil.deleteFileWithForce(jarFile.getAbsolutePath(), false);
                        //开始处理大小写问题
                        if (!Util.isEmpty(ignoreFiles) && ignoreFiles.contains(jarFile.getAbsolutePath().toLowerCase())) {
                            // This path has no trailing separator, which matches the install path
                            // it replaces below.
                            String unzipTempPath = Util.null2String(GCONSTUClient.getUnzipTempPath(upServerInfo.getServerId()))
                                    + "ecology"
                                    + File.separator + upServerInfo.getProjectName();
                            // The install-path prefix is swapped for the package folder to find
                            // the shipped copy. For example, /opt/ec/webapps/ROOT/a/Foo.jsp maps
                            // to <temp>ecology/<project>/webapps/ROOT/a/Foo.jsp.
                            String sourceDir = UpFileUtil.formatLinuxPath(jarFile.getAbsolutePath()).replace(UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()), UpFileUtil.formatLinuxPath(unzipTempPath));
                            File sourceFile = new File(sourceDir);
                            if (sourceFile.exists()) {//如果存在则看看父目录下有没有大小写不相同的文件
                                File sourceParentDir = new File(sourceFile.getParent());
                                List<File> sourcefiles = Arrays.asList(sourceParentDir.listFiles());
                                // The first sibling whose name matches ignoring case is copied
                                // back under its own spelling, so the package's casing wins.
                                for (File subF : sourcefiles) {
                                    if (subF.getName().equalsIgnoreCase(sourceFile.getName())) {
                                        File targertFile = new File(jarFile.getParent() + File.separator + subF.getName());
                                        UpFileUtil.copyFile(subF, targertFile);
                                        webSocket.send(wsMsgBody.change(currentOperation, "文件："
                                                        + jarFile.getAbsolutePath() + "检测到大小写问题，已做特殊处理！")
                                                , webSocket.getTargetPage(), 5, justLog);
                                        break;
                                    }
                                }
                            } else {
                                webSocket.send(wsMsgBody.change(currentOperation, "文件："
                                                + jarFile.getAbsolutePath() + "检测到大小写问题，但源文件不存在，无法处理！")
                                        , webSocket.getTargetPage(), 5, justLog);
                            }
                            // Restored entries skip the success and failure report below.
                            continue;
                        }

                        // A file that still exists after the forced delete is reported as failed,
                        // but the method still returns success.
                        if (jarFile.exists()) {
                            webSocket.send(wsMsgBody.change(currentOperation, "删除文件："
                                            + jarFile.getAbsolutePath() + "失败！"), webSocket.getTargetPage()
                                    , 5);
                        } else {
                            webSocket.send(wsMsgBody.change(currentOperation, "文件：" + jarFile.getAbsolutePath()
                                    + "删除成功！"), webSocket.getTargetPage(), 5, justLog);
                        }
                    }
                }
            } else {
                webSocket.send(wsMsgBody.change(currentOperation, "未发现冲突文件删除列表，无需删除")
                        , webSocket.getTargetPage(), 20);
            }

        } catch (Exception e) {
            e.printStackTrace();
            webSocket.send(wsMsgBody.change(currentOperation, "删除本次升级冲突文件出现异常："
                    + e.getMessage()), webSocket.getTargetPage(), 20);
            return failed("删除本次升级冲突文件出现异常："
                    + e.getMessage());
        }
        return successed("删除本次升级冲突文件成功");
    }

    /**
     * 获取所有待删除文件
     */
    public List<String> getAllDelHisFiles(String fromDir) {
        List<String> list = new ArrayList<String>();
        File dirfile = new File(fromDir);
        if (dirfile.exists() && dirfile.isDirectory()) {
            File[] files = dirfile.listFiles();
            if (files == null || files.length == 0) {
                return list;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile() && file.getName().contains("del_his-")) {
                    list.add(UpFileUtil.formatLinuxPath(file.getAbsolutePath()));
                }
            }
        }
        return list;
    }

    /**
     * 获取所有待忽略的文件包括目录
     */
    public List<String> getDelIgnoreFiles(String fromDir, UpServerInfo upServerInfo) {//此文件夹为change-info目录
        List<String> deleteFileList = UpFileUtil.getAllFilePath(fromDir, "deletedFileList.txt");
        List<String> newAddFileList = UpFileUtil.getAllFilePath(fromDir, "newAddFileList.txt");
        List<String> dfList = new ArrayList<>();
        for (String df : deleteFileList) {
            List<String> list = UpFileUtil.readTxtFileContent(df);
            if (Util.isEmpty(list)) {
                continue;
            }
            for (String l : list) {
                dfList.add(l.toLowerCase());
            }
        }
        List<String> naList = new ArrayList<>();
        for (String na : newAddFileList) {
            List<String> list = UpFileUtil.readTxtFileContent(na);
            if (Util.isEmpty(list)) {
                continue;
            }
            for (String l : list) {
                naList.add(l.toLowerCase());
            }
        }
        //取交集
        dfList.retainAll(naList);
        if (dfList.size() > 0) {
            String deleteRootPath = UpFileUtil.formatLinuxPath(upServerInfo.getInstallPath()) +
                    File.separator + "webapps" + File.separator + "ROOT" + File.separator;
            List<String> ignoreFilesFix = new ArrayList<>();
            if (Util.isEmpty(dfList)) {
                return null;
            }

            for (String ignoreFile : dfList) {
                File file = new File(UpFileUtil.formatLinuxPath(deleteRootPath + ignoreFile));
                ignoreFilesFix.add(file.getAbsolutePath().toLowerCase());
            }
            return ignoreFilesFix;
        }
        return null;
    }

    /**
     * Path.startsWith compares whole name elements, so /base/dirX does not count as inside
     * /base/dir. normalize works on the path text only, so "../" segments are removed without
     * resolving symbolic links.
     */
    private static boolean isWithinDir(File baseDir, File file) {
        return file.getAbsoluteFile().toPath().normalize()
                .startsWith(baseDir.getAbsoluteFile().toPath().normalize());
    }

    /**
     * overwriteFile passes the bin folder here. The command built is chmod -R +755 <path>, run
     * through UtilShell with overTime 10000.
     */
    private void chmod(String installPath) {
        long overTime = 10000;
        List<String> cmds = new ArrayList<>();
        cmds.add("chmod");
        cmds.add("-R");
        cmds.add("+755");
        cmds.add(installPath);
        UtilShell.getInstance().doLinuxShell(cmds, null, System.lineSeparator(), overTime, "");
    }

}
