/*
 * Backs up the files an upgrade will touch, into a per-project backup area, before the upgrade
 * overwrites them. bakFiles reads progress values from the parameter map and finds the UpProcess
 * for serverId. It stores the backup folder name on that process, sends start and finish messages
 * over the process's WebSocket, and delegates the copying to bakupFiles. bakupFiles picks one of
 * three strategies by project and server name: per-web-project copies for "build", a structured
 * E10_MICRO backup, or a whole-install copy for three named servers. Each copy first tries
 * UpLinuxFileUtil with exclude flags and falls back to fileUtils.copyDirectory with a FileFilter.
 */
package weaver.monitor.robot.upgrade.microup.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import weaver.monitor.robot.infracore.websocket.WSMsgBody;
import weaver.monitor.robot.infracore.websocket.WebSocketUtil;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.upgrade.microup.State;
import weaver.monitor.robot.upgrade.microup.UpProcess;
import weaver.monitor.robot.util.DiskUtil;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.UpLinuxFileUtil;
import weaver.monitor.robot.util.Util;

/**
 * 功  能： 备份文件
 */
public class BakFileState extends State {

    /**
     * Unzipping is not handled in the backup state, so this always returns null.
     */
    @Override
    public JSONObject unzipPackage(Map<String, Object> params) {
        return null;
    }

    /**
     * The numeric values are unboxed by cast before the try block. A missing key
     * (NullPointerException) or a wrong boxed type (ClassCastException) therefore reaches the
     * caller instead of becoming a failed(...) result.
     */
    @Override
    public JSONObject bakFiles(Map<String, Object> params) {
        String targetPage = Util.null2String(params.get("targetPage"));
        String serverId = Util.null2String(params.get("serverId"));
        UpProcess upProcess = upProcessManager.getUpProcessById(serverId);
        // This must be set before bakupFiles runs, because every backup target path there is built
        // from getBakupDirName().
        upProcess.setBakupDirName(Util.null2String(params.get("bakupDirName")));
        int index = (int) params.get("index");
        int total = (int) params.get("total");
        int currentBatch = (int) params.get("currentBatch");
        int totalBatch = (int) params.get("totalBatch");
        double percent = (double) params.get("percent");
        String currentOperation = Util.null2String(params.get("currentOperation"));
        // "1" is passed as the fallback, so the task id is attached unless the caller explicitly
        // sends another value.
        String useThreadTypeUpgrade = Util.null2String(params.get("useThreadTypeUpgrade"), "1");
        UpServerInfo usi = upProcess.getUpServerInfo();
        WebSocketUtil webSocket = upProcess.webSocket;
        // The same message body, with its task id and batch numbers, is reused for the start
        // message and the result message.
        WSMsgBody wsMsgBody = new WSMsgBody(usi).change(currentOperation, "开始备份补丁包对应文件", percent, index, total);
        if ("1".equals(useThreadTypeUpgrade)) {
            wsMsgBody.addTaskId(upProcess.getTaskId());
        }
        wsMsgBody.setCurrentBatch(currentBatch);
        wsMsgBody.setTotalBatch(totalBatch);


        JSONObject resJson = null;
        try {
            // Sending sits inside the try, so a WebSocket failure is reported as failed(...)
            // rather than thrown.
            webSocket.send(wsMsgBody, targetPage, 20);//升级过程中的日志信息
            resJson = bakupFiles(upProcess);
            // A status of 1 marks success; only then is the finished backup folder given mode
            // "775" and the completion message sent.
            if (resJson.getIntValue("status") == 1) {
                // The chmod path is rebuilt the same way bakupFiles builds it: bakRecordPath +
                // project name + separator + backup folder name.
                UpFileUtil.addRChmod(GCONSTUClient.bakRecordPath + usi.getProjectName() + File.separator + upProcess.getBakupDirName(), "775");
                webSocket.send(wsMsgBody.change(currentOperation, "备份补丁包对应文件完成"), targetPage, 20);//升级过程中的日志信息
            } else {
                webSocket.send(wsMsgBody.change(currentOperation, "备份补丁包文件失败"), targetPage, 20);//升级过程中的日志信息
            }


            return resJson;
        } catch (Exception e) {
            e.printStackTrace();
            return failed("备份文件出现异常," + e.getMessage());
        }
    }

    /**
     * Files land under bakRecordPath/<projectName>/. For project "build" with folder name "B1",
     * web project "pc" is copied to bakRecordPath + "build/B1/pc". Every exception is caught and
     * turned into failed(...).
     */
    public JSONObject bakupFiles(UpProcess upProcess) {
        UpServerInfo usi = upProcess.getUpServerInfo();
        /**
         * 1 首先备份文件到指定目录。
         * 2 根据这些备份文件能直接还原到之前的状态
         */
        String bakupRoot = GCONSTUClient.bakRecordPath + usi.getProjectName() + File.separator;
        // The project root is created before any branch writes beneath it or checks the folder
        // name against it.
        UpFileUtil.createDirs(bakupRoot);
        String serverName = usi.getServerName();

        try {
            // The folder name is resolved canonically against the root. A name such as "../other"
            // resolves outside bakupRoot and is rejected before anything is copied.
            if (!isInsideDir(new File(bakupRoot), new File(bakupRoot + upProcess.getBakupDirName()))) {
                return failed("备份目录名称无效：" + upProcess.getBakupDirName());
            }
            // The project name is compared case-insensitively; the server-name checks below are
            // skipped for this project.
            if (usi.getProjectName().equalsIgnoreCase("build")) {
                //pc、移动端备份时 调用unix接口排除以.bak .js.map .css.map 结尾的文件
                String unzipTempPath = GCONSTUClient.getUnzipTempPath(usi.getServerId()) +
                        "ecology" + File.separator + usi.getProjectName() + File.separator;
                // A missing unzip folder throws here, and the outer catch reports it as
                // failed(...).
                if (!new File(unzipTempPath).exists()) {
                    throw new Exception("未找到解压目录" + unzipTempPath + "！");
                }
                File[] unzipWebProjectDirs = new File(unzipTempPath).listFiles();//解压后pc、mpc目录
                for (int i = 0; i < unzipWebProjectDirs.length; i++) {
                    File unzipWebProjectDir = unzipWebProjectDirs[i];
                    // Only directories in the unpacked package are considered. Each is backed up
                    // only when a same-named directory exists under the install path, so only web
                    // projects the package contains are copied.
                    if (unzipWebProjectDir.isDirectory()) {
                        String webProjectName = unzipWebProjectDir.getName();
                        File sourceServerDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                                + webProjectName));
                        if (sourceServerDir.exists()) {// 当前升级包中有修改文件
                            try {
                                // These exclude flags skip backup files and archives, plus .js.map
                                // and .css.map files.
                                String excludeStr = "--exclude=*.bak --exclude=*_bak --exclude=*.zip --exclude=*.gz --exclude=*.tar --exclude=*.js.map --exclude=*.css.map";
                                UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(sourceServerDir.getAbsolutePath(),
                                        bakupRoot + upProcess.getBakupDirName() + File.separator + webProjectName, excludeStr);
                            } catch (Exception e) {
                                // This fallback runs only if the Linux copy throws. Its filter
                                // rejects the same suffixes, checked on the path after
                                // formatLinuxPath.
                                fileUtils.copyDirectory(sourceServerDir, new File(bakupRoot + upProcess.getBakupDirName()
                                        + File.separator + webProjectName), new FileFilter() {

                                    @Override
                                    public boolean accept(File pathname) {
                                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                        return !(formatPath.endsWith(".bak") || formatPath.endsWith("_bak") || formatPath.endsWith(".zip")
                                                || formatPath.endsWith(".tar") || formatPath.endsWith(".gz") || formatPath.endsWith(".css.map")
                                                || formatPath.endsWith(".js.map"));
                                    }
                                }, true);
                            }
                        }

                    }
                }

            } else if (!"weaver-im".equalsIgnoreCase(serverName) && !"weaver-serverless".equalsIgnoreCase(serverName)
                    && !"ecode-ide".equalsIgnoreCase(serverName)) {
                // Only E10_MICRO servers get a backup in this branch. Any other server type that
                // is not one of the three named servers copies nothing and still reaches the
                // success return.
                if (usi.getServerType().equalsIgnoreCase("E10_MICRO")) {//e10的备份  需要做统一的备份处理
                    // AUTOBAK_COMMON sits directly under bakRecordPath, not under the project.
                    // Jars stored there are shared by every backup.
                    String upgradeBase = GCONSTUClient.bakRecordPath + "AUTOBAK_COMMON" + File.separator;
                    File upgradeBaseFile = new File(upgradeBase);
                    if (!upgradeBaseFile.exists()) {
                        upgradeBaseFile.mkdirs();
                    }
                    /**
                     * 1 change-info 中的备份方法：
                     * 在备份目录新建一个change-info文件，当前目录下的文件路径做备份和写记录到目录文件即可。
                     */
                    File changeInfoFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                            + "change-info"));
                    if (changeInfoFile.exists()) {
                        File changeInfoTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "change-info"
                                + File.separator + "change-info.txt");
                        List<String> changeFilesNameList = UpFileUtil.getAllFilePath(changeInfoFile.getAbsolutePath(), null,
                                false, false);
                        for (String changeFilesName : changeFilesNameList) {
                            File f = new File(changeFilesName);
                            // The target is made by replacing the formatted install path with the
                            // formatted bakupRoot. For install "/opt/app",
                            // "/opt/app/change-info/a.txt" lands under bakupRoot +
                            // "change-info/a.txt", outside the backup folder. String.replace swaps
                            // every occurrence of the install path, not only the leading one.
                            File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath())
                                    .replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()),
                                            UpFileUtil.formatLinuxPath(bakupRoot)));
                            // An existing copy is never overwritten, so the first backup's copy of
                            // a path is kept. The record line below is still written on every run.
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }
                            // Each file appends one UTF-8 line,
                            // absolutePath==length==lastModified, to change-info.txt inside this
                            // run's backup folder. This records the state the backup corresponds
                            // to.
                            fileUtils.writeStringToFile(changeInfoTxt,
                                    f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n",
                                    "utf-8", true);
                        }
                    }
                    /**
                     * 2 version 中的备份方法：
                     * 在备份目录新建一个version文件，当前目录下的文件路径做备份和写记录到目录文件即可。
                     */
                    File versionFile = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                            + "version"));
                    // Same scheme as change-info: copies are shared under bakupRoot, and
                    // version.txt in the backup folder lists path, size and modification time.
                    if (versionFile.exists()) {
                        File versionFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator + "version"
                                + File.separator + "version.txt");
                        List<String> versionFileNameList = UpFileUtil.getAllFilePath(versionFile.getAbsolutePath(), null, false,
                                false);
                        for (String versionFileName : versionFileNameList) {
                            File f = new File(versionFileName);
                            File f_target = new File(UpFileUtil.formatLinuxPath(f.getAbsolutePath())
                                    .replace(UpFileUtil.formatLinuxPath(usi.getInstallPath()),
                                            UpFileUtil.formatLinuxPath(bakupRoot)));
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }
                            fileUtils.writeStringToFile(versionFileTxt,
                                    f.getAbsolutePath() + "==" + f.length() + "==" + f.lastModified() + "\n",
                                    "utf-8", true);
                        }
                    }
                    /**
                     * 3 lib中的文件备份方法：
                     * 先备份到统一lib目录，在备份到版本lib目录下
                     */
                    File libFiles = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                            + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "lib"));
                    // Jars are copied once, by bare file name, into AUTOBAK_COMMON/lib. A jar
                    // whose name already exists there is not recopied even if its content differs,
                    // while lib.txt records its current size and time.
                    if (libFiles.exists()) {
                        File libFileTxt = new File(bakupRoot + upProcess.getBakupDirName() + File.separator
                                + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator
                                + "lib" + File.separator + "lib.txt");
                        List<String> libs = UpFileUtil.getAllFilePath(libFiles.getAbsolutePath(), null, false, false);
                        for (String lib : libs) {
                            File f = new File(lib);
                            // Only f.getName() is used, so files with equal names from different
                            // subfolders map to the same shared target.
                            File f_target = new File(upgradeBase + "lib" + File.separator + f.getName());
                            if (!f_target.exists()) {
                                fileUtils.copyFile(f, f_target);
                            }
                            fileUtils.writeStringToFile(libFileTxt, f.getName() + "==" + f.length() + "==" + f.lastModified() + "\n", "utf-8", true);
                        }
                    }


                    /**
                     * 4 文件系统备份
                     */
                    File bakMainDir = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator
                            + "webapps" + File.separator + "ROOT"));
                    File bakMainDir_target = new File(bakupRoot + upProcess.getBakupDirName() + File.separator
                            + "webapps" + File.separator + "ROOT");
                    if (bakMainDir.exists()) {
                        //检测当前服务器是否有足够的空间
                        Double bakupRootSpaceFree = DiskUtil.getFreeDiskSpace(bakupRoot);
                        Double bakMainDirSpace = DiskUtil.getDiskCapacity(bakMainDir.getAbsolutePath());
                        if (bakMainDirSpace > bakupRootSpaceFree) {
                            return this.failed("备份服务" + usi.getServerName() + "失败！当前服务器剩余磁盘空间：" + bakupRootSpaceFree
                                    + "G,小于待备份文件:" + bakMainDir + "所需要的磁盘空间！");
                        }
                        try {
                            // Paths starting with "/" are anchored at the copied ROOT, so lib,
                            // language packs, SQL upgrade, data and commondb are skipped. Logs,
                            // .out and .exe files and accessInfo/info-*.txt are skipped anywhere.
                            String excludeStr = "--exclude=/WEB-INF/lib* --exclude=/WEB-INF/classes/languagepack --exclude=/WEB-INF/classes/sqlupgrade --exclude=/WEB-INF/classes/data --exclude=/WEB-INF/classes/commondb --exclude=*.log --exclude=*.out --exclude=*.exe --exclude=accessInfo/info-*.txt";
                            UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(bakMainDir.getAbsolutePath(),
                                    bakMainDir_target.getAbsolutePath(), excludeStr);
                        } catch (Exception e) {
                            // The fallback filter matches with contains on the formatted absolute
                            // path. Any path containing ".log", ".out" or ".exe" anywhere, not
                            // only as a suffix, is left out.
                            fileUtils.copyDirectory(bakMainDir
                                    , bakMainDir_target
                                    , new FileFilter() {

                                    @Override
                                    public boolean accept(File pathname) {
                                        String formatPath = UpFileUtil.formatLinuxPath(pathname.getAbsolutePath());
                                        return !(formatPath.contains("webapps/ROOT/WEB-INF/lib") || formatPath.contains("webapps/ROOT/WEB-INF/classes/sqlupgrade/")
                                                || formatPath.contains("webapps/ROOT/WEB-INF/classes/languagepack/")
                                                || formatPath.contains("webapps/ROOT/WEB-INF/classes/data/")
                                                || formatPath.contains("webapps/ROOT/WEB-INF/classes/commondb/")
                                                || formatPath.contains(".log") || formatPath.contains(".out")
                                                || formatPath.contains(".exe") || (formatPath.contains("accessInfo/info-") && formatPath.endsWith(".txt"))
                                        );
                                    }
                                },

                                    true);
                        }

                    }


                }
            } else {
                //weaver-im、weaver-serverless、ecode-ide 整体备份，排除 versionupgrade、log、db、bin 目录
                try {
                    // The whole install is copied into the backup folder itself, leaving out the
                    // top-level versionupgrade, log, db and bin directories.
                    UpLinuxFileUtil.copyDirectoryUnderFilesToDirectory(usi.getInstallPath(),
                            bakupRoot + upProcess.getBakupDirName(), "--exclude=/versionupgrade --exclude=/log --exclude=/db --exclude=/bin ");
                } catch (Exception e) {
                    // The top directory is resolved once as an absolute File, so each candidate's
                    // parent can be compared with it by equals.
                    final File top = new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())).getAbsoluteFile();
                    fileUtils.copyDirectory(
                            new File(UpFileUtil.formatLinuxPath(usi.getInstallPath())),
                            new File(bakupRoot + upProcess.getBakupDirName())
                            , new FileFilter() {

                                @Override
                                public boolean accept(File pathname) {
                                    // Only the top-level directories with these exact names are excluded.
                                    if (!top.equals(pathname.getAbsoluteFile().getParentFile())) return true;
                                    String name = pathname.getName();
                                    return !name.equals("versionupgrade") && !name.equals("log") && !name.equals("db") && !name.equals("bin");
                                }
                            }, true);
                }
            }

            // Reached by every branch that did not return or throw, including the branch where
            // nothing was copied.
            return successed("备份成功!");
        } catch (Exception e) {
            e.printStackTrace();
            return failed("备份文件出现异常:" + e.getMessage());
        }

    }

    /**
     * Overwriting is not handled in the backup state, so this always returns null.
     */
    @Override
    public JSONObject overwriteFile(Map<String, Object> params) {
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator keeps
     * "/bak/p2" from counting as inside "/bak/p". An IOException from resolution propagates to
     * bakupFiles' catch.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
    }
}
