/*
 * Runs platform upgrades from the master node, plus a few related tasks. updateMasterAndRobot
 * unpacks a combined package and moves its master and agent parts into staging folders. It rejects
 * a version lower than the newest MASTER_ROBOT row, upgrades agents through MonitorAgentService,
 * records the version and finally calls updateMaster, which launches the platform update script.
 * updateDockerFile does the container variant with docker load, tag and push, logging each step
 * under one task id. Private zip helpers share the entriesToDelete set: scans add matching lib jar
 * names, and a rewrite copies a zip without those entries. Progress reaches the page over
 * WebSocket messages.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.common.WebsocetRsStatus;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.entity.CreateLogWebSocketDTO;
import weaver.monitor.rule.common.entity.MonitorLog;
import weaver.monitor.rule.common.entity.MonitorVersionLogs;
import weaver.monitor.rule.common.mapper.MonitorCheckMapper;
import weaver.monitor.rule.common.mapper.MonitorLogMapper;
import weaver.monitor.rule.common.mapper.MonitorVersionLogsMapper;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.response.UpdateMonitorResp;
import weaver.monitor.rule.common.service.MonitorCheckService;
import weaver.monitor.rule.common.ui.dto.JarListDTO;
import weaver.monitor.rule.common.ui.dto.UpdateMonitorDTO;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.MonitorUpdateUtils;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.rule.common.util.ZipBaseUtils;
import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUtilShell;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;
import weaver.monitor.websocket.SendWsProcessor;
import weaver.monitor.websocket.WebSocketSender;

public class MasterMonitorService {

    private static Logger logger = Logger.getLogger(MasterMonitorService.class);
    /**
     * Agent service created per service instance; used for master info, the agent list and batch
     * agent upgrades.
     */
    private MonitorAgentService server = new MonitorAgentService();

    /**
     * Staging folder for the master package; the trailing separator lets a file name be appended
     * directly, as in masterPackagePath + result.get("master").
     */
    private String masterPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMaster" + File.separator;

    /**
     * Upload folder for the combined package; request file names are checked against it by
     * isInsideFolder, and the package is unpacked in place here.
     */
    private String masterAndAgentPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateMasterAndAgent" + File.separator;

    /**
     * Looked up once from the Spring context when the class is initialised and shared by every
     * instance, so the bean must be available by then.
     */
    private static MonitorVersionLogsMapper monitorVersionLogsMapper = SpringContextUtil.getBean(MonitorVersionLogsMapper.class);

    /**
     * Staging folder that receives the agent part of a combined package.
     */
    private String robotPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateAgent" + File.separator;

    /**
     * Folder holding the uploaded container package and, once unpacked, its tar files,
     * tag.properties, the .ver file and the dockerfile directory.
     */
    private String dockerPackagePath = RuntimeUtil.getWebAppRootPath() + File.separator + "updateDocker" + File.separator;
    /**
     * WEB-INF/lib of the running web app, scanned by updateMaster for tiny jars.
     */
    private String libList = RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "lib" + File.separator;

    /**
     * Base names of zip entries to drop. checkAndLogFile adds to it during a scan,
     * processZipFileWithoutExtraction replaces its content, and rewriteZipRemovingEntriesByName
     * reads it. It lives on the instance, so its content carries over between calls until cleared.
     */
    private final Set<String> entriesToDelete = new HashSet<>();
    /**
     * Receives one MonitorLog row per docker step in updateDockerFile, all carrying that run's
     * task id.
     */
    private static MonitorLogMapper monitorLogMapper = SpringContextUtil.getBean(MonitorLogMapper.class);

    private MonitorCheckMapper monitorCheckMapper = SpringContextUtil.getBean(MonitorCheckMapper.class);

    public Boolean updateMaster(BatchUpdateReq batchUpdateReq) {
        MonitorInfo masterMonitor = getMasterMonitor();

        // The file name must contain e-monitor-master-update-; otherwise split1 has one element
        // and split1[1] throws ArrayIndexOutOfBoundsException before anything is recorded.
        String[] split1 = batchUpdateReq.getFileName().split("e-monitor-master-update-");
        // split takes a regex, so this dot matches any character. For
        // e-monitor-master-update-V1.2.3.4.zip the text after the prefix is V1.2.3.4.zip, and
        // split2[0] is V1.2.3.4.
        String[] split2 = split1[1].split(".zip");

        // The MASTER row is written before any script runs, so it is recorded even if the update
        // later fails.
        monitorVersionLogsMapper.insert(MonitorVersionLogs.builder().monitorType("MASTER").version(split2[0]).memo("主节点更新").build());


        // The loading notice is sent before the small jars are removed and before the script
        // starts.
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateMaster"
                , WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(masterMonitor.getIp()).message("正在更新规则包稍后请刷新页面...").build());

        List<String> cmdParam = new ArrayList<>();

        SystemSetting.setProperty("restart", "1");

        // Removes each .jar directly in WEB-INF/lib whose size is 4096 bytes or less; a 4096-byte
        // jar is deleted and a 4097-byte one is kept. Subfolders are not visited, and a failed
        // delete is only logged.
        File libDir = new File(libList);
        if (libDir.exists() && libDir.isDirectory()) {
            File[] files = libDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        if (file.length() <= 4096) {
                            long size = file.length();
                            boolean deleted = file.delete();
                            logger.info("delete small jar, path=" + file.getAbsolutePath() + ", size=" + size + ", result=" + deleted);
                        }
                    }
                }
            }
        }

        // On Windows the PowerShell script under the monitor dir runs with stderr merged into
        // stdout, and this call blocks until the script exits; any failure is printed and the
        // method still returns true.
        if (SystemUtils.IS_OS_WINDOWS) {
            // 判断系统如果是windows
            ProcessBuilder processBuilder = new ProcessBuilder("powershell.exe", "-ExecutionPolicy", "Bypass", "-File", masterMonitor.getMonitorDir() + "/app/cmd/updatemaster.ps1");
            processBuilder.redirectErrorStream(true);
            Process process = null;

            try {
                // 启动进程
                process = processBuilder.start();
                // 获取输出流
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    // 读取输出
                    String line;
                    // The output is drained before waitFor, because a child that fills its pipe
                    // buffer would stall, and this wait with it.
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                    }
                }
                // 等待进程执行完成
                int exitCode = process.waitFor();
                System.out.println("Exited with error code " + exitCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // On other systems updateMaster.sh is run from the monitor dir for Tomcat deployments
            // and from AnsibleConfig.E_MONITOR_ROOT_PATH otherwise.
            if (PlatformConfigHelper.isTomcat()) {
                cmdParam.add("app/cmd/updateMaster.sh");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", -1L, "");
            } else {
                cmdParam.add("app/cmd/updateMaster.sh");
                UtilShell.getInstance().doLinuxShell(cmdParam, new File(AnsibleConfig.E_MONITOR_ROOT_PATH), "", -1L, "");
            }
        }

        // Returns true whatever the script did; no script result reaches the caller.
        return true;
    }


    /**
     * Replaces the entriesToDelete set with the given base names and rewrites zipFile without the
     * lib entries that match them. A null or empty list returns early and leaves both the set and
     * the zip untouched. Failures from the rewrite are logged and rethrown.
     */
    private void processZipFileWithoutExtraction(File zipFile, List<String> fileNames) throws Exception {
        logger.info("开始直接处理ZIP文件内容，不解压文件(基于文件名列表)...");

        if (fileNames == null || fileNames.isEmpty()) {
            logger.info("文件名列表为空，不需要处理ZIP");
            return;
        }

        // 设置需要删除的条目（按名称）
        entriesToDelete.clear();
        entriesToDelete.addAll(fileNames);

        try {
            if (!entriesToDelete.isEmpty()) {
                logger.info("检测到 {} 个需要从ZIP中删除的条目(按名称)，开始重写ZIP...", entriesToDelete.size());
                // 不做二次确认，直接重写 ZIP，删除匹配项
                rewriteZipRemovingEntriesByName(zipFile, entriesToDelete);
                logger.info("ZIP重写完成，已移除匹配条目(按名称)");
            } else {
                logger.info("未检测到需要删除的条目(按名称)，保持ZIP不变");
            }
        } catch (Exception e) {
            logger.error("处理ZIP文件内容失败(按名称): {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 按条目名称重写ZIP，移除匹配的文件（不依赖大小）。仅当条目位于 e-monitor/app/WEB-INF/lib/ 目录下时才删除。
     */
    private void rewriteZipRemovingEntriesByName(File zipFile, Set<String> entriesToDelete) throws Exception {
        // Output goes to a sibling temp file, e.g. pkg.zip to pkg.zip.filtered.tmp, so the
        // original stays intact until every entry has been copied.
        File tempOut = new File(zipFile.getParentFile(), zipFile.getName() + ".filtered.tmp");
        // Entry names are decoded as UTF-8 first and GBK second. ZipFile rejects names it cannot
        // decode, and each failed attempt falls through to the next charset, which reopens and
        // overwrites the temp file.
        java.nio.charset.Charset[] tryCharsets = new java.nio.charset.Charset[] {
            java.nio.charset.StandardCharsets.UTF_8,
            java.nio.charset.Charset.forName("GBK")
        };

        boolean success = false;
        for (java.nio.charset.Charset cs : tryCharsets) {
            java.util.zip.ZipFile zf = null;
            java.util.zip.ZipOutputStream zos = null;
            try {
                zf = new java.util.zip.ZipFile(zipFile, cs);
                zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(tempOut));
                byte[] buffer = new byte[8192];

                java.util.Enumeration<? extends java.util.zip.ZipEntry> it = zf.entries();
                while (it.hasMoreElements()) {
                    java.util.zip.ZipEntry entry = it.nextElement();
                    String entryName = entry.getName();

                    // 目录条目直接复制
                    if (entry.isDirectory()) {
                        java.util.zip.ZipEntry dirEntry = new java.util.zip.ZipEntry(entryName);
                        dirEntry.setTime(entry.getTime());
                        zos.putNextEntry(dirEntry);
                        zos.closeEntry();
                        continue;
                    }

                    // Matching uses the base name: e-monitor/app/WEB-INF/lib/a.jar matches a.jar,
                    // but only when the path contains e-monitor/app/web-inf/lib in any letter
                    // case. An a.jar elsewhere is kept.
                    String pure = new java.io.File(entryName).getName();
                    boolean drop = isInUpdateDirectory(entryName) && entriesToDelete.contains(pure);
                    if (drop) {
                        logger.info("从ZIP中删除更新目录下的匹配文件(按名称): {}", entryName);
                        continue;
                    }

                    // A fresh entry with only name and time is written, so ZipOutputStream
                    // computes size, CRC and compression anew for the copied bytes.
                    java.util.zip.ZipEntry newEntry = new java.util.zip.ZipEntry(entryName);
                    newEntry.setTime(entry.getTime());
                    zos.putNextEntry(newEntry);
                    try (java.io.InputStream eis = zf.getInputStream(entry)) {
                        int len;
                        while ((len = eis.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                    } catch (Exception perEntryEx) {
                        logger.warn("读取ZIP条目失败，跳过: {} - {}", entryName, perEntryEx.getMessage());
                    }
                    zos.closeEntry();
                }

                success = true;
                break;
            } catch (Exception ex) {
                logger.warn("使用编码 {} 解析ZIP失败(MALFORMED)，尝试下一个编码: {}", cs.displayName(), ex.getMessage());
            } finally {
                if (zos != null) { try { zos.close(); } catch (Exception ignore) {} }
                if (zf != null) { try { zf.close(); } catch (Exception ignore) {} }
            }
        }

        // If both charsets fail, the temp file is removed and the method returns normally, leaving
        // the original zip unchanged.
        if (!success) {
            try {
                // 清理临时文件
                //noinspection ResultOfMethodCallIgnored
                tempOut.delete();
            } catch (Exception ignore) {}
            return;
        }

        // 用重写后的临时文件替换原ZIP
        if (!zipFile.delete()) {
            throw new RuntimeException("无法删除原始ZIP文件: " + zipFile.getAbsolutePath());
        }
        // Reached after the original has been deleted, so a failed rename leaves the filtered copy
        // only under its .filtered.tmp name.
        if (!tempOut.renameTo(zipFile)) {
            throw new RuntimeException("无法将过滤后的ZIP重命名为原文件名: " + tempOut.getAbsolutePath());
        }
    }

    /**
     * Walks the top-level zip as a stream with UTF-8 names. Nested update packages are read into
     * memory and scanned, while every other file goes straight to checkAndLogFile, whatever its
     * folder. ZipInputStream reports a malformed name as IllegalArgumentException; that ends the
     * walk quietly and keeps whatever entriesToDelete has collected so far.
     */
    private void processZipEntries(File zipFile, JSONObject upgrades) throws Exception {
        java.util.zip.ZipInputStream zis = null;

        try {
            zis = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zipFile), java.nio.charset.StandardCharsets.UTF_8);

            ZipEntry entry;
            try {
                while ((entry = zis.getNextEntry()) != null) {
                        String entryName = entry.getName();

                        if (entry.isDirectory()) {
                            continue;
                        }

                        if (isUpdatePackage(entryName)) {
                            logger.info("找到更新包: {}", entryName);
                            processNestedZipEntry(zis, entry, upgrades);
                        } else {
                            checkAndLogFile(entryName, entry.getSize(), upgrades);
                        }
                        zis.closeEntry();
                }
            } catch (IllegalArgumentException malformed) {
                logger.warn("顶层ZIP解析异常(MALFORMED)，停止进一步遍历: {}", malformed.getMessage());
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Case-insensitive test: bundle/E-Monitor-Master-Update-V1.zip counts as a nested package, but
     * a .tar of the same name does not.
     */
    private boolean isUpdatePackage(String entryName) {
        String lowerName = entryName.toLowerCase();
        return (lowerName.contains("e-monitor-master-update") && lowerName.endsWith(".zip"));
    }

    /**
     * The nested package is buffered whole in memory, because the outer stream can read the
     * current entry only once and a second ZipInputStream must run over its bytes.
     */
    private void processNestedZipEntry(java.util.zip.ZipInputStream zis, ZipEntry entry, JSONObject upgrades) throws Exception {
        logger.info("处理嵌套更新包: {}", entry.getName());

        byte[] zipContent = readZipEntryContent(zis, entry);
        processNestedZipContent(zipContent, upgrades);
    }

    /**
     * Reads the current entry only: ZipInputStream.read returns -1 at the entry's end, which stops
     * the loop and leaves the outer stream ready for closeEntry and the next entry.
     */
    private byte[] readZipEntryContent(java.util.zip.ZipInputStream zis, ZipEntry entry) throws Exception {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;

        while ((length = zis.read(buffer)) > 0) {
            baos.write(buffer, 0, length);
        }

        return baos.toByteArray();
    }
    /**
     * Scans a nested package with default UTF-8 names and checks only files whose path lies in the
     * lib folder. On a malformed name it restarts the scan with
     * processNestedZipContentWithZipFile. Entries checked before the failure are checked again,
     * which adds nothing new because entriesToDelete is a set.
     */
    private void processNestedZipContent(byte[] zipContent, JSONObject upgrades) throws Exception {
        java.util.zip.ZipInputStream nestedZis = null;

        try {
            nestedZis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zipContent));

            ZipEntry nestedEntry;
            try {
                while ((nestedEntry = nestedZis.getNextEntry()) != null) {
                        String entryName = nestedEntry.getName();

                        if (nestedEntry.isDirectory()) {
                            continue;
                        }

                        if (isInUpdateDirectory(entryName)) {
                            checkAndLogFile(entryName, nestedEntry.getSize(), upgrades);
                        }
                        nestedZis.closeEntry();
                }
            } catch (IllegalArgumentException malformed) {
                logger.warn("嵌套ZIP解析异常(MALFORMED)，使用ZipFile回退继续遍历: {}", malformed.getMessage());
                // 回退到 ZipFile 逐条遍历，按固定编码尝试
                processNestedZipContentWithZipFile(zipContent, upgrades);
            }
        } finally {
            // 确保流被关闭
            if (nestedZis != null) {
                nestedZis.close();
            }
        }
    }

    /**
     * Substring test in lower case, so E-Monitor/App/WEB-INF/lib/x.jar and any deeper path under
     * it both match.
     */
    private boolean isInUpdateDirectory(String entryName) {
        String lowerName = entryName.toLowerCase();
        return lowerName.contains("e-monitor/app/web-inf/lib");
    }

    /**
     * ZipFile needs a file, so the bytes are written to a temp file. Its central directory, which
     * also supplies entry sizes, is read with UTF-8 and then GBK, stopping after the first charset
     * that lists every entry. The temp file is deleted in all cases.
     */
    private void processNestedZipContentWithZipFile(byte[] zipContent, JSONObject upgrades) throws Exception {
        File temp = File.createTempFile("nested-scan", ".zip");
        try {
            java.io.FileOutputStream fos = new java.io.FileOutputStream(temp);
            fos.write(zipContent);
            fos.close();

            java.nio.charset.Charset[] tryCharsets = new java.nio.charset.Charset[] {
                java.nio.charset.StandardCharsets.UTF_8,
                java.nio.charset.Charset.forName("GBK")
            };
            for (java.nio.charset.Charset cs : tryCharsets) {
                try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(temp, cs)) {
                    java.util.Enumeration<? extends java.util.zip.ZipEntry> it = zf.entries();
                    while (it.hasMoreElements()) {
                        java.util.zip.ZipEntry e = it.nextElement();
                        if (e.isDirectory()) continue;
                        String name = e.getName();
                        if (isInUpdateDirectory(name)) {
                            checkAndLogFile(name, e.getSize(), upgrades);
                        }
                    }
                    break;
                } catch (IllegalArgumentException ex) {
                    logger.warn("ZipFile({}) 遍历失败: {}", cs.displayName(), ex.getMessage());
                }
            }
        } finally {
            try { temp.delete(); } catch (Exception ignore) {}
        }
    }

    /**
     * Marks a base name only when upgrades holds that name and the size equals the expected long.
     * For example, upgrades {a.jar: 2048} marks lib/a.jar of 2048 bytes but not one of 2049. A
     * streamed entry whose size is stored after its data reports -1 here and so does not match a
     * real size.
     */
    private void checkAndLogFile(String fileName, long fileSize, JSONObject upgrades) {
        String pureFileName = new File(fileName).getName();

        if (upgrades.containsKey(pureFileName)) {
            long expectedSize = upgrades.getLongValue(pureFileName);
            if (fileSize == expectedSize) {
                logger.info("找到匹配文件: {} (大小: {} bytes) - 在ZIP中，将标记删除", pureFileName, fileSize);
                entriesToDelete.add(pureFileName);
            } else {
                logger.info("文件大小不匹配: {} (实际: {} bytes, 期望: {} bytes) - 在ZIP中",
                            pureFileName, fileSize, expectedSize);
            }
        } else {
            logger.debug("文件不在upgrades列表中: {} - 在ZIP中", pureFileName);
        }
    }
    /**
     * 获取主节点监控信息
     */
    public MonitorInfo getMasterMonitor() {
        // Returns the master info with its version replaced by the newest MASTER_ROBOT row by
        // update_time. With no rows, the version from getMasterInfo stays, and a null master comes
        // back as null.
        MonitorInfo masterInfo = server.getMasterInfo();
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        if (masterInfo != null && !CollectionUtils.isEmpty(monitorVersionLogs)) {
            masterInfo.setVersion(monitorVersionLogs.get(0).getVersion());
        }
        return masterInfo;
    }

    /**
     * 重启主节点
     */
    public Boolean restartMasterMonitor(BatchUpdateReq batchUpdateReq) {
        // masterInfo must be non-null, since its ip is read straight away for the loading message.
        MonitorInfo masterInfo = server.getMasterInfo();
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "batchStartAgent"
                , WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(masterInfo.getIp()).message("正在重启主节点...").build());

        // Tomcat deployments run ./restart.sh from the monitor dir. Other deployments read the
        // text of restartMonitor.sh under monitorMidPath and run it locally, and an IOException
        // while reading is only printed.
        if (PlatformConfigHelper.isTomcat()) {
            ToolUtilShell.executeCmd("./restart.sh", masterInfo.getMonitorDir());
        } else {
            String monitorMidPath = PlatformConfigHelper.monitorMidPath + "/restartMonitor.sh";
            try {
                XcShellUtils.doLinuxShellLocal(XcUtils.readContent2String(monitorMidPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The second message goes out whether or not the script ran, and the method then returns
        // true.
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "batchStartAgent"
                , WebsocetRsStatus.LOADING, MonitorInfo.builder().ip(masterInfo.getIp()).message("请检查重启脚本是否正常生成").build());

        return true;
    }

    /**
     * 平台升级
     */
    public Object updateMasterAndRobot(BatchUpdateReq batchUpdateReq) {
        // getMasterMonitor also fills the version from the MASTER_ROBOT history. A null result
        // closes the updateMasterAndRobot.json event before failing, as most early failures below
        // do.
        MonitorInfo masterMonitor = getMasterMonitor();
        if (masterMonitor == null) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        // A false license result throws; an exception inside the check itself is printed and
        // treated as valid.
        checkLicense(masterMonitor.getIp());
        if (StringUtils.isEmpty(masterMonitor.getMonitorDir())) {
            throw new BaseException("500", "运维平台基础数据有误,安装路径为空请联系管理员");
        }
        logger.info("版本更新传参日志" + JSONObject.toJSONString(batchUpdateReq));
        // Makes the cmd scripts executable before any of them are generated or run; the shell
        // output goes to the upgrade log.
        String chmod = UtilShell.getInstance().doLinuxShell(Arrays.asList("chmod", "755", "-R", RuntimeUtil.getWebAppRootPath() + "/cmd" + "/"), new File(masterMonitor.getMonitorDir()), "", 60000L, "");
        LogUtil.writeLog("upgradeMonitor", "", "赋权" + chmod);

        // Status 1 regenerates the shell scripts, empties the master staging folder and re-applies
        // permissions. monitorMenuPerms and ipAddress are stored only when menu perms are present.
        if (batchUpdateReq.getUpdateStatus() != null && 1 == batchUpdateReq.getUpdateStatus()) {
            MonitorAgentService.createShell();
            LogUtil.writeLog("upgradeMonitor","", "masterPackagePath路径" +  masterPackagePath);
            String rm = UtilShell.getInstance().doLinuxShell(Arrays.asList("rm", "-rf", masterPackagePath + "*"), new File(masterMonitor.getMonitorDir()), "", 60000L, "");
            LogUtil.writeLog("upgradeMonitor", "", "删除e-monitor" + rm);
            String chmod1 = UtilShell.getInstance().doLinuxShell(Arrays.asList("chmod", "755", "-R", RuntimeUtil.getWebAppRootPath() + "/cmd"), new File(masterMonitor.getMonitorDir()), "", 60000L, "");
            LogUtil.writeLog("upgradeMonitor", "", "再赋权" + chmod1);

            if (batchUpdateReq.getMonitorMenuPerms() != null) {
                String monitorMenuPerms = batchUpdateReq.getMonitorMenuPerms();
                SystemSetting.setProperty("monitorMenuPerms", monitorMenuPerms);
                SystemSetting.setProperty("ipAddress", batchUpdateReq.getIpAddress());
            }
        }

        // Rejects file names that resolve to the staging folder itself or outside it, such as
        // ../x.zip, before the path is built.
        if (!isInsideFolder(masterAndAgentPackagePath, batchUpdateReq.getFileName())) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException(Integer.valueOf(500), "文件格式有误请重新检查后再试");
        }
        File dest = new File(masterAndAgentPackagePath + batchUpdateReq.getFileName());
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        // checkFileName must yield at least one entry; its master and robot values name the two
        // inner packages used below.
        Map<String, String> result = ZipBaseUtils.checkFileName(dest);
        if (result.size() == 0) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException(Integer.valueOf(500), "文件格式有误请重新检查后再试");
        }
        LogUtil.writeLog("upgradeMonitor", "", "resultMaster" + result.get("master"));
        LogUtil.writeLog("upgradeMonitor", "", "resultRobot" + result.get("robot"));
        LogUtil.writeLog("upgradeMonitor", "", "解压升级包" +  masterAndAgentPackagePath + batchUpdateReq.getFileName() );
        //升级包解压
        try {
            // Any unpack failure is reported to the user as lack of disk space.
            ZipUtils.unpack(dest, new File(masterAndAgentPackagePath));
        } catch (Exception e) {
            e.printStackTrace();
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "磁盘空间不足请清理后重试");
        }

        LogUtil.writeLog("upgradeMonitor", "", "updateMast路径 " + masterPackagePath );
        //主节点更新包创建
        File batchServer = new File(masterPackagePath);
        // The master staging folder is created and opened to 777 before the master package is
        // moved into it.
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }
        //主节点更新包赋权
        List<String> cmdParam = new ArrayList<>();
        cmdParam.add("chmod");
        cmdParam.add("777");
        cmdParam.add("-R");
        cmdParam.add(masterPackagePath);
        UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");
        LogUtil.writeLog("upgradeMonitor", "", "updateMaster赋权 " + masterPackagePath );

        //主节点更新包移动
        cmdParam = new ArrayList<>();
        // mv runs with the monitor dir as working directory, so app/updateMasterAndAgent and
        // app/updateMaster are resolved under that dir, not from the path fields.
        cmdParam.add("mv");
        cmdParam.add("app/updateMasterAndAgent/" + result.get("master"));
        cmdParam.add("app/updateMaster");
        if (masterMonitor.getMonitorDir() == null) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "运维平台基础数据有误请联系管理员，运维平台安装路径：" + masterMonitor.getMonitorDir());
        }
        String s = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");
        LogUtil.writeLog("upgradeMonitor", "", "转移主节点升级包" + s);

        //代理升级包创建
        batchServer = new File(robotPackagePath);
        // The agent part goes through the same create, chmod and move steps, into app/updateAgent.
        if (!batchServer.exists()) {
            batchServer.mkdirs();
        }
        //代理升级包权限
        cmdParam = new ArrayList<>();
        cmdParam.add("chmod");
        cmdParam.add("777");
        cmdParam.add("-R");
        cmdParam.add(robotPackagePath);
        UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");

        //代理升级包移动
        cmdParam = new ArrayList<>();
        cmdParam.add("mv");
        cmdParam.add("app/updateMasterAndAgent/" + result.get("robot"));
        cmdParam.add("app/updateAgent");
        String output = UtilShell.getInstance().doLinuxShell(cmdParam, new File(masterMonitor.getMonitorDir()), "", 60000L, "");
        LogUtil.writeLog("upgradeMonitor", "", "转移代理升级包" + output);

        String versionMemo = null;
        try {
            // The version memo is read from e-monitor/conf/version/V inside the moved master
            // package. An exception is printed and leaves the memo null, which then stops the
            // upgrade.
            versionMemo = ZipBaseUtils.readCoreZipFileInfo(masterPackagePath + result.get("master"), "e-monitor/conf/version/V");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.writeLog("upgradeMonitor", "", "获取的version " + versionMemo);
        if (StringUtils.isEmpty(versionMemo)) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "主节点文件包格式有误，请修改后再试，运维平台安装路径：" + masterMonitor.getMonitorDir());
        }
        // The newest MASTER_ROBOT row is taken as the installed version; without any row nothing
        // can be compared and the upgrade stops.
        QueryWrapper<MonitorVersionLogs> querySystemRelation = new QueryWrapper<>();
        querySystemRelation.eq("monitor_type", "MASTER_ROBOT");
        querySystemRelation.orderByDesc("update_time");
        List<MonitorVersionLogs> monitorVersionLogs = monitorVersionLogsMapper.selectList(querySystemRelation);
        if (CollectionUtils.isEmpty(monitorVersionLogs)) {
            MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
            throw new BaseException("500", "基础数据有误，没有找到历史升级版本信息");
        }
        MonitorVersionLogs monitorVersionLog = monitorVersionLogs.get(0);
        String beforeVersion = monitorVersionLog.getVersion();
        String[] beforeVersionvs = beforeVersion.split("V");
        String[] beforeVersionsplit = beforeVersionvs[1].split("-RC");
        String[] beforeVersionsplit1 = beforeVersionsplit[0].split("\\.");

        // The new version is read from ZipBaseUtils.fileName, which must hold a name in the same
        // format by this point.
        String[] vs = ZipBaseUtils.fileName.split("V");
        String[] split = vs[1].split("-RC");
        String[] split1 = split[0].split("\\.");

        if (Integer.parseInt(beforeVersionsplit1[0]) >= Integer.parseInt(split1[0])) {
            if (Integer.parseInt(beforeVersionsplit1[0]) != Integer.parseInt(split1[0])) {
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                throw new BaseException("500", "该升级包版本较低，请更换后重试");
            } else {
                if (Integer.parseInt(beforeVersionsplit1[1]) >= Integer.parseInt(split1[1])) {
                    if (Integer.parseInt(beforeVersionsplit1[1]) != Integer.parseInt(split1[1])) {
                        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                        throw new BaseException("500", "该升级包版本较低，请更换后重试");
                    } else {
                        if (Integer.parseInt(beforeVersionsplit1[2]) >= Integer.parseInt(split1[2])) {
                            if (Integer.parseInt(beforeVersionsplit1[2]) != Integer.parseInt(split1[2])) {
                                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                                throw new BaseException("500", "该升级包版本较低，请更换后重试");
                            } else {
                                if (Integer.parseInt(beforeVersionsplit1[3]) > Integer.parseInt(split1[3])) {
                                    MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                                    throw new BaseException("500", "该升级包版本较低，请更换后重试");
                                }
                            }
                        }
                    }
                }
            }
        }
        if (Integer.parseInt(beforeVersionsplit1[0]) == Integer.parseInt(split1[0])) {
            if (Integer.parseInt(beforeVersionsplit1[1]) == Integer.parseInt(split1[1])) {
                if (Integer.parseInt(beforeVersionsplit1[2]) == Integer.parseInt(split1[2])) {
                    if (Integer.parseInt(beforeVersionsplit1[3]) > Integer.parseInt(split1[3])) {
                        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                        throw new BaseException("500", "该升级包版本较低，请更换后重试");
                    }
                }
            }
        }
        // Agents come from the first page of at most 500 entries. With none, the agent upgrade is
        // skipped and only the master is updated.
        PageInfo<MonitorInfo> pageMS = server.getPageMSForNewContainerDeploy(null, 1, 500);
        if (!CollectionUtils.isEmpty(pageMS.getContent())) {
            //批量代理升级
            batchUpdateReq.setIpList(pageMS.getContent().stream().map(MonitorInfo::getIp).collect(Collectors.toList()));
            batchUpdateReq.setFileName(result.get("robot"));
            batchUpdateReq.setPercentMax(1F);
            // A non-empty result lists the agents that failed. The event is closed and that list
            // is returned, so no version row is written and the master is not updated.
            List<MonitorInfo> monitorInfos = server.batchUpdateAgent(batchUpdateReq);
            if (!CollectionUtils.isEmpty(monitorInfos)) {
                logger.info("定时版本升级，代理升级失败" + JSONObject.toJSONString(monitorInfos));
                MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
                return monitorInfos;
            }
        }
        // A new version adds a MASTER_ROBOT row. Re-installing the same version only bumps
        // update_time of the matching row, which keeps it first in the newest-first queries.
        if (!beforeVersion.equals(ZipBaseUtils.fileName)) {
            monitorVersionLogsMapper.insert(MonitorVersionLogs.builder().monitorType("MASTER_ROBOT").version(ZipBaseUtils.fileName).memo(versionMemo).build());
        } else {
            QueryWrapper<MonitorVersionLogs> query = new QueryWrapper<>();
            query.eq("version", ZipBaseUtils.fileName);
            query.eq("monitor_type", "MASTER_ROBOT");
            monitorVersionLogsMapper.update(MonitorVersionLogs.builder().updateTime(new Date()).build(), query);
        }

        try {
            // Waits five seconds before the final progress message and the master update; an
            // interrupt is printed and the flow continues.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // updateMaster parses the version from this name, so the master package name must contain
        // e-monitor-master-update- and end in .zip.
        batchUpdateReq.setFileName(result.get("master"));
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateAgent"
                , WebsocetRsStatus.LOADING, MonitorInfo.builder().percent(new BigDecimal("1.00")).message("升级成功,请刷新页面重新登录即可...").build());

        // The event is released before updateMaster starts the update script rather than after it.
        MonitorCheckService.closeMutEvent("updateMasterAndRobot.json");
        updateMaster(batchUpdateReq);
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateAgent"
                , WebsocetRsStatus.LOADING, MonitorInfo.builder().percent(new BigDecimal("0.00")).message("请检查重启脚本是否正常生成").build());

        // Returns false once the master update has been started; the failed-agent list is returned
        // only when some agents failed.
        return false;
    }

    /**
     * Any exception from MidLicenseService leaves license true, so only an explicit false from
     * checkLicenseInfo stops the caller with a BaseException.
     */
    public static void checkLicense(String ip) {
        boolean license = true;
        try {
            MidLicenseService midLicenseService = new MidLicenseService();
            license = midLicenseService.checkLicenseInfo(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!license) {
            throw new BaseException("500", "运维平台中间件License已过期，请确认主节点及代理授权时间，更新后再试。", "技术支持部-张三");
        }
    }
    /**
     * A BaseException from the download becomes a status-0 response carrying its message; any
     * other exception is swallowed and leaves fileName null. A progress 1.0 message is then sent.
     * After that, versionStatus false gives status 0 with the DTO's message, an empty file name
     * gives status 0 with a network error, and otherwise status 1 carries the file name.
     */
    public UpdateMonitorResp downloadCloudPackage(UpdateMonitorDTO updateMonitorDTO) {
        String fileName = null;
        try {
            fileName = MonitorUpdateUtils.updateMonitor(updateMonitorDTO);
        }catch (Exception e) {
               if(e instanceof BaseException) {
                   return UpdateMonitorResp.builder().fileName(null).message(e.getMessage()).status(0).build();
               }
        }
        CreateLogWebSocketDTO build = CreateLogWebSocketDTO.builder().progress(1.0).finish(0).build();
        new WebSocketSender().send(build, updateMonitorDTO.getTargetPage());
        if(!updateMonitorDTO.getVersionStatus()){
            return UpdateMonitorResp.builder().fileName(fileName).message(updateMonitorDTO.getMessage()).status(0).build();
        }
        if(StringUtils.isEmpty(fileName)) {
            return UpdateMonitorResp.builder().fileName(fileName).message("网络不通,请检查网络后重试").status(0).build();
        }
        return UpdateMonitorResp.builder().fileName(fileName).status(1).build();
    }


    public String updateDockerFile(BatchUpdateReq batchUpdateReq) {

        // One task id ties together every MonitorLog row written by this run.
        String taskId = UUID.randomUUID().toString();
        // 获取安装路径
        MonitorInfo masterMonitor = getMasterMonitor();
        if (masterMonitor == null) {
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        if (masterMonitor.getMonitorDir() == null) {
            throw new BaseException("500", "运维平台基础数据有误请联系管理员");
        }
        //获取升级包的版本
        String fileName = batchUpdateReq.getFileName();
        // The target registry address must be configured; it prefixes the retagged and pushed
        // image.
        String imageUrl = ContainerUtil.getImageUrl();
        if (StringUtils.isEmpty(imageUrl)) {
            throw new BaseException("500", "获取镜像地址失败，请配置镜像地址后再试");
        }
        String version ="";
        // Takes the first V followed by four dotted numbers, so e-monitor-docker-V1.2.3.4.zip
        // gives 1.2.3.4. Without a match, version stays empty and the later names become V-RC.ver
        // and an image tag ending in a bare colon.
        Pattern pattern = Pattern.compile("V(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            version = matcher.group(1);
        }

        //升级包解压
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在解压升级包...").percent(new BigDecimal("0.2").setScale(2,BigDecimal.ROUND_DOWN)).build());
        // Same path check as the combined upgrade, done before the zip is unpacked into
        // dockerPackagePath itself.
        if (!isInsideFolder(dockerPackagePath, batchUpdateReq.getFileName())) {
            throw new BaseException("500", "文件格式有误请重新检查后再试");
        }
        File dest = new File(dockerPackagePath + batchUpdateReq.getFileName());
        ZipUtils.unpack(dest, new File(dockerPackagePath));

        // The release notes file V<version>-RC.ver is read line by line with a newline after each
        // line. A missing file prints the error and leaves the memo empty.
        String versionMemo = "";
        try {
            // 打开.ver文件
            File file = new File(dockerPackagePath + "V" + version + "-RC.ver");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // 读取文件内容
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                versionMemo = content.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // tag.properties lines are joined with no separator and split on =, and only the part
        // between the first and second = is kept, so image=host/ns gives host/ns. Fewer than two
        // parts, including a missing file, stops the upgrade.
        String imageUrlFrom = "";
        try {
            // 打开.tag.properties文件
            File file = new File(dockerPackagePath + "tag.properties");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // 读取文件内容
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                imageUrlFrom = content.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] split = imageUrlFrom.split("=");
        if (split.length < 2) {
            throw new BaseException("500", "读取升级包tag.properties文件失败，请检查后再试");
        }
        imageUrlFrom = split[1];

        //加载主节点
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在load主节点...").percent( new BigDecimal("0.3").setScale(2,BigDecimal.ROUND_DOWN)).build());

        // Both tar archives are loaded from the package folder. Empty output passes unchecked,
        // while any other output is logged and must contain Loaded image.
        String result = UtilShell.getInstance().doLinuxShell(Arrays.asList("docker", "load", "-i", "e-monitor.tar"), new File(dockerPackagePath), "", 60000L, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("加载主节点镜像").build());
            if (!result.contains("Loaded image")) {
                throw new BaseException("500", "加载镜像失败：" + result);
            }
        }

        //加载代理节点
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在load代理节点...").percent(new BigDecimal("0.4").setScale(2,BigDecimal.ROUND_DOWN)).build());

        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("docker", "load", "-i", "e-monitor-robot.tar"), new File(dockerPackagePath), "", 60000L, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("加载代理节点镜像").build());
            if (!result.contains("Loaded image")) {
                throw new BaseException("500", "加载镜像失败：" + result);
            }
        }

        //修改镜像名
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在修改镜像名...").percent(new BigDecimal("0.5").setScale(2,BigDecimal.ROUND_DOWN)).build());

        // Retags the master image from the package's registry to the configured one under the same
        // version. Any output counts as failure, since a successful docker tag prints nothing.
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("docker", "tag", imageUrlFrom + "/e-monitor" + ":" + version, imageUrl + "/e-monitor" + ":" + version), new File(dockerPackagePath), "", 60000L, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("镜像改名").build());
            throw new BaseException("500", "镜像改名失败：" + result);
        }

        //推送主节点镜像
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在推送主节点镜像...").percent(new BigDecimal("0.6").setScale(2,BigDecimal.ROUND_DOWN)).build());

        // Push output is logged but never stops the flow; only the master image is retagged and
        // pushed, while the robot image is only loaded.
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("docker", "push", imageUrl + "/e-monitor" + ":" + version), new File(masterMonitor.getMonitorDir()), "", 60000L, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("推送主节点").build());
        }

        //更新e10镜像
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("正在更新e10镜像...").percent(new BigDecimal("0.8").setScale(2,BigDecimal.ROUND_DOWN)).build());

        // Copies the package's dockerfile folder into versionupgrade under the monitor dir, and
        // the source folder is then removed; cp output is only logged.
        result = UtilShell.getInstance().doLinuxShell(Arrays.asList("cp", "-rf", dockerPackagePath + "/dockerfile", masterMonitor.getMonitorDir() + "/versionupgrade/"), new File(dockerPackagePath), "", 60000L, "");
        if (!StringUtils.isEmpty(result)) {
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(result).memo("移动镜像包").build());
        }

        // 删除文件夹及其内容
        File folder = new File(dockerPackagePath + "/dockerfile");
        if (folder.exists() && folder.isDirectory()) {
            boolean deleted = deleteFolder(folder);
            if (deleted) {
                System.out.println("文件夹删除成功");
            } else {
                System.out.println("文件夹删除失败");
            }
        }

        // makingImages failures are logged to the IMAGE biz log and as a MonitorLog row, then
        // rethrown as BaseException, so no MONITOR_DOCKER version row is written.
        try {
           ContainerUtil.makingImages();
        } catch (Exception e) {
            LoggerUtil.writeBizLog(LogType.IMAGE,"E10镜像更新失败："+e);
            e.printStackTrace();
            monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message(e.getMessage()).memo("e10镜像更新失败："+e.getMessage()).build());
            throw new BaseException("500", e.getMessage());
        }
        // Reached only after makingImages returns; the success row and the final 1.00 progress
        // message follow.
        monitorLogMapper.insert(MonitorLog.builder().taskId(taskId).type("dockerFileUpdate").message("e10镜像更新成功").memo("e10镜像更新成功").build());
        SendWsProcessor.getInstance().sendWebsocket(batchUpdateReq.getTargetPage(), "updateDocker", WebsocetRsStatus.LOADING,
                MonitorInfo.builder().message("容器升级成功...").percent(new BigDecimal("1.00").setScale(2,BigDecimal.ROUND_DOWN)).build());

        // Records the container version as V<version>-RC with the .ver text as memo.
        monitorVersionLogsMapper.insert(MonitorVersionLogs.builder().monitorType("MONITOR_DOCKER").version("V"+version+"-RC").memo(versionMemo).build());

        return "基础镜像更新成功！";
    }

    /**
     * Resolves both paths canonically, following .. and symlinks, and accepts only a strict
     * descendant. With base /data/updateDocker/, a.zip and sub/a.zip pass, while ../a.zip and an
     * empty name fail. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String basePath, String fileName) {
        try {
            File base = new File(basePath).getCanonicalFile();
            File target = new File(basePath + fileName).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth-first and ignores child failures; a child left behind keeps the folder
     * non-empty, so the final delete, the only result returned, is then false.
     */
    private static boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { // listFiles returns null on I/O error
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    file.delete();
                }
            }
        }
        return folder.delete();
    }


    /**
     * 获取jar中间件结果
     */

    public JSONArray getJarList() {
        // Collects jars from arthas, WEB-INF/lib and asmAgent in that order, and converts the DTO
        // list to a JSONArray through a JSON string round trip. Missing folders contribute
        // nothing.
        List<JarListDTO> monitorRoles = new ArrayList<>();
        //arthas
        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "arthas");
        //lib

        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "lib");

        //代理方式中间件Jar获取
        retunResult(monitorRoles, RuntimeUtil.getWebAppRootPath() + File.separator + "asmAgent");
        return JSON.parseArray(JSONObject.toJSONString(monitorRoles));
    }

    /**
     * Lists only the top level of the folder; a missing folder or an I/O error makes listFiles
     * return null, and nothing is added.
     */
    private void retunResult(List<JarListDTO> monitorRoles, String fileName) {

        File file = new File(fileName);
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File file1 : files) {
            if (file1.isFile() && file1.getName().endsWith(".jar")) {
                String name = file1.getName();
                //获取文件大小
                long totalSpace = file1.length();
                //转成浮点
                BigDecimal totalSpaceBig = new BigDecimal(totalSpace);

                //获取文件路径
                String path = file1.getPath();
                // The path shown is everything after the first e-monitor, so
                // /opt/e-monitor/app/WEB-INF/lib/x.jar becomes /app/WEB-INF/lib/x.jar; without
                // that text it is empty.
                String keyword = "e-monitor";

                // 查找关键字的索引位置
                int startIndex = path.indexOf(keyword);

                // 截取关键字之后的部分
                String resultPath = "";
                if (startIndex != -1) {
                    resultPath = path.substring(startIndex + keyword.length());
                }

                // Size is bytes divided by 1000 to two places, rounded half up: 123456 bytes gives
                // 123.46 and 5 bytes gives 0.01.
                monitorRoles.add(JarListDTO.builder()
                        .jarName(name).path(resultPath).size(totalSpaceBig.divide(new BigDecimal(1000),2, RoundingMode.HALF_UP).toString()).build());
            };
        }
    }
}
