/*
 * Switches a front-end project's static resources to a configured domain and second-level URL
 * path, backs the files up first, can roll them back, and records progress in a small state file.
 * Requests enter through trigger, which copies the parameters into a JSONObject and dispatches by
 * action name. A full or per-module switch takes a lock, resets the state file, backs up the
 * affected directories, then runs triggerTask, which copies modules into the second-level
 * directory and rewrites matching files through startReplaceE10. Rollback restores the full backup
 * over the project, empties the second-level directory and renames the backup aside. The static
 * WRITELOCK map is shared by all instances, and the state file next to baseProjectPath takes "0"
 * at start, "1" on success, "2" on failure, "4" during rollback and "3" after rollback or a state
 * reset.
 */
package weaver.monitor.rule.common.ui.services.multipath;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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

import weaver.monitor.rule.base.frontend.FrontUpgradeUtil;
import weaver.monitor.rule.base.frontend.constant.Constant;
import weaver.monitor.rule.base.frontend.util.FrontUtil;
import weaver.monitor.rule.common.ui.services.multipath.constant.OperateType;
import weaver.monitor.rule.common.ui.services.multipath.util.FileSplitActionNew;
import weaver.monitor.rule.common.ui.services.multipath.util.FileUtil;
import weaver.monitor.rule.common.ui.services.multipath.util.MultiPathLogUtil;
import weaver.monitor.rule.common.ui.util.DateUtils;

public class MultiPathService {

    private static MultiPathLogUtil logger = MultiPathLogUtil.getInstance();
    /**
     * Fallback parent directory for the backup location and the state file when the expected
     * ancestor of baseProjectPath resolves to null.
     */
    public static final String SYS_TEM_DIR = System.getProperty("java.io.tmpdir") + "/";

    public static final String BACKUP_DIR = "weapp_multipath_backup"; // 备份存储路径名称
    public static final String SECOND_DIR = "weapp_multipath_second"; // 二级资源存储路径名称

    /**
     * Static lock table keyed by module key, with "global" standing for a full switch or rollback.
     * A key is present only while its run is active, so isLock can treat any entry as busy.
     * Check-then-add happens inside synchronized blocks in the callers.
     */
    private static volatile Map<String, Boolean> WRITELOCK = new ConcurrentHashMap<>();

    /**
     * Returns a result map whose "status" is true only on success. Any action name outside the
     * five handled here returns status false with a "not supported" message.
     */
    public Map<String, Object> trigger(Map<String, Object> newParams, String action) {
        logger.info("trigger params " + action + " " + JSONObject.toJSONString(newParams));
        JSONObject configJson = new JSONObject();
        // Each entry is copied into a JSONObject so the handlers can use its typed getters such as
        // getString and getJSONObject on the same keys.
        for (Map.Entry<String, Object> entry : newParams.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            configJson.put(key, value);
        }
        if ("triggerTask".equals(action)) {
            return triggerTask(configJson);
        }
        if("triggerTaskByModule".equals(action)) {
            return triggerTaskByModule(configJson);
        }
        if("triggerTaskrollBack".equals(action)) {
            return rollback(configJson);
        }
        if("triggerTaskState".equals(action)) {
            return triggerState(configJson);
        }
        if("triggerTaskStateInit".equals(action)) {
            return triggerStateInit(configJson);
        }

        return buildResult(0, "The Action : " + action + " is not supported", null);
    }

    /**
     * Builds a result map with status false, the message and the data. It is used only for the
     * unsupported-action reply.
     */
    private Map<String, Object> buildResult(int status, String msg, Object data) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    /**
     * 一键切换仅支持全量切换，不支持模块切换（模块切换请使用triggerTaskByModule）
     *
     * @param configJson
     * @return
     */
    public Map<String, Object> triggerTask(JSONObject configJson) {
        // Status starts as false and is flipped to true only after the switch completes. Every
        // early return therefore reports failure.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        if (Objects.isNull(configJson)) {
            logger.info("configJson 参数异常");
            result.put("msg", "configJson 参数异常");
            return result;
        }
        // The lock check and addLock run under one class-level monitor so two concurrent full
        // switches cannot both see the lock as free. isLock(null) is true if any module or global
        // entry exists, so a full switch also waits for running module switches.
        synchronized (MultiPathService.class) {
            if (isLock(null)) {
                logger.info("isLock true");
                result.put("msg", "isLock true");
                return result;
            } else {
                addLock(null);
            }
        }
        // Resetting the state file to "0" before the backup lets a poller reading triggerTaskState
        // see that a new run has begun.
        initTriggerState(configJson.getString("baseProjectPath"));
        try {
            //全量备份
            GlobalBackUp(configJson);
            //全量操作
            int operate = OperateType.groupOperate(1, 2, 4, 8);
            // A full switch passes "global" as the module key. A negative result writes state "2"
            // and returns with status false, and the finally block still releases the global lock
            // on that early return.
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
            // Releasing in finally covers the success path, the negative-result return and any
            // exception, so the "global" entry never outlives this call.
            unLock(null);
        }
        return result;
    }

    /**
     * Switches a single module named by "moduleKey". It backs up only that module's directories,
     * then runs the same rewrite as the full switch, limited to that module's directory.
     */
    public synchronized Map<String, Object> triggerTaskByModule(JSONObject configJson) {
        logger.info("<<<<<<< triggerTaskByModule configJson {}" + configJson.toJSONString());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        if (Objects.isNull(configJson)) {
            result.put("msg", "configJson 参数异常");
            return result;
        }

        String moduleKey = configJson.getString("moduleKey");
        if (Objects.isNull(moduleKey)) {
            result.put("msg", "moduleKey 参数异常");
            return result;
        } else {
            // isLock(moduleKey) is true when this module or "global" is locked, so two switches of
            // the same module, or a module switch during a full switch, are refused. Different
            // modules may run side by side, except that the whole method is also synchronized on
            // the instance.
            synchronized (this) {
                if (isLock(moduleKey)) {
                    result.put("msg", "isLock tue");
                    return result;
                }else{
                    addLock(moduleKey); // 此处操作依赖isLock结果，所以防止triggerTaskByModule多次调用，所以将addLock加入synchronized
                }
            }

        }

        // The state file is shared with the full switch because it is keyed only by
        // baseProjectPath, so a module run resets the same "0"/"1"/"2" value.
        initTriggerState(configJson.getString("baseProjectPath"));
        try {
            // The key is turned into a directory name here for the backup, while triggerTask
            // receives the raw key and resolves the directory again itself.
            String moduleDirName = FrontUtil.getModuleDirByKey(moduleKey);
            ModuleBackUp(configJson, moduleDirName);

            //模块切换操作为域名、第二路径、微信、标题生效
            int operate = OperateType.groupOperate(1, 2, 4, 8);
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
            // Only this module's entry is removed, which leaves any other module's lock in place.
            unLock(moduleKey);
        }
        return result;
    }

    /**
     * Runs in this order: a lock pre-check, state "0", then clean, which writes "4", takes the
     * global lock and restores the backup. It ends with "3" on success or "2" on any exception.
     */
    public synchronized Map<String, Object> rollback(JSONObject configJson) {
        logger.info("<<<<<<< rollback configJson" + configJson.toJSONString());
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        // This pre-check returns a readable message instead of letting clean throw when a switch
        // is in progress. clean repeats the check before it locks.
        if (isLock(null)) {
            result.put("msg", "正在执行任务，请稍候再试...");
            return result;
        }
        initTriggerState(configJson.getString("baseProjectPath"));

        try {
            clean(configJson);
            result.put("status", true);
            triggerState(configJson.getString("baseProjectPath"), "3");
        } catch (Exception e) {
            triggerState(configJson.getString("baseProjectPath"), "2");
            logger.error("rollback error", e);
            e.printStackTrace();
            result.put("msg", "rollback exception");
        }
        return result;
    }

    /**
     * Reports the current state string from getTriggerState. That call falls back to "3" itself,
     * so this method only fails if configJson is null or lacks a usable path.
     */
    public Map<String, Object> triggerState(JSONObject configJson) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        try {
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
     * Resets the state to "3" only when no lock entry exists. While any switch or rollback runs it
     * returns status false and leaves the file alone.
     */
    public Map<String, Object> triggerStateInit(JSONObject configJson){
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("status", false);
        try {
            if (isLock(null)) {
                return result;
            }
            triggerState(configJson.getString("baseProjectPath"), "3");
            result.put("status", true);
        }catch(Exception e){
            logger.error("triggerState error", e);
            e.printStackTrace();
            result.put("msg", "triggerState exception");
        }
        return result;
    }

    /**
     * 一键切换回退,全量恢复备份前的状态
     *
     * @param configJson
     * @throws Exception
     */
    public void clean(JSONObject configJson) throws Exception {
        // The check and addLock here are not inside a synchronized block of their own. When
        // reached through rollback, the instance monitor of that synchronized method covers them.
        if (isLock(null)) {
            throw new Exception("正在执行任务，请稍候再试...");
        } else {
            addLock(null);
        }
        // State "4" is written before any file is touched, so a poller can tell a running rollback
        // from a switch.
        triggerState(configJson.getString("baseProjectPath"), "4");
        try {
            //全量回滚
            GlobalClean(configJson);
        } catch (IOException e) {
            logger.error("clean exception", e);
            e.printStackTrace();
            throw new RuntimeException("io操作失败：" + e.getMessage());
        } finally {
            unLock(null);
        }
    }

    //备份文件全量拷贝,
    private boolean GlobalBackUp(JSONObject configJson) throws IOException {
        // Backs up every top-level entry of baseProjectPath into the shared backup directory. It
        // returns true when at least one entry had no backup yet and was copied.
        String basePath = configJson.getString("baseProjectPath");
        String installPath = configJson.getString("installPath");
        boolean flag = false;
        File projectBasePath = new File(basePath);
        // 获取备份目录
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
        //拷贝文件到备份目录，如果已存在不操作
        for (String dirName : projectBasePath.list()) {
            //全量拷贝html到文件
            copyEleBack(installPath,new File(basePath + File.separator + dirName));
            //拷贝文件
            File targetDir = new File(backUpDir, dirName);
            // An entry that already exists in the backup is left untouched, so repeated full
            // switches keep the oldest backup instead of overwriting it with already-switched
            // files.
            if (!targetDir.exists()) {
                flag = true;
                // The ".frontUpgrade" entry is backed up from Constant.packetVersionFiles under
                // the base path into a fixed ".frontUpgrade" folder, not by copying the entry
                // itself.
                if ((".frontUpgrade").equals(dirName)) {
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
        // The saved-element folder is renamed with a millisecond timestamp after the loop. A later
        // full switch therefore will not copy these index.html files into the project again.
        File eleBack = new File(installPath,"weapp_frontele_back");
        if(eleBack.exists()){
            eleBack.renameTo(new File(installPath,"weapp_frontele_back" + System.currentTimeMillis()));
        }
        return flag;
    }

    /**
     * 切换前同步保存原始状态文件
     * @param installPath
     * @param targetDir
     */
    public void copyEleBack(String installPath,File targetDir){
        try {
            File file = new File(installPath + File.separator + "weapp_frontele_back" + File.separator + targetDir.getName() + File.separator + "index.html");
            if(file.exists()){
                FileUtils.copyFileToDirectory(file,targetDir);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores the full backup. It needs baseProjectPath with at least two ancestors, the same
     * location rule as GlobalBackUp.
     */
    private void GlobalClean(JSONObject configJson) throws IOException {
        String basePath = configJson.getString("baseProjectPath");

        File projectBasePath = new File(basePath);

        File parentFile = projectBasePath.getParentFile().getParentFile();
        if (parentFile == null) {
            parentFile = new File(SYS_TEM_DIR);
        }
        // 获取备份目录
        File backUpDir = new File(parentFile, BACKUP_DIR);
        // A missing backup throws before anything is deleted, so the project stays as it is.
        if (!backUpDir.exists()) {
            throw new FileNotFoundException("未找到备份文件");
        }
        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
        logger.info("回滚: 全量拷贝文件：" + backUpDirAbsolutePath + " 到 " + projectBasePath);
        // 清空目标文件夹内容
        FileUtils.cleanDirectory(projectBasePath);
        for (String dirName : backUpDir.list()) {
            String moduleDir = backUpDirAbsolutePath + File.separator + dirName;
            logger.info("---回滚: 拷贝模块文件：" + moduleDir + " 到 " + basePath);
            // FileUtil.copy gets the base path as destination, matching how GlobalBackUp copied
            // each module directory into the backup root.
            FileUtil.copy(moduleDir, basePath);

        }

        //清空二级路径的文件
        globalCleanSecodeUrlFile(configJson);
        //重置备份区
        logger.info("按照时间重命名备份目录：" + backUpDir.getPath());
        // Renaming the backup with a yyyyMMddHHmmss suffix empties the active backup slot. The
        // next full switch then backs up fresh files instead of skipping existing entries.
        backUpDir.renameTo(new File(parentFile, BACKUP_DIR + DateUtils.getFormatDateTime(new Date(), "yyyyMMddHHmmss")));
        logger.info("调用FrontUpgradeUtil.refreshVersion刷新html版本和moduleversion， 参数：" + basePath);
        //处理版本号moduleVersion及html的scripts版本参数
        FrontUpgradeUtil.refreshVersion(basePath, null);
    }

    /**
     * 模块切换前对当前模块进行备份
     *
     * @param configJson
     * @throws IOException
     */
    private void ModuleBackUp(JSONObject configJson, String moduleDirName) throws IOException {
        // Backs up one module directory and its matching entry under Constant.packetVersionFiles.
        // The backup root is the same one GlobalBackUp uses.
        String basePath = configJson.getString("baseProjectPath");
        File projectBasePath = new File(basePath);
        // 获取备份目录
        File parentFile = projectBasePath.getParentFile().getParentFile();
        if (parentFile == null) {
            parentFile = new File(SYS_TEM_DIR);
        }
        File backUpDir = new File(parentFile, BACKUP_DIR);
        if (!backUpDir.exists()) {
           FileUtils.forceMkdir(backUpDir);
        }
        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
        String sourceDirPath = basePath + "/" + moduleDirName;
        File targetDir = new File(backUpDir, moduleDirName);
        // Unlike the full backup, an existing module backup is deleted and replaced, so it always
        // holds the module as it was right before this switch.
        if (targetDir.exists()) {
            FileUtils.deleteDirectory(targetDir);
            logger.info("已存在备份文件【" + targetDir.getAbsolutePath() + "】，删除。");
        }
        FileUtils.forceMkdir(new File(backUpDirAbsolutePath));
        logger.info("全量拷贝文件：" + sourceDirPath + " 到 " + backUpDirAbsolutePath);
        FileUtil.copy(sourceDirPath, backUpDirAbsolutePath);
        // 2.承载模块
        String sourceFrontUpgradeDirPath = basePath + File.separator + Constant.packetVersionFiles + File.separator + moduleDirName;
        String targetFrontUpgradeDirPath = backUpDir + File.separator + Constant.packetVersionFiles;
        File sourceFrontUpgradeDir = new File(sourceFrontUpgradeDirPath);
        if (sourceFrontUpgradeDir.exists()) {
            // 2.1清除原有备份文件
            File targetFrontUpgradeDir = new File(targetFrontUpgradeDirPath, moduleDirName);
            if (targetFrontUpgradeDir.exists()) {
                FileUtils.deleteDirectory(targetFrontUpgradeDir);
                logger.info("已存在备份文件【" + targetFrontUpgradeDir.getAbsolutePath() + "】，删除");
            }
            // 2.2拷贝备份文件
            logger.info("全量拷贝文件：" + sourceFrontUpgradeDirPath + " 到 " + targetFrontUpgradeDirPath);
            FileUtil.copy(sourceFrontUpgradeDirPath, targetFrontUpgradeDirPath);
        }
    }


    /**
     * 执行切换任务
     *
     * @param configJson
     * @return 1 : 成功 小于0的数字 ： 失败
     */
    public Integer triggerTask(JSONObject configJson, String moduleKey, int operateType) {
        // 需要处理的文件后缀名
        Set<String> fileTypeSet = new HashSet<>(StrUtil.split(configJson.getString("fileTypes"), ','));
        // fileTypes is a comma-separated list of extensions matched by getNeedFileList. With no
        // types, the method returns -1 before touching any file.
        if (CollectionUtil.isEmpty(fileTypeSet)) {
            return -1;
        }
        // An empty module directory name means the whole project. Both the scan path and the
        // second-level copy then cover every top-level entry.
        String moduleDirByKey = FrontUtil.getModuleDirByKey(moduleKey);
        // The module directory is appended to the base path. For example base "/opt/app/web/build"
        // and module "hrm" give ".../build/hrm".
        String globalBaseProjectPath = FileUtil.filePath(StrUtil.nullToEmpty(configJson.getString("baseProjectPath") + "/" + moduleDirByKey)); // 当前工程基础目录
        File projectBaseDir = new File(globalBaseProjectPath);
        if (!projectBaseDir.exists() || !projectBaseDir.isDirectory()) {
            logger.info("错误的项目目录: " + globalBaseProjectPath);
            return -1;
        }
        //域名
        Map<String, String> configMap = config2map(configJson);
        //系统版本
        String systemVersion = StrUtil.nullToEmpty(configJson.getString("systemVersion"));
        try {
            // With systemVersion "e9" (case ignored) every copy and rewrite step is skipped and
            // the method still returns 1. A missing value becomes "" and takes the rewrite path.
            if (!"e9".equalsIgnoreCase(systemVersion)) {
                //把module下面的所有文件夹替换到指定的二级目录中
                if (StringUtils.isEmpty(moduleDirByKey)) {
                    //前置全量模块
                    String[] filePaths = projectBaseDir.list();
                    // Each top-level entry except ".frontUpgrade" is copied into the second-level
                    // directory. With no publicUrlstatic, copySecodeUrlFileByModule returns
                    // without copying.
                    for (String moduleDirName : filePaths) {
                        //排除目录
                        if (!".frontUpgrade".equals(moduleDirName)) {
                            copySecodeUrlFileByModule(moduleDirName, configJson);
                        }
                    }
                } else {
                    copySecodeUrlFileByModule(moduleDirByKey, configJson);
                }


                // 获取需要替换的文件 : 有值
                String scanPath = "";
                // Without publicUrlstatic, the files are rewritten in place under the project.
                // With it, only the copies in the second-level directory are rewritten and the
                // project keeps its backup-matching content.
                if (StringUtils.isEmpty(configJson.getString("publicUrlstatic"))) {
                    scanPath = globalBaseProjectPath;
                } else {
                    scanPath = getSecondDir(moduleDirByKey, configJson);
                }

                // The list holds every file under scanPath whose extension is in fileTypeSet. The
                // empty first argument is passed as is.
                List<String> needReplaceFileList = FileSplitActionNew.getNeedFileList("", scanPath, fileTypeSet);
                //window.public...域名信息
                String scriptString = FileSplitActionNew.replaceMetaString(configMap);
                logger.info("要塞入html的内容："+scriptString);
                // startReplaceE10 rethrows file errors as RuntimeException. The first failing file
                // stops the loop, leaves earlier files rewritten, and makes the outer catch return
                // -1.
                for (String currentFilePath : needReplaceFileList) {
                    startReplaceE10(new File(currentFilePath), configJson, scriptString, operateType, moduleDirByKey);
                }

                try {
                    // The version refresh runs only for the second-level copy. Its errors are
                    // logged and do not change the result.
                    if(StringUtils.isNotEmpty(configJson.getString("publicUrlstatic"))){
                        if(StringUtils.isNotEmpty(moduleDirByKey) && scanPath.endsWith(moduleDirByKey)){
                            // This strips the module name so refreshVersion gets the second-level
                            // build root. For example ".../weapp_multipath_second/mp/build/hrm"
                            // becomes ".../weapp_multipath_second/mp/build/".
                            scanPath = scanPath.substring(0,scanPath.length() - moduleDirByKey.length());
                        }
                        logger.info("调用FrontUpgradeUtil.refreshVersion刷新版本，scanPath:"+scanPath + "， moduleKey: "+ moduleKey);
                        FrontUpgradeUtil.refreshVersion(scanPath, moduleKey);
                    }
                }catch(Exception e){
                    logger.error("new LibVersionService().handleLibVersion(libJson)", e );
                }
                logger.info("E10 replace End ");
            }
        } catch (Exception e) {
            // Any copy or rewrite failure is logged and reported as -1. Callers then write state
            // "2".
            logger.error(e.getMessage(), e);
            return -1;
        }

        return 1;
    }

    /**
     * Reads one file as UTF-8 and applies, in order: per-module html inserts, domain and URL
     * replacement, title and URL-version changes for index.html, and the WeChat script strip or
     * insert. It writes the file back only if the content changed.
     */
    public void startReplaceE10(File currentFile, JSONObject configJson, String scriptString, int operateType, String moduleKey) {
        String currentFileName = currentFile.getName();
        // The type is the text after the last dot. "app.min.js" gives "js", and a name without a
        // dot gives the whole name.
        String fileType = currentFileName.substring(currentFileName.lastIndexOf(".") + 1);

        try {
            if (!currentFile.exists()) {
                logger.info("要替换的文件不存在，文件路径: " + currentFile);
                return;
            }

            String currentCodeContent = FileUtils.readFileToString(currentFile, "UTF-8");
            String targetCodeContent = currentCodeContent;

            if (StringUtils.endsWith(currentFileName, "index.html")) {
                //判断是否包含html替换
                File parentFile = currentFile.getParentFile().getParentFile();
                // Inserts apply only to files laid out as build/<module>/index.html, because the
                // grandparent directory must be named "build".
                if (parentFile.getName().equals("build")) {
                    if (configJson.containsKey("moduleData")) {
                        JSONObject moduleData = configJson.getJSONObject("moduleData");
                        if (moduleData != null) {

                            logger.info(">>>>>moduleData " + moduleData.toJSONString());
                            // During a full switch no module key is given, so the module directory
                            // containing index.html is used as the moduleData key.
                            if (StringUtils.isEmpty(moduleKey)) {
                                //前清空模块
                                moduleKey = currentFile.getParentFile().getName();
                            }
                            // The module's own insert settings take precedence. Only when
                            // moduleData has no entry for this key are the "global" settings used.
                            Map moduleMap = moduleData.getObject(moduleKey, Map.class);

                            if (Objects.nonNull(moduleMap)) {
                                logger.info(">>>>>>>>" + currentFile.getAbsolutePath());
                                logger.info(">>>>>moduleKey " + JSONObject.toJSONString(moduleMap));
                                targetCodeContent = triggerHtmlInsert(targetCodeContent, String.valueOf(moduleMap.getOrDefault("titlebefore", "")),
                                        String.valueOf(moduleMap.getOrDefault("noscriptbefore", "")), String.valueOf(moduleMap.getOrDefault("scriptafter", "")), String.valueOf(moduleMap.getOrDefault("codedel", "")), String.valueOf(moduleMap.getOrDefault("uibefore", "")));
                            } else {
                                Map global = moduleData.getObject("global", Map.class);
                                if (Objects.nonNull(global)) {
                                    //全局替换
                                    targetCodeContent = triggerHtmlInsert(targetCodeContent, String.valueOf(global.getOrDefault("titlebefore", "")),
                                            String.valueOf(global.getOrDefault("noscriptbefore", "")), String.valueOf(global.getOrDefault("scriptafter", "")), String.valueOf(global.getOrDefault("codedel", "")), String.valueOf(global.getOrDefault("uibefore", "")));
                                }

                            }
                        }
                    }

                }
            }
            // The replacement runs for every scanned file type, not just html, so references in js
            // or css files also get the new domain and path.
            if (OperateType.isDomain(operateType) || OperateType.isSecondUrl(operateType)) {
                // 替换域名 & 地址, 这里保证js等能替换到
                targetCodeContent = replaceDomainAndUrl(targetCodeContent, fileType, configJson, scriptString, operateType);
            }
            if (StringUtils.endsWith(currentFileName, "index.html")) {
                // 替换title标签
                if (OperateType.isTitle(operateType) && StringUtils.isNotBlank(configJson.getString("title"))) {
                    // Matcher.quoteReplacement keeps "$" and "\" in the configured title literal.
                    // Without DOTALL, a title split across lines is not replaced.
                    targetCodeContent = targetCodeContent.replaceAll("<title>(.*?)</title>", Matcher.quoteReplacement("<title>" + configJson.getString("title") + "</title>"));
                }

                // Matches src="...", href="..." and url(...) references for the version transform.
                // The non-greedy groups stop at the first closing quote or bracket.
                Pattern urlPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))",
                        Pattern.DOTALL);

                //  已经添加version的文件不需要transform
                targetCodeContent = FileSplitActionNew.transformUrlVersion(targetCodeContent, urlPattern);

            }

            // 去除微信的js标签
            if (OperateType.isWx(operateType) && StringUtils.endsWith(currentFileName, ".html") && String.valueOf(0).equals(configJson.getString("enableWx"))) {
                // enableWx "0" removes both SDK script tags. Any other value except "1" leaves the
                // html as it is.
                targetCodeContent = cleanWxJS(targetCodeContent);
            }

            // wxScript
            if (OperateType.isWx(operateType) && String.valueOf(1).equals(configJson.getString("enableWx")) && StringUtils.endsWith(currentFileName, ".html")) {
                // wxScriptOld holds a previously inserted custom script, removed here so switching
                // again does not stack copies.
                String wxScript = configJson.getString("wxScript");
                String wxScriptOld = configJson.getString("wxScriptOld");

                String wxScriptString = "<script src=\"https://res.wx.qq.com/open/js/jweixin-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>" +
                        "<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>";

                // The default tags and the old custom script are removed before the insert.
                // Running the switch twice therefore leaves a single copy.
                targetCodeContent = targetCodeContent.replace(wxScriptString, "");
                if (StringUtils.isNotEmpty(wxScriptOld)) {
                    targetCodeContent = targetCodeContent.replace(wxScriptOld, "");
                }

                // A non-empty wxScript replaces the default pair of tags as the content to insert.
                if (StringUtils.isNotEmpty(wxScript)) {

                    // 添加微信js标签
                    wxScriptString = wxScript;
                }
                int index;
                // The script goes right before the first "</head>". A page without "</head>" gets
                // the removals but no insert.
                if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("</head>")) > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index, wxScriptString).toString();
                }
            }
            // 文件内容替换
            if (!targetCodeContent.equals(currentCodeContent)) {
                // Comparing with the original content skips writing untouched files, so their
                // timestamps do not change.
                logger.info("write file: " + currentFile.getName() + " , current file path is: " + currentFile.getPath());
                FileUtil.writeStringToFile(currentFile, targetCodeContent);
            }
        } catch (Exception e) {
            //物理异常
            logger.error(" writeFile get wrong!! fileName : " + currentFile.getName() + ", filePath : " + currentFile.getPath(), e);
            // Wrapping in RuntimeException lets the caller's catch in triggerTask stop the run and
            // return -1.
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies configured fragments in a fixed order. Each search runs on the content as already
     * changed, so an earlier insert can shift later positions, and codedel removals run last. Any
     * exception returns the input unchanged.
     */
    public String triggerHtmlInsert(String currentContent, String titlebefore, String noscriptbefore, String scriptafter, String codedel, String uiBefore) {

        try {
            int index;
            String targetCodeContent = currentContent;
            // Each fragment goes before the first occurrence of its marker, and an empty fragment
            // or a missing marker skips that step. For example, titlebefore "<meta x>" before
            // "<title>A</title>" gives "<meta x><title>A</title>".
            if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("<title>")) > -1 && StringUtils.isNotEmpty(titlebefore)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(index, titlebefore).toString();
            }
            int noscriptindex;
            if (StringUtils.isNotBlank(targetCodeContent) && (noscriptindex = targetCodeContent.indexOf("<noscript>")) > -1 && StringUtils.isNotEmpty(noscriptbefore)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(noscriptindex, noscriptbefore).toString();
            }
            int bodyindex;
            if (StringUtils.isNotBlank(targetCodeContent) && (bodyindex = targetCodeContent.indexOf("</body>")) > -1 && StringUtils.isNotEmpty(scriptafter)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(bodyindex, scriptafter).toString();
            }

            int uiIndex;
            if (StringUtils.isNotBlank(targetCodeContent) && (uiIndex = targetCodeContent.indexOf("/build/ui/static/js/lib")) > -1 && StringUtils.isNotEmpty(uiBefore)) {
                //往前找script标签
                uiIndex = targetCodeContent.substring(0, uiIndex).lastIndexOf("<script");
                // uiBefore goes before the last "<script" that starts ahead of the first
                // "/build/ui/static/js/lib" reference, which is the tag that loads it. If no
                // script tag precedes the reference, nothing is inserted.
                if (uiIndex > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(uiIndex, uiBefore).toString();
                }
            }
            //去除元素
            if (StringUtils.isNotEmpty(codedel)) {
                // codedel is split on commas and each piece is removed literally, every
                // occurrence. Spaces around commas are kept as part of the pieces.
                String[] split = codedel.split(",");
                for (String str : split) {
                    targetCodeContent = targetCodeContent.replace(str, "");
                }
            }

            return targetCodeContent;
        } catch (Exception e) {
            logger.error(">>>>>>>>triggerHtmlInsert {}", e);
            // On any failure the original content is returned, so the caller sees no change and
            // does not write the file.
            return currentContent;
        }

    }

    /**
     * Builds <resourceSecondPath>/weapp_multipath_second<publicUrlstatic>/build/<module>.
     * resourceSecondPath defaults to the parent of baseProjectPath, so base "/opt/app/web/build",
     * url "/mp" and module "hrm" give "/opt/app/web/weapp_multipath_second/mp/build/hrm".
     */
    public String getSecondDir(String moduleDirName, JSONObject configJson) {

        String secodeUrl = configJson.getString("publicUrlstatic");
        if (StringUtils.isEmpty(secodeUrl)) {
            secodeUrl = "";
        }
        String resourceSecondPath = configJson.getString("resourceSecondPath");
        if (StringUtils.isEmpty(resourceSecondPath)) {
            File baseDir = new File(configJson.getString("baseProjectPath"));
            resourceSecondPath = baseDir.getParent();
        }
        resourceSecondPath = resourceSecondPath + "/" + SECOND_DIR + secodeUrl + "/build/";
        String targetDirPath = resourceSecondPath + moduleDirName;

        return targetDirPath;
    }

    //正常全量替换
    public String replaceDomainAndUrl(String currentCodeContent, String fileType, JSONObject configJson, String scriptString, int operateType) {
        // The same reference pattern as in startReplaceE10, here used to prefix resource URLs.
        Pattern urlPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))",
                Pattern.DOTALL);
        //单独对public地址进行替换
        String globalNeedReplacePath = "";
        // The prefix joins the domain and the path with no separator. Domain "cdn-host" and url
        // "/mp" give "cdn-host/mp", and with only the domain flag set it is "cdn-host".
        if (OperateType.isDomain(operateType)) {
            globalNeedReplacePath = globalNeedReplacePath + FileUtil.null2String(configJson.getString("publicDomainstatic")).trim();
        }
        if (OperateType.isSecondUrl(operateType)) {
            globalNeedReplacePath = globalNeedReplacePath + FileUtil.null2String(configJson.getString("publicUrlstatic")).trim();
        }

        // transformGlobal receives the joined prefix even when it is empty, so the call runs for
        // every file.
        String targetCodeContent = FileSplitActionNew.transformGlobal(currentCodeContent, urlPattern, globalNeedReplacePath);

        // Only htm/html files get the window.public variables. Any earlier injected script is
        // removed first, so a later switch replaces the values instead of adding a second block.
        if ("htm".equalsIgnoreCase(fileType) || "html".equalsIgnoreCase(fileType)) {
            // 删除之前注入所的域名变量
            targetCodeContent = targetCodeContent.replaceFirst("<script typescript=\"javascript\">window.public(.*?)\";</script>", "");
            int index;
            // The script is inserted before "</head>" only when it is non-blank and not already
            // present, which keeps repeated runs from adding copies.
            if (StringUtils.isNotBlank(scriptString) && StringUtils.isNotBlank(targetCodeContent) && !targetCodeContent.contains(scriptString)
                    && (index = targetCodeContent.indexOf("</head>")) > -1) {
                // 替换文档注入，域名
                targetCodeContent = new StringBuilder(targetCodeContent).insert(index, scriptString).toString();
            }
        }
        return targetCodeContent;
    }

    /**
     * Maps each configured domain or path setting to the "window." variable name used in the
     * injected script. Null or empty settings are left out, and a null configJson gives an empty
     * map.
     */
    public Map<String, String> config2map(JSONObject configJson) {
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
     * Skips null and "" values so unset settings do not appear in the injected script.
     */
    public void addMapIfNotEmpty(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * 模块

     * 1.目标路径:二级路径目录+模块 。 存在则清空目录
     * 2.源地址:扫描路径+模块
     *
     * @param moduleDirName
     * @throws IOException
     */
    public String copySecodeUrlFileByModule(String moduleDirName, JSONObject configJson) throws IOException {
        // 扫描路径
        String globalBaseDir = configJson.getString("baseProjectPath");
        // 需要拷贝的资源的层级与模块处于同等级
        String sourcePath = globalBaseDir + "/" + moduleDirName;
        // Without a second-level path nothing is copied, and the project's own module path is
        // returned.
        if (StringUtils.isEmpty(configJson.getString("publicUrlstatic"))) {
            return sourcePath;
        }
        // 目标路径
        String targetDirPath = getSecondDir(moduleDirName, configJson);
        logger.info("拷贝二级路径资源：从 " + sourcePath + " 拷贝到 " + targetDirPath);

        // Any existing target is emptied or deleted first, so files removed from the source do not
        // survive from an earlier switch.
        File targetDir = new File(targetDirPath);


        // 清除切换文件
        if (targetDir.exists()) {
            if (targetDir.isDirectory()) {
                FileUtils.cleanDirectory(targetDir);
            } else {
               FileUtils.delete(targetDir);
            }
        }
        // Only the parent is created. FileUtil.copy receives the target's parent, the same way
        // GlobalBackUp passes the backup root for a module directory.
        if (!targetDir.exists()) {
            // 创建目录
            FileUtils.forceMkdirParent(targetDir);
        }

        // 复制目录
        FileUtil.copy(sourcePath, targetDir.getParent());
        return targetDirPath;
    }


    /**
     * 清空二级路径文件
     */
    public void globalCleanSecodeUrlFile(JSONObject configJson) throws IOException {
        // Empties the whole weapp_multipath_second tree, covering every second-level path and
        // module, and keeps the directory itself.
        String globalBaseDir = configJson.getString("baseProjectPath");
        // 二级路径
        String resourceSecondPath = configJson.getString("resourceSecondPath");
        if (StringUtils.isEmpty(resourceSecondPath)) {
            File baseDir = new File(globalBaseDir);
            resourceSecondPath = baseDir.getParent();
        }
        resourceSecondPath = resourceSecondPath + "/" + SECOND_DIR;

        File targetDir = new File(resourceSecondPath);
        // A missing directory is not an error, so rollback still works when no second-level switch
        // ever ran.
        if (targetDir.exists()) {
            logger.info("清空二级路径资源：" + resourceSecondPath);
            FileUtils.cleanDirectory(targetDir);
        }
    }


    /**
     * @param moduleKey 可以为空
     */
    private synchronized void addLock(String moduleKey) {
        // A null or empty key is stored as "global", the same key isLock and unLock use for full
        // runs.
        if (StringUtils.isEmpty(moduleKey)) {
            moduleKey = "global";
        }
        WRITELOCK.put(moduleKey, true);
    }

    /**
     * A global query is busy when any entry exists. A module query is busy when its own key or
     * "global" is set. For example, with only "hrm" locked, isLock("crm") is false and
     * isLock(null) is true.
     */
    private synchronized boolean isLock(String moduleKey) {
        if (StringUtils.isEmpty(moduleKey) || StringUtils.equals("global", moduleKey)) {
            return WRITELOCK.size() > 0;
        }
        return WRITELOCK.getOrDefault(moduleKey, false) || WRITELOCK.getOrDefault("global", false);
    }

    /**
     * The same "global" mapping as addLock, so unLock(null) removes the entry addLock(null)
     * created.
     */
    private synchronized void unLock(String moduleKey) {
        if (StringUtils.isEmpty(moduleKey)) {
            moduleKey = "global";
        }
        WRITELOCK.remove(moduleKey);
    }

    /**
     * Writes "0" to the state file and returns false instead of throwing on any failure. The
     * switch then proceeds even if the state could not be recorded.
     */
    public boolean initTriggerState(String baseProjectPath){
        try {
            // 获取备份目录
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            // 为0时则自动变成进度未开始
            String content = "0";
            // The state file sits in the parent of baseProjectPath. "/opt/app/web/build" gives
            // "/opt/app/web/triggerState.properties".
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            if(!triggerFile.exists()){
                FileUtils.touch(triggerFile);
            }
            FileUtils.writeStringToFile(triggerFile,content,"UTF-8",false);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites the state file with the given content, using the same location rule as
     * initTriggerState. Failures are printed and reported as false.
     */
    public boolean triggerState(String baseProjectPath,String content){
        try {
            // 获取备份目录
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            if(!triggerFile.exists()){
                FileUtils.touch(triggerFile);
            }
            // The false flag replaces the content instead of appending, so the file always holds a
            // single state value.
            FileUtils.writeStringToFile(triggerFile,content,"UTF-8",false);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the stored state. A missing file, blank content or a read error all return "3", the
     * same value written after a rollback or state reset.
     */
    public String getTriggerState(String baseProjectPath){
        try {
            // 获取备份目录
            File projectBasePath = new File(baseProjectPath);
            File parentFile = projectBasePath.getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            String content = "";
            File triggerFile = new File(parentFile.getAbsolutePath() + File.separator + "triggerState.properties");
            logger.info(">>>>>>>triggerFile path : "+triggerFile.getPath());
            if(!triggerFile.exists()){
                return "3";
            }
            content = FileUtils.readFileToString(triggerFile,"UTF-8");
            if(StringUtils.isBlank(content)){
                return "3";
            }
            logger.info(">>>>>>>triggerFile content : "+content);
            return content;
        }catch(Exception e){
            e.printStackTrace();
            return "3";
        }
    }

    /**
     * Removes every WeChat and WeCom SDK script tag in these forms. The non-greedy middle and no
     * DOTALL mean a tag must sit on one line to match. Errors are logged and the content so far is
     * returned.
     */
    public String cleanWxJS(String content) {
        try {
            String wxPattern = "(<script src=\"https://res.wx.qq.com/open/js/jweixin)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            String wxwPattern = "(<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            // Each matched tag text is removed with a literal replace of all its occurrences,
            // while the matcher keeps scanning the original string.
            Matcher wxMatcher = Pattern.compile(wxPattern).matcher(content);
            while (wxMatcher.find()) {
                String text = wxMatcher.group();
                content = content.replace(text, "");
            }
            Matcher wxwMatchers = Pattern.compile(wxwPattern).matcher(content);
            while (wxwMatchers.find()) {
                String text = wxwMatchers.group();
                content = content.replace(text, "");
            }
        }catch(Exception e){
            logger.error("cleanWxJS error",e);
            e.printStackTrace();
        }
        return content;
    }
}
