/*
 * Rewrites a deployed front-end build tree in place. It backs up module directories, can mirror
 * them into a second-path directory, then scans files of the configured types and rewrites asset
 * URLs, injected config scripts, titles, inline HTML fragments and WeChat script tags. The public
 * entry points triggerTask, triggerTaskByModule and rollback/clean read the same JSON keys, among
 * them baseProjectPath, installPath, fileTypes, publicUrlstatic, resourceSecondPath and
 * moduleData. They coordinate through the static WRITELOCK map, so a global run excludes every
 * module run and a module run excludes a global one. Progress is kept as a single code in
 * triggerState.properties next to baseProjectPath, which triggerState(JSONObject) reads back.
 * Rollback restores the backup directory kept beside the project and then renames that backup
 * aside.
 */
package weaver.monitor.robot.upgrade.frontend.biz;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.upgrade.frontend.FrontUpgradeUtil;
import weaver.monitor.robot.upgrade.frontend.constant.Constant;
import weaver.monitor.robot.upgrade.frontend.constant.OperateType;
import weaver.monitor.robot.upgrade.frontend.util.FileSplitActionNew;
import weaver.monitor.robot.upgrade.frontend.util.FileUtil;
import weaver.monitor.robot.upgrade.frontend.util.MultiPathLogUtil;

public class MultiPathService {

    private static final MultiPathLogUtil logger = MultiPathLogUtil.getInstance();

    /**
     * Fallback directory used when baseProjectPath has no grandparent (for backups) or no parent
     * (for the state file).
     */
    public static final String SYS_TEM_DIR = System.getProperty("java.io.tmpdir") + "/";

    /**
     * Backup root, created under the grandparent of baseProjectPath; rollback renames it with a
     * timestamp suffix.
     */
    public static final String BACKUP_DIR = "weapp_multipath_backup";
    /**
     * Mirror root for second-path copies, placed under resourceSecondPath or, if that is empty,
     * under the parent of baseProjectPath.
     */
    public static final String SECOND_DIR = "weapp_multipath_second";
    /**
     * Registry of held locks keyed by module key or "global"; only whether a key is present
     * matters, since every value put is true. It is static, so all instances share it, while the
     * synchronized accessors below lock on the instance.
     */
    private static volatile Map<String, Boolean> WRITELOCK = new ConcurrentHashMap<>();

    /**
     * 对全量目录操作
     *
     * @param configJson
     * @return
     */
    public Map<String, Object> triggerTask(JSONObject configJson) {
        // The result starts as a failure, so each early return reports status false.
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);

        if (Objects.isNull(configJson)) {
            logger.info("configJson 参数异常");
            result.put("msg", "configJson 参数异常");
            return result;
        }

        // 若模块key为空 则对全局加锁
        synchronized (MultiPathService.class) {
            // Check and add run in one block, so two callers cannot both see the lock free;
            // isLock(null) is true while any module or global lock is held.
            if (isLock(null)) {
                logger.info("isLock true");
                result.put("msg", "isLock true");
                return result;
            }
            addLock(null);
        }
        // Resets the state file to 0 before work starts; it becomes 1 on success or 2 on failure
        // below.
        initTriggerState(configJson.getString("baseProjectPath"));
        try {
            // The backup runs before any rewriting, so rollback can restore the tree as it was
            // before the trigger; an IOException here goes to the catch and marks state 2.
            GlobalBackUp(configJson);
            // Enables all four operations in one mask; startReplaceE10 tests each bit separately.
            int operate = OperateType.groupOperate(OperateType.DOMAIN, OperateType.SECONDURL, OperateType.TITLE, OperateType.WX);
            // The "global" key maps to an empty module directory, so the whole baseProjectPath is
            // processed; a negative return means bad input or a failed replacement.
            Integer taskStatus = triggerTask(configJson, "global", operate);

            if (taskStatus < 0) {
                triggerState(configJson.getString("baseProjectPath"), "2");
                return result;
            }

            result.put("status", true);
            result.put("msg", "success");
            triggerState(configJson.getString("baseProjectPath"), "1");
        } catch (Exception e) {
            logger.error("triggerTask error", e);
            result.put("msg", "triggerTask error");
            triggerState(configJson.getString("baseProjectPath"), "2");
        } finally {
            // Released in finally, so a failed run does not block later triggers, rollback or
            // state init.
            unLock(null);
        }
        return result;
    }

    /**
     * 按照模块 操作（依赖 triggerTask）
     *
     * @return
     */
    public synchronized Map<String, Object> triggerTaskByModule(JSONObject configJson) {
        logger.info("<<<<<<< triggerTaskByModule configJson" + JSONObject.toJSONString(configJson));
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);

        if (Objects.isNull(configJson)) {
            result.put("msg", "configJson 参数异常");
            return result;
        }

        // getString returns null for an absent key; an empty key passes this check and is then
        // handled as the global key by addLock, unLock and getModuleDirByKey.
        String moduleKey = configJson.getString("moduleKey");
        // 若模块key为空 则不走本方法
        if (Objects.isNull(moduleKey)) {
            result.put("msg", "moduleKey 参数异常");
            return result;
        }

        // This block is nested inside the synchronized method, so it re-enters the same monitor; a
        // module run is refused if that module's key or the global key is locked.
        synchronized (this) {
            // 对指定key模块加锁
            if (isLock(moduleKey)) {
                result.put("msg", "isLock tue");
                return result;
            }
            addLock(moduleKey);
        }

        initTriggerState(configJson.getString("baseProjectPath"));
        try {
            // For example weapp-e9oa becomes e9oa, the directory under baseProjectPath that is
            // backed up and scanned.
            String moduleDirName = getModuleDirByKey(moduleKey);
            // Unlike the global backup, this replaces any existing backup of the module with its
            // current contents.
            ModuleBackUp(configJson, moduleDirName);

            int operate = OperateType.groupOperate(OperateType.DOMAIN, OperateType.SECONDURL, OperateType.TITLE, OperateType.WX);
            Integer taskRes = triggerTask(configJson, moduleKey, operate);

            if (taskRes < 0) {
                triggerState(configJson.getString("baseProjectPath"), "2");
                return result;
            }

            result.put("status", true);
            result.put("msg", "success");
            triggerState(configJson.getString("baseProjectPath"), "1");
        } catch (Exception e) {
            logger.error("triggerTaskByModule error", e);
            result.put("msg", "triggerTaskByModule error");
            triggerState(configJson.getString("baseProjectPath"), "2");
        } finally {
            // Only this module's key is released; other module locks stay in place.
            unLock(moduleKey);
        }
        return result;
    }

    /**
     * 回滚版本
     *
     * @param configJson
     * @return
     */
    public synchronized Map<String, Object> rollback(JSONObject configJson) {
        logger.info("<<<<<<< rollback configJson" + configJson.toJSONString());
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);
        // Refuses while any lock is held; clean repeats the check and takes the global lock
        // itself.
        if (isLock(null)) {
            result.put("msg", "正在执行任务，请稍候再试...");
            return result;
        }
        // The state goes to 0 here, to 4 inside clean, then to 3 on success or 2 on failure.
        initTriggerState(configJson.getString("baseProjectPath"));
        try {
            // 清楚目录
            clean(configJson);

            result.put("status", true);
            // 回滚完成
            triggerState(configJson.getString("baseProjectPath"), "3");
        } catch (Exception e) {
            // 执行失败，重置triggerState状态
            triggerState(configJson.getString("baseProjectPath"), "2");
            logger.error("rollback error", e);
            e.printStackTrace();
            result.put("msg", "rollback exception");
        }
        return result;
    }

    /**
     * 替换进度查询
     *
     * @param configJson
     * @return
     */
    public Map<String, Object> triggerState(JSONObject configJson) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);
        try {
            // 属性文件获取状态
            String content = getTriggerState(configJson.getString("baseProjectPath"));
            result.put("state", content);
            result.put("status", true);
        } catch (Exception e) {
            logger.error("triggerState error", e);
            e.printStackTrace();
            result.put("msg", "triggerState exception");
        }
        return result;
    }

    /**
     * 初始化替换进度
     *
     * @param configJson
     * @return
     */
    public Map<String, Object> triggerStateInit(JSONObject configJson) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", false);
        try {
            // 触发替换中不允许初始化状态使进度回退
            if (isLock(null)) {
                // Returns status false with no msg and leaves the current state untouched.
                return result;
            }
            // Marks the state as rolled back (3), which is also what getTriggerState reports when
            // no state file exists.
            triggerState(configJson.getString("baseProjectPath"), "3");
            result.put("status", true);
        } catch (Exception e) {
            logger.error("triggerState error", e);
            e.printStackTrace();
            result.put("msg", "triggerState exception");
        }
        return result;
    }

    /**
     * Takes the global lock, marks state 4 and restores from backup; an IOException is rethrown
     * unchecked with its message, and the lock is released in every case.
     */
    public void clean(JSONObject configJson) throws Exception {
        // Throws rather than returning, so rollback's catch sets state 2.
        if (isLock(null)) {
            throw new Exception("正在执行任务，请稍候再试...");
        }

        // Taken before the try, so finally only releases a lock this call acquired; triggerState
        // below swallows its own errors, so nothing between here and the try can escape.
        addLock(null);
        // try 外加锁
        triggerState(configJson.getString("baseProjectPath"), "4");
        try {
            GlobalClean(configJson);
        } catch (IOException e) {
            logger.error("clean exception", e);
            e.printStackTrace();
            // A missing backup also lands here, because FileNotFoundException is an IOException.
            throw new RuntimeException("io操作失败：" + e.getMessage());
        } finally {
            unLock(null);
        }
    }

    /**
     * 备份根目录文件
     *
     * @param configJson
     * @return
     * @throws IOException
     */
    private boolean GlobalBackUp(JSONObject configJson) throws IOException {
        String basePath = configJson.getString("baseProjectPath");
        String installPath = configJson.getString("installPath");
        // Set when at least one entry is newly backed up during this call.
        boolean flag = false;
        File projectBasePath = new File(basePath);
        // Backups live under the grandparent of baseProjectPath, e.g. /data/web/build gives
        // /data/weapp_multipath_backup; a null grandparent falls back to the temp directory.
        File parentFile = projectBasePath.getParentFile().getParentFile();

        if (parentFile == null) {
            parentFile = new File(SYS_TEM_DIR);
        }
        File backUpDir = new File(parentFile, BACKUP_DIR);

        if (!backUpDir.exists()) {
            FileUtils.forceMkdir(backUpDir);
        }
        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
        logger.info("全量拷贝文件：" + basePath + " 到 " + backUpDirAbsolutePath);

        // build包
        for (String dirName : projectBasePath.list()){
            // Restores index.html from installPath/weapp_frontele_back/<dir>/ into the live
            // directory first, so the backup taken below includes it.
            copyEleBack(installPath, new File(basePath + File.separator + dirName));

            // Entries already in the backup are skipped, so repeated global triggers keep the
            // earliest backup instead of overwriting it with files that were already rewritten.
            File targetDir = new File(backUpDir, dirName);
            if (!targetDir.exists()) {
                // 目录存在则不备份
                flag = true;
                // The .frontUpgrade entry is backed up from Constant.packetVersionFiles under
                // basePath into backup/.frontUpgrade, not from its own path.
                if (".frontUpgrade".equals(dirName)) {
                    String sourceFrontUpgradeDirPath = basePath + File.separator + Constant.packetVersionFiles;
                    String targetFrontUpgradeDirPath = backUpDir + File.separator + ".frontUpgrade";
                    File sourceFrontUpgradeDir = new File(sourceFrontUpgradeDirPath);
                    if (sourceFrontUpgradeDir.exists()) {
                        logger.info("---拷贝模块文件：" + sourceFrontUpgradeDirPath + " 到 " + targetFrontUpgradeDirPath);
                        FileUtil.copy(sourceFrontUpgradeDirPath, targetFrontUpgradeDirPath);
                    }
                } else {
                    String moduleDir = basePath + File.separator + dirName;
                    logger.info("---拷贝模块文件：" + moduleDir + " 到 " + backUpDirAbsolutePath);
                    FileUtil.copy(moduleDir, backUpDirAbsolutePath);
                }
            }

        }

        // After all copies, the frontele backup folder is renamed with a millisecond suffix, so
        // copyEleBack will not find it under the old name on the next trigger.
        File eleBack = new File(installPath, "weapp_frontele_back");
        if (eleBack.exists()) {
            eleBack.renameTo(new File(installPath, "weapp_frontele_back" + System.currentTimeMillis()));
        }
        // triggerTask(JSONObject) does not read this value.
        return flag;
    }

    /**
     * Copies a single index.html from the frontele backup folder into targetDir when it exists;
     * any failure is printed and swallowed, so it never stops the backup loop.
     */
    public void copyEleBack(String installPath, File targetDir) {
        try {
            File file = new File(installPath + File.separator
                    + "weapp_frontele_back" + File.separator + targetDir.getName()
                    + File.separator + "index.html");
            if (file.exists()) {
                FileUtils.copyFileToDirectory(file, targetDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 清空替换目录，填充全量替换文件
     *
     * @param configJson
     * @throws IOException
     */
    private void GlobalClean(JSONObject configJson) throws IOException {
        String basePath = configJson.getString("baseProjectPath");
        File projectBasePath = new File(basePath);

        // Uses the same grandparent rule as GlobalBackUp, so rollback finds the directory that the
        // trigger filled.
        File parentFile = projectBasePath.getParentFile().getParentFile();
        if (parentFile == null) {
            parentFile = new File(SYS_TEM_DIR);
        }
        File backUpDir = new File(parentFile, BACKUP_DIR);

        // A missing backup aborts before anything is deleted.
        if (!backUpDir.exists()) {
            throw new FileNotFoundException("未找到备份文件");
        }
        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
        logger.info("回滚: 全量拷贝文件：" + backUpDirAbsolutePath + " 到 " + projectBasePath);
        // The live tree is emptied only after the backup is known to exist; everything under
        // baseProjectPath is then replaced by the backup entries.
        FileUtils.cleanDirectory(projectBasePath);

        for (String dirName : backUpDir.list()) {
            String moduleDir = backUpDirAbsolutePath + File.separator + dirName;
            logger.info("---回滚: 拷贝模块文件：" + moduleDir + " 到 " + basePath);
            FileUtil.copy(moduleDir, basePath);
        }
        // Second-path copies are cleared too, because they were made from the rewritten files.
        globalCleanSecodeUrlFile(configJson);
        // 按照时间重命名备份目录
        logger.info("按照时间重命名备份目录：" + backUpDir.getPath());
        // Renaming with a yyyyMMddHHmmss suffix retires this backup, so the next GlobalBackUp
        // starts from an empty backup root and captures fresh files; the result of renameTo is not
        // checked.
        backUpDir.renameTo(new File(parentFile, BACKUP_DIR + getFormatDateTime(new Date(), "yyyyMMddHHmmss")));

        logger.info("调用FrontUpgradeUtil.refreshVersion刷新html版本和moduleversion， 参数：" + basePath);
        // A null module key refreshes versions for the whole restored tree.
        FrontUpgradeUtil.refreshVersion(basePath, null);
    }

    /**
     * Creates a new SimpleDateFormat on each call, because that class is not thread-safe and must
     * not be shared.
     */
    public static String getFormatDateTime(Date date, String formatPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
        return sdf.format(date);
    }


    /**
     * 备份模块目录
     *
     * @param configJson
     * @throws IOException
     */

    private void ModuleBackUp(JSONObject configJson, String moduleDirName) throws IOException {
        String basePath = configJson.getString("baseProjectPath");
        File projectBasePath = new File(basePath);
        // Resolves the backup root the same way as GlobalBackUp and GlobalClean.
        File parentFile = projectBasePath.getParentFile().getParentFile();
        if (parentFile == null) {
            parentFile = new File(SYS_TEM_DIR);
        }
        File backUpDir = new File(parentFile, BACKUP_DIR);
        if (!backUpDir.exists()) {
            FileUtils.forceMkdir(backUpDir);
        }
        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
        String sourceDirPath = basePath + File.separator + moduleDirName;

        File targetDir = new File(backUpDir, moduleDirName);
        // An existing module backup is deleted first so the copy reflects the current module,
        // unlike GlobalBackUp, which keeps existing entries.
        if (targetDir.exists()) {
            FileUtils.deleteDirectory(targetDir);
            logger.info("已存在备份文件【" + targetDir.getAbsolutePath() + "】，删除");
        }
        FileUtils.forceMkdir(new File(backUpDirAbsolutePath));
        logger.info("全量拷贝文件：" + sourceDirPath + " 到 " + backUpDirAbsolutePath);
        FileUtil.copy(sourceDirPath, backUpDirAbsolutePath);

        // The module's version files are backed up to backup/<packetVersionFiles>/<module>,
        // replacing any earlier copy; this is skipped when the module has none.
        String sourceFrontUpgradeDirPath = basePath + File.separator + Constant.packetVersionFiles + File.separator + moduleDirName;
        String targetFrontUpgradeDirPath = backUpDir + File.separator + Constant.packetVersionFiles;
        File sourceFrontUpgradeDir = new File(sourceFrontUpgradeDirPath);
        if (sourceFrontUpgradeDir.exists()) {
            File targetFrontUpgradeDir = new File(targetFrontUpgradeDirPath, moduleDirName);
            if (targetFrontUpgradeDir.exists()) {
                FileUtils.deleteDirectory(targetFrontUpgradeDir);
                logger.info("已存在备份文件【" + targetFrontUpgradeDir.getAbsolutePath() + "】，删除");
            }
            logger.info("全量拷贝文件：" + sourceFrontUpgradeDirPath + " 到 " + targetFrontUpgradeDirPath);
            FileUtil.copy(sourceFrontUpgradeDirPath, targetFrontUpgradeDirPath);
        }
    }

    /**
     * 触发替换入口
     *
     * @param configJson
     * @return
     */
    public Integer triggerTask(JSONObject configJson, String moduleKey, int operateType) {
        // 要替换的文件类型
        Set<String> fileTypeSet = new HashSet<>(StrUtil.split(configJson.getString("fileTypes"), ','));
        // An empty fileTypes set returns -1 before anything is copied or rewritten.
        if (CollectionUtil.isEmpty(fileTypeSet)) {
            return -1;
        }

        // +/ 保证 路径转换现有base路径
        String moduleDirByKey = getModuleDirByKey(moduleKey);
        // Global runs give baseProjectPath + "/" and module runs give baseProjectPath/<moduleDir>;
        // the string then passes through FileUtil.filePath.
        String globalBaseProjectPath = FileUtil.filePath(StrUtil.nullToEmpty(configJson.getString("baseProjectPath") + "/" + moduleDirByKey));
        File projectBaseDir = new File(globalBaseProjectPath);
        if (!(projectBaseDir.exists() && projectBaseDir.isDirectory())) {
            logger.info("错误的项目目录: " + globalBaseProjectPath);
            return -1;
        }

        // Only non-empty settings go into the map, so the injected script carries just the values
        // supplied.
        Map<String, String> configMap = config2map(configJson);
        // 系统升级类型，e9 时不做替换
        String systemVersion = StrUtil.nullToEmpty(configJson.getString("systemVersion"));
        try {
            // For systemVersion e9 (in any case) nothing is copied or rewritten, yet the method
            // still returns 1.
            if (!"e9".equalsIgnoreCase(systemVersion)) {
                // 被替换目录的根路径
                if (StringUtils.isEmpty(moduleDirByKey)) {
                    // Global mode mirrors every top-level entry except .frontUpgrade; each call
                    // does nothing when publicUrlstatic is empty.
                    String[] filePaths = projectBaseDir.list();
                    for (String moduleDirName : filePaths) {
                        if (!".frontUpgrade".equals(moduleDirName)) {
                            copySecodeUrlFileByModule(moduleDirName, configJson);
                        }
                    }
                } else {
                    copySecodeUrlFileByModule(moduleDirByKey, configJson);
                }
                // With a second path, the rewriting targets the mirrored copy under
                // weapp_multipath_second and leaves the files under baseProjectPath as they are.
                String scanPath = "";
                if (StringUtils.isEmpty(configJson.getString("publicUrlstatic"))) {
                    scanPath = globalBaseProjectPath;
                } else {
                    // 二级路径不为空时扫描二级路径目录
                    scanPath = getSecondDir(moduleDirByKey, configJson);
                }

                // 拿到所有需要替换的文件 当前资源文件的根路径， 要替换的文件类型
                List<String> needReplaceFileList = FileSplitActionNew.getNeedFileList("", scanPath, fileTypeSet);

                // Built once and reused for every file; replaceDomainAndUrl inserts it into each
                // HTML head.
                String scriptString = FileSplitActionNew.replaceMetaString(configMap);
                logger.info("要塞入html的内容：" + scriptString);
                for (String currentFilePath : needReplaceFileList) {
                    // A failure in any file throws out of startReplaceE10, skips the remaining
                    // files and makes this method return -1; files already written stay rewritten.
                    startReplaceE10(new File(currentFilePath), configJson, scriptString, operateType);
                }
                try {
                    if (StringUtils.isNotEmpty(configJson.getString("publicUrlstatic"))) {
                        // Path参数
                        String path = "";
                        logger.info("scanpath: " + scanPath);
                        // Strips the module directory to reach the build directory, e.g. scanPath
                        // /opt/res/weapp_multipath_second/ctx/build/e9oa with e9oa gives
                        // /opt/res/weapp_multipath_second/ctx/build/. Global runs leave path empty
                        // and use scanPath, which already ends in /build/.
                        if (StringUtils.isNotEmpty(moduleDirByKey) && scanPath.endsWith(moduleDirByKey)) {
                            path = scanPath.substring(0, scanPath.length() - moduleDirByKey.length());
                        }
                        logger.info("调用FrontUpgradeUtil.refreshVersion刷新版本，" + "path: " + path + "; scanPath: " + scanPath + "; moduleKey: " + moduleKey);
                        FrontUpgradeUtil.refreshVersion(StringUtils.isEmpty(path) ? scanPath : path, moduleKey);
                    }
                } catch (Exception e) {
                    // Refresh errors are only logged and do not change the return value.
                    logger.error("new LibVersionService().handleLibVersion(libJson)", e);
                }
                logger.info("E10 replace End ");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
        return 1;
    }

    /**
     * 对单个文件执行替换并写回
     */
    public void startReplaceE10(File currentFile,
                                JSONObject configJson,
                                String scriptString,
                                int operateType) {

        // fileType is the text after the last dot, e.g. main.js gives js; a name with no dot
        // yields the whole name, because lastIndexOf returns -1.
        String currentFileName = currentFile.getName();
        // 文件类型
        String fileType = currentFileName.substring(currentFileName.lastIndexOf(".") + 1);

        try {

            // A file removed since the scan is skipped quietly rather than failing the run.
            if (!currentFile.exists()) {
                logger.info("要替换的文件不存在，文件路径: " + currentFile);
                return;
            }

            // read file content from file
            String currentCodeContent = FileUtils.readFileToString(currentFile, "UTF-8");
            // The steps below chain on targetCodeContent; currentCodeContent is kept to decide at
            // the end whether anything changed.
            String targetCodeContent = currentCodeContent;

            // Only an index.html two levels under a directory named build gets moduleData inserts,
            // e.g. .../build/e9oa/index.html uses moduleData.e9oa and falls back to
            // moduleData.global when that entry is absent.
            if (StringUtils.endsWith(currentFileName, "index.html")
                    && currentFile.getParentFile().getParentFile().getName().equals("build")
                    && configJson.containsKey("moduleData")) {
                JSONObject moduleData = configJson.getJSONObject("moduleData");
                if (moduleData != null) {
                    Map moduleConfig = moduleData.getObject(currentFile.getParentFile().getName(), Map.class);
                    logger.info(">>>>>>>>需要替换的内容 " + JSONObject.toJSONString(moduleConfig));
                    if (Objects.nonNull(moduleConfig)) {
                        targetCodeContent = triggerHtmlInsert(targetCodeContent,
                            String.valueOf(moduleConfig.getOrDefault("titlebefore", "")),
                            String.valueOf(moduleConfig.getOrDefault("noscriptbefore", "")),
                            String.valueOf(moduleConfig.getOrDefault("scriptafter", "")),
                            String.valueOf(moduleConfig.getOrDefault("delcode", "")),
                            String.valueOf(moduleConfig.getOrDefault("uibefore", "")));
                    } else {
                        Map global = moduleData.getObject("global", Map.class);
                        if (Objects.nonNull(global)) {
                            targetCodeContent = triggerHtmlInsert(targetCodeContent,
                                String.valueOf(global.getOrDefault("titlebefore", "")),
                                String.valueOf(global.getOrDefault("noscriptbefore", "")),
                                String.valueOf(global.getOrDefault("scriptafter", "")),
                                String.valueOf(global.getOrDefault("delcode", "")),
                                String.valueOf(global.getOrDefault("uibefore", "")));
                        }
                    }
                }
            }
            // 替换域名和url到最新
            if (OperateType.isDomain(operateType) || OperateType.isSecondUrl(operateType)) {
                // Runs before the title and version steps, so those work on content whose URLs are
                // already rewritten.
                targetCodeContent = replaceDomainAndUrl(targetCodeContent, fileType, configJson, scriptString, operateType);
            }

            // index.html 处理逻辑
            if (StringUtils.endsWith(currentFileName,"index.html")) {
                // 替换index.html的title
                if (OperateType.isTitle(operateType) && StringUtils.isNotBlank(configJson.getString("title"))) {
                    // The pattern has no DOTALL flag, so a title that spans lines is not matched;
                    // quoteReplacement keeps any $ or \ in the configured title as literal text.
                    targetCodeContent = targetCodeContent.replaceAll("<title>(.*?)</title>", Matcher.quoteReplacement("<title>" + configJson.getString("title") + "</title>"));
                }

                //入口文件加上版本号
                Pattern urlPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
                // Applied to every index.html, whatever bits operateType has set.
                targetCodeContent = FileSplitActionNew.transformUrlVersion(targetCodeContent, urlPattern);
            }

            // 取消引用微信脚本
            if (OperateType.isWx(operateType) && StringUtils.endsWith(currentFileName,".html")
                && String.valueOf(0).equals(configJson.getString("enableWx"))) {
                // enableWx 0 strips both WeChat script tags; any value other than 0 or 1 leaves
                // them alone.
                targetCodeContent = cleanWxJS(targetCodeContent);
            }

            // 引用微信脚本（ 对当前文件）
            if(OperateType.isWx(operateType) && String.valueOf(1).equals(configJson.getString("enableWx")) && StringUtils.endsWith(currentFileName,".html")){
                String wxScript = configJson.getString("wxScript");
                String wxScriptOld = configJson.getString("wxScriptOld");
                String wxScriptString = "<script src=\"https://res.wx.qq.com/open/js/jweixin-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>"
                        + "<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>";
                // The default tags and the previously configured wxScriptOld are removed, then
                // cleanWxJS removes other variants, so a rerun leaves one copy instead of stacking
                // them.
                targetCodeContent = targetCodeContent.replace(wxScriptString, "");
                if(StringUtils.isNotEmpty(wxScriptOld)){
                    targetCodeContent = targetCodeContent.replace(wxScriptOld, "");
                }
                targetCodeContent = cleanWxJS(targetCodeContent);
                // A configured wxScript replaces the default pair of tags.
                if(StringUtils.isNotEmpty(wxScript)){
                    wxScriptString = wxScript;
                }
                int index;
                // Inserted just before the first </head>; without one, nothing is added after the
                // removals.
                if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("</head>")) > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index,wxScriptString).toString();
                }
            }

            // 替换完成后写入文件
            if (!targetCodeContent.equals(currentCodeContent)) {
                logger.info("write file: " + currentFile.getName() + " , current file path is: " + currentFile.getPath());
                // Files are written only when some step changed them, so untouched files are not
                // rewritten.
                FileUtil.writeStringToFile(currentFile, targetCodeContent);
            }

        } catch (Exception e) {
            logger.error(" writeFile get wrong!! fileName : " + currentFile.getName() + " , filePath : " + currentFile.getPath(), e);
            // Rethrown unchecked, so triggerTask stops and reports -1.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts each non-empty fragment before a marker: titlebefore before the first <title>,
     * noscriptbefore before the first <noscript>, scriptafter before the first </body>, and
     * uiBefore before the script tag that loads the UI lib. It then removes each comma-separated
     * snippet of codedel, and any exception returns the input unchanged.
     */
    public String triggerHtmlInsert(String currentContent, String titlebefore, String noscriptbefore, String scriptafter, String codedel, String uiBefore) {
        try {
            int index;
            String targetCodeContent = currentContent;
            // Each index is looked up after the previous insertion, so earlier inserts cannot
            // shift later positions off target.
            if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("<title>")) > -1) {
                if(StringUtils.isNotEmpty(titlebefore)){
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index,titlebefore).toString();
                }
            }

            int noscriptindex;
            if (StringUtils.isNotBlank(targetCodeContent) && (noscriptindex = targetCodeContent.indexOf("<noscript>")) > -1) {
                if(StringUtils.isNotEmpty(noscriptbefore)){
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(noscriptindex,noscriptbefore).toString();
                }

            }

            int bodyindex;
            if (StringUtils.isNotBlank(targetCodeContent) && (bodyindex = targetCodeContent.indexOf("</body>")) > -1) {
                if(StringUtils.isNotEmpty(scriptafter)){
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(bodyindex,scriptafter).toString();
                }
            }

            int uiIndex;
            // Searches back from the first /build/ui/static/js/lib occurrence for the nearest
            // preceding <script, e.g. <script src="/build/ui/static/js/lib/x.js"> gets uiBefore
            // placed right before it; with no such tag before it, nothing is inserted.
            if (StringUtils.isNotBlank(targetCodeContent) && (uiIndex = targetCodeContent.indexOf("/build/ui/static/js/lib")) > -1) {
                if(StringUtils.isNotEmpty(uiBefore)){
                    // 查找最后一个<script>
                    uiIndex = targetCodeContent.substring(0, uiIndex).lastIndexOf("<script");
                    if (uiIndex > -1) {
                        targetCodeContent = new StringBuilder(targetCodeContent).insert(uiIndex,uiBefore).toString();
                    }
                }
            }

            if(StringUtils.isNotEmpty(codedel)){
                // Splits on commas, so each snippet is literal text removed everywhere it occurs,
                // and a snippet cannot itself contain a comma.
                String[] split = codedel.split(",");
                for (String code : split) {
                    targetCodeContent = targetCodeContent.replace(code, "");
                }
            }
            return targetCodeContent;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(">>>>>>>>triggerHtmlInsert {}", e);
        }
        // Reached only after an exception, which discards any partial edits.
        return currentContent;
    }

    /**
     * Builds <resourceSecondPath>/weapp_multipath_second<publicUrlstatic>/build/<moduleDirName>,
     * e.g. /opt/res, /ctx and e9oa give /opt/res/weapp_multipath_second/ctx/build/e9oa.
     * publicUrlstatic is appended without a separator, so it needs its own leading slash, and an
     * empty module name leaves the path ending in /build/.
     */
    public String getSecondDir(String moduleDirName, JSONObject configJson) {
        // E10: 二级路径不为空 拷贝切换
        String secodeUrl = configJson.getString("publicUrlstatic");
        if (StringUtils.isEmpty(secodeUrl)) {
            secodeUrl = "";
        }
        String resourceSecondPath = configJson.getString("resourceSecondPath");
        if (StringUtils.isEmpty(resourceSecondPath)) {
            // Defaults to the parent of baseProjectPath, which makes the mirror a sibling of it.
            File baseDir = new File(configJson.getString("baseProjectPath"));
            resourceSecondPath = baseDir.getParent();
        }
        resourceSecondPath = resourceSecondPath + "/" + SECOND_DIR + secodeUrl + "/build/";
        // 所选模块子目录
        String targetDirPath = resourceSecondPath + moduleDirName;
        return targetDirPath;
    }

    /**
     * 替换最全的替换集合 例如：域名集合、url集合
     */
    public String replaceDomainAndUrl(String currentCodeContent, String fileType, JSONObject configJson, String scriptString, int operateType) {
        // Matches src/href attribute values or CSS url(...) contents; DOTALL lets a match span
        // lines.
        Pattern urlPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
        String globalNeedReplacePath = "";
        if (OperateType.isDomain(operateType)) {
            globalNeedReplacePath = globalNeedReplacePath + FileUtil.null2String(configJson.getString("publicDomainstatic")).trim();
        }
        if (OperateType.isSecondUrl(operateType)) {
            globalNeedReplacePath = globalNeedReplacePath + FileUtil.null2String(configJson.getString("publicUrlstatic")).trim();
        }
        String targetCodeContent = FileSplitActionNew.transformGlobal(currentCodeContent, urlPattern, globalNeedReplacePath);
        // html新增script代码块
        if ("htm".equalsIgnoreCase(fileType) || "html".equalsIgnoreCase(fileType)) {
            // 第一次处理
            targetCodeContent = targetCodeContent.replaceFirst("<script typescript=\"javascript\">window.public(.*?)\";</script>", "");
            // 第二次在head后面植入
            int index;
            // Any earlier injected window.public script is removed first (only the first one),
            // then the new script goes before the first </head> unless it is already present, so
            // reruns replace it rather than duplicate it.
            if(StringUtils.isNotBlank(scriptString) && StringUtils.isNotBlank(targetCodeContent) && !targetCodeContent.contains(scriptString) && (index = targetCodeContent.indexOf("</head>")) > -1){
                targetCodeContent = new StringBuilder(targetCodeContent).insert(index,scriptString).toString();
            }
        }
        return targetCodeContent;
    }

    /**
     * 配置转为map
     *
     * @param configJson
     * @return
     */
    public Map<String, String> config2map(JSONObject configJson) {
        // Keys carry a window. prefix and feed replaceMetaString in triggerTask; ten config keys
        // are mapped, and null or empty values are left out.
        Map<String, String> map = new HashMap<>();
        if (configJson != null) {
            addMapIfNotEmpty(map, "window.publicDomainstatic", configJson.getString("publicDomainstatic"));
            addMapIfNotEmpty(map, "window.publicUrlstatic", configJson.getString("publicUrlstatic"));
            addMapIfNotEmpty(map, "window.publicDomainfileLocale", configJson.getString("publicDomainfileLocale"));
            addMapIfNotEmpty(map, "window.publicDomainfileSource", configJson.getString("publicDomainfileSource"));
            addMapIfNotEmpty(map, "window.publicDomainfileEcode", configJson.getString("publicDomainfileEcode"));
            addMapIfNotEmpty(map, "window.publicDomainapi", configJson.getString("publicDomainapi"));
            addMapIfNotEmpty(map, "window.publicUrlapi", configJson.getString("publicUrlapi"));

            addMapIfNotEmpty(map, "window.publicUrl", configJson.getString("publicUrl"));
            addMapIfNotEmpty(map, "window.publicUrlfileSource", configJson.getString("publicUrlfileSource"));
            addMapIfNotEmpty(map, "window.publicUrllinkOrigin", configJson.getString("publicUrllinkOrigin"));

        }
        return map;
    }

    /**
     * Null and empty values are dropped, so callers can pass getString results directly.
     */
    public void addMapIfNotEmpty(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * 按模块拷贝二级路径资源到工作目录
     *
     * @param moduleDirName
     * @param configJson
     * @return
     */
    public String copySecodeUrlFileByModule(String moduleDirName, JSONObject configJson) throws IOException {
        String globalBaseDir = configJson.getString("baseProjectPath");
        String sourcePath = globalBaseDir + "/" + moduleDirName;
        // Url为空 无需继续执行
        if (StringUtils.isEmpty(configJson.getString("publicUrlstatic"))) {
            // Without a second path there is nothing to mirror; triggerTask does not use the
            // returned path.
            return sourcePath;
        }

        String targetDirPath = getSecondDir(moduleDirName, configJson);

        logger.info("拷贝二级路径资源：从 " + sourcePath + " 拷贝到 " + targetDirPath);

        // 拿到所有需要被清理的目录
        File targetDir = new File(targetDirPath);
        // An existing mirror directory is emptied but kept; a plain file at that path is deleted.
        if (targetDir.exists()) {
            if (targetDir.isDirectory()) {
                FileUtils.cleanDirectory(targetDir);
            } else {
                FileUtils.delete(targetDir);
            }
        }
        if (!targetDir.exists()) {
            // Creates only the parent, the .../build/ directory, because the copy below uses the
            // parent as its destination.
            FileUtils.forceMkdirParent(targetDir);
        }
        FileUtil.copy(sourcePath, targetDir.getParent());
        return targetDirPath;
    }

    /**
     * 全量清理二级路径资源
     */
    public void globalCleanSecodeUrlFile(JSONObject configJson) throws IOException {
        // Resolves the same root as getSecondDir and empties all of it, covering every module and
        // every second path; a missing root is left alone.
        String globalBaseDir = configJson.getString("baseProjectPath");
        // 二级路径资源
        String resourceSecondPath = configJson.getString("resourceSecondPath");
        if (StringUtils.isEmpty(resourceSecondPath)) {
            File baseDir = new File(globalBaseDir);
            resourceSecondPath = baseDir.getParent();
        }
        resourceSecondPath = resourceSecondPath + "/" + SECOND_DIR;

        File targetDir = new File(resourceSecondPath);
        if (targetDir.exists()) {
            logger.info("清空二级路径资源：" + resourceSecondPath);
            FileUtils.cleanDirectory(targetDir);
        }
    }

    /**
     * 通过模块key（如：weapp-e9oa）查询目录名称
     *
     * @param moduleKey 模块key
     * @return String
     */
    public String getModuleDirByKey(String moduleKey) {
        // weapp-e9oa becomes e9oa; replace strips every weapp- occurrence, not only a prefix.
        // Null, empty and global map to the empty string, which means the whole project.
        String moduleResourcePath = "";
        if (StringUtils.isEmpty(moduleKey) || "global".equals(moduleKey)) {
            moduleResourcePath = "";
        } else {
            moduleResourcePath = moduleKey.replace("weapp-", "");
        }
        return moduleResourcePath;
    }

    private synchronized void addLock(String moduleKey) {
        // Null or empty keys stand for the global lock.
        if (StringUtils.isEmpty(moduleKey)) {
            moduleKey = "global";
        }
        WRITELOCK.put(moduleKey, true);
    }

    private synchronized boolean isLock(String moduleKey) {
        // 若模块key为空 则对全局加锁
        if (StringUtils.isEmpty(moduleKey) || StringUtils.equals("global", moduleKey)) {
            // A global request counts as locked while any module key or the global key is present.
            return WRITELOCK.size() > 0;
        } else {
            // A module is locked by its own key or by a running global task.
            return WRITELOCK.getOrDefault(moduleKey, false) || WRITELOCK.getOrDefault("global", false);
        }
    }

    private synchronized void unLock(String moduleKey) {
        if (StringUtils.isEmpty(moduleKey)) {
            moduleKey = "global";
        }
        // Removal is by key only, so unlocking a module never clears the global entry.
        WRITELOCK.remove(moduleKey);
    }


    /**
     * Writes 0 to triggerState.properties in the parent directory of baseProjectPath (the temp
     * directory if there is none), overwriting the previous code; errors are printed and reported
     * as false.
     */
    public boolean initTriggerState(String baseProjectPath) {
        try {
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            // 0未开始执行 1执行成功 2执行失败 3回滚完成 4替换中
            String content = "0";
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            if (!triggerFile.exists()) {
                FileUtils.touch(triggerFile);
            }
            FileUtils.writeStringToFile(triggerFile, content, "UTF-8", false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the given code to the same file as initTriggerState; callers ignore the boolean, so a
     * failed write never interrupts a task.
     */
    public boolean triggerState(String baseProjectPath, String content) {
        try {
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            if (!triggerFile.exists()) {
                FileUtils.touch(triggerFile);
            }
            FileUtils.writeStringToFile(triggerFile, content, "UTF-8", false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the code back unchanged; a missing file, blank content or a read error all report 3,
     * rolled back.
     */
    public String getTriggerState(String baseProjectPath) {
        try {
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            String content = "";
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            logger.info(">>>>>>>triggerFile path : " + triggerFile.getPath());
            if (!triggerFile.exists()) {
                // 状态文件不存在，默认返回回滚完成
                return "3";
            }
            content = FileUtils.readFileToString(triggerFile, "UTF-8");
            if (StringUtils.isBlank(content)) {
                return "3";
            }
            logger.info(">>>>>>>triggerFile content : " + content);
            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "3";
    }

    /**
     * 删除微信JS
     * @param content
     * @return
     */
    public String cleanWxJS(String content){
        try {
            // Without DOTALL, the lazy .*? only matches a tag on one line, running from the
            // jweixin or jwxwork URL to the first following defer/referrerpolicy close, so any
            // version in the file name is covered.
            String wxPattern =  "(<script src=\"https://res.wx.qq.com/open/js/jweixin)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            String wxwPattern = "(<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            String text;
            Matcher wxMatcher = Pattern.compile(wxPattern).matcher(content);
            // The matcher scans the original string, and replace removes every identical
            // occurrence, so later finds of the same text change nothing.
            while (wxMatcher.find()){
                text = wxMatcher.group();
                content = content.replace(text, "");
            }
            Matcher wxwMatchers = Pattern.compile(wxwPattern).matcher(content);
            while (wxwMatchers.find()){
                text = wxwMatchers.group();
                content = content.replace(text, "");
            }
        } catch (Exception e) {
            // Content cleaned up to the failure is still returned.
            logger.error("cleanWxJS error", e);
            e.printStackTrace();
        }
        return content;
    }

}
