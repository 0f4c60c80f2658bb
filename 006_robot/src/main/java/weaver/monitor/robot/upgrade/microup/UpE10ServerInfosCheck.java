/*
 * Reduces the version property files of one server's install to the newest file per service. It
 * looks up the server record by id and collects its version directories: one per qualifying
 * subfolder for the front-end server, otherwise the single install version directory. In each
 * directory it keeps the newest version_*.properties file per service and deletes the rest. It
 * first appends each deleted name to a timestamped hisVersion json file, which is then copied to a
 * history directory. It returns each kept service name mapped to its version; being static
 * synchronized, calls run one at a time.
 */
package weaver.monitor.robot.upgrade.microup;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.core.util.FileUtils;
import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.outrefer.domain.UpServerInfo;
import weaver.monitor.robot.outrefer.manager.UpServerInfoManager;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;

public class UpE10ServerInfosCheck {

    private static Logger logger = LogManager.getLogger(UpE10ServerInfosCheck.class);
    private static UpgradeLogger uplogger = new UpgradeLogger();

    /**
     * 检查单个服务的版本信息文件，把旧版本文件名合并记入一个json文件，放在服务的version目录下
     * 这是专门针对E10的版本合并
     *
     * @return 服务名到最新版本号的映射
     */
    public static synchronized Map<String, String> compressAndFillVersionInfo4OneServer(Map<String, Object> params) {

        Map<String, String> resultMap = new HashMap<>();
        UpServerInfoManager usim = new UpServerInfoManager();

        try {

            String taskId = (String) params.get("taskId");
            String serverId = (String) params.get("serverId");
            // The trailing comma lets the last listed service be matched with the same
            // name-plus-comma test as the others, e.g. "a,b" becomes "a,b," so "b," is found.
            String serviceInclude = params.get("serviceInclude") + ",";

            UpServerInfo usi = usim.getServerInfosByID(serverId).get(0);
            // Only a null first record is checked here; any exception thrown by the lookup is
            // caught below and yields an empty map.
            if (usi == null) {
                return resultMap;
            }

            // Holds, per service name, the newest file seen so far across every version directory
            // of this server.
            Map<String, VersionProperties> versionMap = new HashMap<>();
            List<String> versionDirList = new ArrayList<>();

            if (usi.getServerName().equals("e10-front")) {

                File f = new File(usi.getInstallPath());
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (File file : files) {
                        String filename = file.getName();
                        // Candidate front folders have no dot in their name, are not META-INF and
                        // do not end in bak in any letter case; only those with a version
                        // subdirectory are scanned.
                        if (file.isDirectory() && !filename.contains(".") && !filename.contains("META-INF") && !filename.toLowerCase().endsWith("bak")) {
                            File versionDir = new File(UpFileUtil.formatLinuxPath(file.getAbsolutePath() + File.separator + "version" + File.separator));
                            if (versionDir.exists() && versionDir.isDirectory()) {
                                versionDirList.add(versionDir.getAbsolutePath());
                            }
                        }
                    }
                }

            } else {
                versionDirList.add(UpFileUtil.formatLinuxPath(usi.getInstallPath() + File.separator + "version"));
            }

            for (String versionDir : versionDirList) {
                // The folder above the version directory, e.g. app for .../app/version; it names
                // front services and is part of the json file name.
                String serverDirName = Paths.get(versionDir).getParent().getFileName().toString();
                if (!new File(versionDir).exists()) continue;
                File[] versionFileNames = new File(versionDir).listFiles();
                List<String> waitCompressFiles = new ArrayList<>();
                if (versionFileNames != null && versionFileNames.length > 0) {
                    for (File f :
                            versionFileNames) {
                        String fileName = f.getName();
                        if (f.isFile() && fileName.startsWith("version_") && fileName.endsWith(".properties")) {
                            String version = VersionUtil.pickUpVersionStr(fileName);
                            // 截取版本信息文件追踪的服务名
                            String singleServiceName;
                            if (usi.getServerName().equals("e10-front")) {
                                // E10前台服务以所在目录名作为服务名
                                singleServiceName = serverDirName;
                            } else {
                                // Strips the prefix, the suffix and the last underscore segment,
                                // e.g. version_svc_a_7.properties gives svc_a_7 and then svc_a; a
                                // name without an underscore stays whole.
                                singleServiceName = fileName.substring("version_".length(), fileName.indexOf(".properties")).replaceAll("\\_[^_]+$", "");
                            }

                            // For other servers, a service not in the include list is always
                            // queued for deletion. A front service is queued only if the list
                            // contains the key returned first by the map's entry iterator;
                            // otherwise it is logged and still goes through the version
                            // comparison.
                            if (!serviceInclude.contains(singleServiceName + ",")) {
                                if (!usi.getServerName().equals("e10-front")
                                        || serviceInclude.contains(UpTask.projectToFolderMap.entrySet().iterator().next().getKey())) {
                                    waitCompressFiles.add(f.getAbsolutePath());
                                    continue;
                                }
                                uplogger.info("服务" + usi.getMainInfoMsg() + "不包含指定前端，不做清理。");
                            }

                            VersionProperties vp_new = new VersionProperties(singleServiceName, version, f.getAbsolutePath());

                            if (versionMap.containsKey(singleServiceName)) {
                                VersionProperties vp_old = versionMap.get(singleServiceName);
                                // If comparing the kept version with this one gives zero or less,
                                // the kept file is queued and this one replaces it, so on equal
                                // versions the file listed later wins; otherwise this file is
                                // queued.
                                if (VersionUtil.compareVersion(vp_old.getVersion(), version) <= 0) {
                                    waitCompressFiles.add(vp_old.getFilePath());
                                    versionMap.put(singleServiceName, vp_new);
                                } else {
                                    waitCompressFiles.add(f.getAbsolutePath());
                                }
                            } else {
                                versionMap.put(singleServiceName, vp_new);
                            }
                        }
                    }
                } else {
                    // Reached when the directory listing is null or empty; nothing is written for
                    // it.
                    uplogger.info("服务" + usi.getMainInfoMsg() + "没有版本信息文件，跳过。");
                    continue;
                }

                // No json file is created for a directory with nothing to remove.
                if (waitCompressFiles.isEmpty()) continue;

                // The timestamp has one-second resolution, and writes append, so a repeat in the
                // same second for the same folder and task adds to the same file.
                String timeStr = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(Calendar.getInstance().getTime());
                File versionJsonFile = new File(versionDir + File.separator + "hisVersion_" + timeStr + "_" + serverDirName + "_" + taskId + ".json");
                for (String filePath : waitCompressFiles) {
                    File f = new File(filePath);
                    // 把文件名记入json后删除该版本文件
                    try {
                        // The name is recorded before the delete, so it is kept even if the delete
                        // does not succeed; the delete result is not checked.
                        FileUtils.write(versionJsonFile, f.getName() + "\n", "UTF-8", true);
                        if (f.exists()) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("缩版本文件：" + filePath + "失败：" + e.getMessage());
                    }
                }

                // The file exists only if at least one name was written to it.
                if (versionJsonFile.exists()) {
                    try {
                        if (usi.getServerName().equals("e10-front")) {
                            // The target path is built by plain concatenation, so
                            // versionInfoHisPath is expected to end with a separator; front files
                            // go into its build subfolder.
                            UpFileUtil.copyFile(versionJsonFile, new File(GCONSTUClient.versionInfoHisPath + "build" + File.separator + versionJsonFile.getName()));
                        } else {
                            UpFileUtil.copyFile(versionJsonFile, new File(GCONSTUClient.versionInfoHisPath + versionJsonFile.getName()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        uplogger.info("复制版本文件：" + versionJsonFile.getName() + "到服务目录失败：" + e.getMessage());
                    }
                }
            }

            // Built only after every directory is processed, so an exception anywhere above leaves
            // the returned map empty.
            for (Map.Entry<String, VersionProperties> entry : versionMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue().getVersion());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }


    /**
     * One candidate version file: the service it belongs to, its version text and its absolute
     * path, used to decide which file to delete.
     */
    public static class VersionProperties {

        private String singleServiceName;

        private String version;

        private String filePath;

        public VersionProperties(String singleServiceName, String version, String filePath) {
            this.singleServiceName = singleServiceName;
            this.version = version;
            this.filePath = filePath;
        }

        public String getSingleServiceName() {
            return singleServiceName;
        }

        public void setSingleServiceName(String singleServiceName) {
            this.singleServiceName = singleServiceName;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
