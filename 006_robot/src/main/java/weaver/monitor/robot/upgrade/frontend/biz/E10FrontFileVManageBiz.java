/*
 * Keeps timestamped snapshots of each module's packetversion.json and prunes static js/css files
 * that no retained snapshot references. doUpgrade selects the modules. doUpgradeByModule decides
 * whether a module uses versioned file names, and savePacketVersionAndDeleteOldVersionFiles then
 * copies the current manifest into a new snapshot, keeps the newest fileVersionCount snapshots and
 * moves older snapshots and unreferenced js/css files into the delete folder. Files in that folder
 * whose modification time is past historyFileRetentionDay are then deleted for good. Snapshot
 * order always comes from file modification times, newest first, so the copy and move steps set
 * those times on purpose.
 */
package weaver.monitor.robot.upgrade.frontend.biz;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.DelegateFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.upgrade.frontend.constant.Constant;
import weaver.monitor.robot.upgrade.frontend.entity.E10FrontFile;
import weaver.monitor.robot.upgrade.frontend.entity.E10FrontPacketVersion;
import weaver.monitor.robot.upgrade.frontend.util.DateUtil;
import weaver.monitor.robot.upgrade.frontend.util.FrontLogUtil;

/**
 * E10前端升级过程中，文件版本管理主业务流程
 *
 */
public class E10FrontFileVManageBiz
{

    /**
     * 目标目录-E10主程序/build目录路径
     */
    private final String      workDir;

    /**
     * JS/CSS/版本清单文件，保留最新的版本个数，不大于0时，默认为10
     */
    private int fileVersionCount     = 10;

    /**
     * 历史JS/CSS文件保留天数，不大于0时，默认为30天
     */
    private int historyFileRetentionDay = 30;

    /**
     * The stored absolute path is the prefix later removed from listed file paths with
     * String.replace, so it must match the form File.getAbsolutePath produces. Counts not above
     * zero keep the field defaults, for example (dir, 0, -1) gives 10 and 30.
     */
    public E10FrontFileVManageBiz(String workDir, int fileVersionCount, int historyFileRetentionDay)
    {
        File workDirFile = new File(workDir);
        if (!workDirFile.exists())
        {
            throw new IllegalArgumentException(
                    "【" + workDir + "】对应路径不存在");
        }
        this.workDir = workDirFile.getAbsolutePath();

        if (fileVersionCount > 0)
        {
            this.fileVersionCount = fileVersionCount;
        }
        if (historyFileRetentionDay > 0)
        {
            this.historyFileRetentionDay = historyFileRetentionDay;
        }
    }

    /**
     * 执行文件版本管理升级主流程
     *
     * @param moduleName        待升级模块的模块目录名，为空时，默认所有模块升级
     */
    public void doUpgrade(String moduleName)
    {
        FrontLogUtil.info("【E10FrontFileVManageBiz】文件版本管理升级开始, workDir【" + workDir + "】, moduleName"
                + "【" + moduleName + "】, fileVersionCount【" + fileVersionCount + "】, historyFileRetentionDay"
                + "【" + historyFileRetentionDay + "】");

        File parentFile = new File(this.workDir);
        // With no module name, every direct subdirectory becomes a module key, in whatever order
        // listFiles returns them.
        if (StringUtil.isEmpty(moduleName))
        {
            File[] moduleFiles = parentFile.listFiles(
                    File::isDirectory);
            // listFiles returns null on an I/O error, and in that case no module is processed.
            if (moduleFiles != null)
            {
                for (File file : moduleFiles)
                {
                    String moduleKey = file.getName();
                    this.doUpgradeByModule(moduleKey);
                }
            }
        }
        else
        {
            this.doUpgradeByModule(moduleName);
        }
        FrontLogUtil.info("【E10FrontFileVManageBiz】文件版本管理升级完成");
    }

    /**
     * 执行文件版本管理升级主流程-按模块
     *
     * @param moduleKey     模块key
     */
    private void doUpgradeByModule(String moduleKey)
    {
        //跳过.frontUpgrade目录
        if (".frontUpgrade".equals(moduleKey))
        {
            return;
        }

        String modulePath = this.workDir + File.separator + moduleKey;
        FrontLogUtil.info("【E10FrontFileVManageBiz】开始处理模块【" + moduleKey
                + "】, 目录【" + modulePath + "】");
        // A module that already has snapshots is processed without further checks. Without
        // snapshots, the module's library version map decides whether versioning applies.
        List<E10FrontPacketVersion> packetVersions = this.listPacketFiles(moduleKey);
        if (packetVersions == null || packetVersions.size() == 0)
        {
            File moduleDir = new File(modulePath);
            JSONObject moduleLibFileVersion = ModuleLibVersionBiz.getModuleLibFileVersion(
                    moduleDir);
            if (moduleLibFileVersion == null)
            {
                FrontLogUtil.info("【E10FrontFileVManageBiz】moduleLibFileVersion为空，"
                        + "该模块【" + moduleKey + "】无需升级");
                return;
            }

            //moduleLibFileVersion中有文件名不带8位版本后缀时，表明模块未启用多版本升级，此时无需做文件版本管理
            for (String libFilePath : moduleLibFileVersion.keySet())
            {
                // The pattern needs an underscore, 8 alphanumerics and a dot. For example
                // "static/js/main_ab12CD34.js" yields "ab12CD34", while "static/js/main.js" yields
                // null, and one such entry is enough to skip the whole module.
                String match = weaver.monitor.robot.upgrade.frontend.util.StringUtil.getMatch(libFilePath,
                        "_([a-zA-Z0-9]{8})\\.", 1);
                if (match == null)
                {
                    FrontLogUtil.info("【E10FrontFileVManageBiz】当前模块【"
                            + moduleKey + "】未启用多版本升级，无需做文件版本管理");
                    return;
                }
            }
        }

        // This point is reached when the module already has snapshots or when every library entry
        // carries an 8-character suffix.
        this.savePacketVersionAndDeleteOldVersionFiles(moduleKey);
    }

    /**
     * 保存packetVersion文件和删除旧版本静态资源文件
     *
     * @param moduleKey     模块key
     */
    private void savePacketVersionAndDeleteOldVersionFiles(String moduleKey)
    {
        // ①复制packetVersion.json到指定版本记录目录
        File packetVersionFile = new File(this.workDir + File.separator + moduleKey
                + File.separator + "packetversion.json");
        // Without a current packetversion.json in the module directory, nothing is copied or
        // pruned.
        if (!packetVersionFile.exists())
        {
            FrontLogUtil.info("【E10FrontFileVManageBiz】文件【"
                    + packetVersionFile.getAbsolutePath() + "】不存在");
            return;
        }
        // A false result means the content has not changed, so pruning only follows a new
        // snapshot. A copy failure throws out of doUpgrade and stops the remaining modules.
        if (!this.copyPacketVersionFile(moduleKey))
        {
            return;
        }

        // ②获取packetVersion文件列表，按修改时间逆序排列
        List<E10FrontPacketVersion> packetVersions = this.listPacketFiles(moduleKey);

        // With fewer snapshots than fileVersionCount nothing is pruned. With exactly that many,
        // the sublist of old snapshots is empty, but the js/css files are still checked against
        // all of them.
        if (packetVersions.size() < this.fileVersionCount)
        {
            return;
        }
        else
        {
            // ③删除多余版本记录文件，移动到deleteFiles目录
            List<E10FrontPacketVersion> deletePacketVersionFiles = packetVersions.subList(this.fileVersionCount,
                    packetVersions.size());
            // Index fileVersionCount onward holds the older snapshots. For example, 12 snapshots
            // with a count of 10 move indexes 10 and 11.
            this.deletePacketVersionDiskFiles(deletePacketVersionFiles);

            // ④获取本次需保留的packetVersion文件，获取所有需保留的js/css列表
            Set<String> packetPathList = new LinkedHashSet<>();
            List<E10FrontPacketVersion> remainPacketFiles = packetVersions.subList(0, this.fileVersionCount);
            for (E10FrontPacketVersion pv : remainPacketFiles)
            {
                try
                {
                    // Only the keys of each snapshot's JSON object are kept, and they are compared
                    // with the "/build/..." paths built below. A snapshot that fails to parse adds
                    // no keys, so files only it references are moved.
                    Map map = JSONObject.parseObject(pv.getPacketVersion(), Map.class);
                    packetPathList.addAll(map.keySet());
                }
                catch (Exception e)
                {
                    FrontLogUtil.error("【E10FrontFileVManageBiz】packetVersion转换为map出现异常", e);
                }
            }

            //⑤当前原始路径js、css文件，不在需保留js/css列表里的，移动到deleteFiles目录
            List<E10FrontFile> e10FrontFiles = this.listFrontFiles(
                    moduleKey);
            List<E10FrontFile> deleteFiles = new ArrayList<>();
            List<String> specialSuffixList = Arrays.asList(".map", ".LICENSE.txt");
            for (E10FrontFile frontFile : e10FrontFiles)
            {
                // Removing the workDir prefix leaves a path relative to the build directory that
                // starts with the module name.
                String filePath = frontFile.getFilePath().replace(this.workDir + File.separator,
                        "");

                // 特殊文件，去掉特殊后缀后再判断
                for (String specialSuffix : specialSuffixList)
                {
                    // Only the first matching suffix is removed, so "ui/static/js/a_1.js.map" is
                    // checked as "ui/static/js/a_1.js" and stays while its js file is referenced.
                    if (filePath.endsWith(specialSuffix))
                    {
                        filePath = filePath.substring(0, filePath.length() - specialSuffix.length());
                        break;
                    }
                }

                // On Windows "ui\\static\\js\\a.js" becomes "/build/ui/static/js/a.js". The
                // "/build/" prefix is fixed whatever the real name of workDir is.
                String packetPath = "/build/" + filePath.replace(File.separator,
                        "/");

                if (!packetPathList.contains(packetPath))
                {
                    deleteFiles.add(frontFile);
                }
            }
            // Files are moved, not deleted, and stay in the delete folder until
            // clearModuleHistoryData removes them.
            this.deleteFrontDiskFiles(deleteFiles);

            // ⑥删除超过指定天数的历史文件
            this.clearModuleHistoryData(moduleKey);
        }
    }

    /**
     * 复制packetversion.json
     *
     * @param moduleKey 模块名称
     * @return true: 复制packetVersion文件成功, false：packetVersion文件未发生变化，不需要复制
     */
    private boolean copyPacketVersionFile(String moduleKey)
    {
        File packetVersionFile = new File(this.workDir + File.separator + moduleKey
                + File.separator + "packetversion.json");

        //获取最新的packetVersion版本文件，和本次待复制packetVersion文件对比，如果完全一致，则无需再复制
        List<E10FrontPacketVersion> packetVersions = this.listPacketFiles(moduleKey);
        // The snapshot at index 0 is the newest by modification time. If the comparison fails, the
        // error is logged and the copy goes ahead.
        if (packetVersions != null && packetVersions.size() > 0)
        {
            E10FrontPacketVersion latestUpgradePacketVersion = packetVersions.get(0);
            File latestUpgradeFile = new File(latestUpgradePacketVersion.getFilePath());
            try
            {
                String latestUpgradeFileContent = FileUtils.readFileToString(latestUpgradeFile, "UTF-8");
                String packetVersionFileContent = FileUtils.readFileToString(packetVersionFile, "UTF-8");
                if (latestUpgradeFileContent.equals(packetVersionFileContent))
                {
                    FrontLogUtil.info("【E10FrontFileVManageBiz】本次升级文件"
                            + "【" + packetVersionFile.getAbsolutePath() + "】和上一次升级文件"
                            + "【" + latestUpgradeFile.getAbsolutePath() + "】内容一致，本次升级无需版本管理！");
                    return false;
                }
            }
            catch (Exception e)
            {
                FrontLogUtil.error("【E10FrontFileVManageBiz】文件对比失败", e);
            }
        }

        // The target is workDir/<packetVersionFiles>/<module>/packetversion_yyyyMMddHHmmss.json,
        // the folder that listPacketFiles reads.
        String targetVersionPath = this.workDir + File.separator + Constant.packetVersionFiles
                + File.separator + moduleKey + File.separator;
        String targetVersionName = "packetversion_" + DateUtil.formateDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss")
                + ".json";
        File targetFile = new File(targetVersionPath + File.separator + targetVersionName);

        try
        {
            FileUtils.copyFile(packetVersionFile, targetFile);
            // FileUtils.copyFile keeps the source's modification date, so the time is reset to now
            // to make this snapshot sort as the newest.
            targetFile.setLastModified(System.currentTimeMillis());
            FrontLogUtil.info("【E10FrontFileVManageBiz】复制文件【"
                    + packetVersionFile.getAbsolutePath() + "】到【" + targetFile.getAbsolutePath() +"】");
            return true;
        }
        catch (Exception e)
        {
            String msg = "【E10FrontFileVManageBiz】复制文件【" + packetVersionFile.getAbsolutePath() + "】到【"
                    + targetFile.getAbsolutePath() + "】时出现异常";
            FrontLogUtil.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * 返回模块目录下/static/js、/static/css目录下静态资源文件及修改时间
     */
    private List<E10FrontFile> listFrontFiles(String module)
    {
        // Separators on both sides match only directories named exactly static/js or static/css,
        // at any depth in the module; "static/jsx" does not match.
        String jsPath = File.separator + "static" + File.separator + "js"
                + File.separator;
        String cssPath = File.separator + "static" + File.separator + "css"
                + File.separator;
        DelegateFileFilter delegateFileFilter = new DelegateFileFilter(
                (file) -> file.isFile() && (file.getAbsolutePath().contains(jsPath) || file.getAbsolutePath()
                        .contains(cssPath)));

        // DirectoryFileFilter.INSTANCE makes the listing recurse into every subdirectory.
        Collection<File> listFiles = FileUtils.listFiles(
                new File(this.workDir + File.separator + module),
                delegateFileFilter, DirectoryFileFilter.INSTANCE);

        //创建视图对象
        return listFiles.stream().map((f) -> this.buildFrontFileBean(f, module))
                .collect(Collectors.toList());
    }

    /**
     * 查找packetVersion清单，按修改时间逆序排列
     *
     * @param moduleKey 模块key
     */
    private List<E10FrontPacketVersion> listPacketFiles(String moduleKey)
    {
        String moduleFolder = this.workDir + File.separator + Constant.packetVersionFiles
                + File.separator + moduleKey;
        File moduleFolderFile = new File(moduleFolder);
        // A null result means the module has never had a snapshot, and callers check for it.
        if (!moduleFolderFile.exists())
        {
            return null;
        }
        DelegateFileFilter delegateFileFilter = new DelegateFileFilter(
                (file) -> file.isFile() && file.getName().endsWith(".json"));

        Collection<File> listFiles = FileUtils.listFiles(
                moduleFolderFile,
                delegateFileFilter, DirectoryFileFilter.INSTANCE);

        //创建视图对象
        return listFiles.stream().map((f) -> this.buildPacketVersionBean(f, moduleKey)).filter(
                Objects::nonNull).sorted(
                Comparator.comparing(E10FrontPacketVersion::getLastModified).reversed()).collect(
                Collectors.toList());
    }

    /**
     * 将文件移动到deleteFiles目录
     *
     * @param deleteFiles js/css文件列表
     */
    private void deleteFrontDiskFiles(List<E10FrontFile> deleteFiles)
    {
        String deleteWorkDir = this.workDir + File.separator + Constant.deleteFileFolder;
        for (E10FrontFile deleteFile : deleteFiles)
        {
            String filePath = deleteFile.getFilePath();
            // For example, workDir/ui/static/js/a.js moves to
            // workDir/<deleteFileFolder>/ui/static/js/a.js, under the per-module folder that
            // clearModuleHistoryData scans.
            this.deleteFile(filePath, filePath.replace(this.workDir, deleteWorkDir));
        }
    }

    /**
     * 将packetVersion文件移动到deleteFiles目录
     *
     * @param deleteFiles packetVersion文件列表
     */
    private void deletePacketVersionDiskFiles(List<E10FrontPacketVersion> deleteFiles)
    {
        String deleteWorkDir = this.workDir + File.separator + Constant.deleteFileFolder;
        for (E10FrontPacketVersion deleteFile : deleteFiles)
        {
            String filePath = deleteFile.getFilePath();
            // The snapshot folder prefix is swapped for the delete folder, so
            // workDir/<packetVersionFiles>/ui/x.json lands in workDir/<deleteFileFolder>/ui/x.json
            // beside the module's moved js/css.
            String targetPath = filePath.replace(this.workDir + File.separator + Constant.packetVersionFiles,
                    deleteWorkDir);
            this.deleteFile(filePath, targetPath);
        }
    }

    /**
     * 删除文件，将文件移动到deleteFiles目录
     */
    private void deleteFile(String deleteSourcePath, String deleteTargetPath)
    {
        try
        {
            File sourceFile = new File(deleteSourcePath);
            // The source is touched before the move, so the retention period counts from the move
            // and not from the file's build time.
            sourceFile.setLastModified(System.currentTimeMillis());
            File targetFile = new File(
                    deleteTargetPath);
            // An existing target is renamed with a timestamped ".bak" suffix. If the rename fails,
            // moveFile throws because the target exists; that is logged below and the source stays
            // in place.
            if (targetFile.exists())
            {
                //将targetFile重命名，避免覆盖问题
                String bakTargetFilePath = targetFile.getAbsolutePath() + "_"
                        + DateUtil.formateDate(new Date(System.currentTimeMillis()), "yyyyMMddHHmmss")
                        + ".bak";
                if (targetFile.renameTo(new File(bakTargetFilePath)))
                {
                    FrontLogUtil.info("【E10FrontFileVManageBiz】目标文件已存在，目标文件名"
                            + "由【" + deleteTargetPath + "】改为【" + bakTargetFilePath + "】");
                }
            }
            FileUtils.moveFile(sourceFile, targetFile);
            FrontLogUtil.info("【E10FrontFileVManageBiz】移动文件【" + deleteSourcePath + "】"
                    + "到【" + deleteTargetPath + "】");
        }
        catch (IOException e)
        {
            // Each failure is logged per file, and the callers' loops carry on with the next file.
            FrontLogUtil.error("【E10FrontFileVManageBiz】移动文件报错", e);
        }
    }

    /**
     * 删除指定模块在deleteFiles目录中的历史文件，即"修改时间"早于historyFileRetentionDay天前的文件
     */
    private void clearModuleHistoryData(String moduleKey)
    {
        // The cutoff lies historyFileRetentionDay days back. AgeFileFilter with true accepts files
        // not newer than the cutoff, ".bak" files included, and it searches recursively.
        Date fileRententionDate = DateUtil.getBeforeDate(this.historyFileRetentionDay);
        FrontLogUtil.info(
                "【E10FrontFileVManageBiz】fileRententionDate: " + DateUtil.formateDate(fileRententionDate,
                        "yyyy-MM-dd HH:mm:ss"));
        File deleteModuleDir = new File(this.workDir + File.separator + Constant.deleteFileFolder
                + File.separator + moduleKey);
        if (deleteModuleDir.exists())
        {
            try
            {
                Collection<File> deleteFiles = FileUtils.listFiles(
                        deleteModuleDir,
                        new AgeFileFilter(fileRententionDate, true), DirectoryFileFilter.INSTANCE);
                for (File file : deleteFiles)
                {
                    long lastModified = file.lastModified();
                    // Files that fail to delete are skipped silently, and directories are left
                    // behind.
                    if (file.delete())
                    {
                        FrontLogUtil.info(
                                "【E10FrontFileVManageBiz】已删除历史文件，路径【" + file.getAbsolutePath()
                                        + "】【" + DateUtil.formateDate(new Date(lastModified),
                                        "yyyy-MM-dd HH:mm:ss") + "】");
                    }
                }
            }
            catch (Exception e)
            {
                FrontLogUtil.error("【E10FrontFileVManageBiz】clearHistoryData出现异常", e);
            }
        }
    }

    /**
     * 创建packetVersion文件模型对象
     *
     * @param packetVersionFile packetVersion文件
     * @param module            模块名称
     */
    private E10FrontPacketVersion buildPacketVersionBean(File packetVersionFile, String module)
    {
        if (!packetVersionFile.exists())
        {
            FrontLogUtil.info("【E10FrontFileVManageBiz】模块【" + packetVersionFile.getAbsolutePath()
                    + "】文件不存在");
            return null;
        }
        try
        {
            String fileToString = FileUtils.readFileToString(packetVersionFile, "UTF-8");
            // An empty file returns null and is dropped from the snapshot list. The whole content
            // is kept as a string and parsed only when pruning.
            if (fileToString != null && fileToString.length() > 0)
            {
                E10FrontPacketVersion packetVersion = new E10FrontPacketVersion();
                packetVersion.setPacketVersion(fileToString);
                packetVersion.setLastModified(new Timestamp(packetVersionFile.lastModified()));
                packetVersion.setModule(module);
                packetVersion.setFilePath(packetVersionFile.getAbsolutePath());
                return packetVersion;
            }
        }
        catch (Exception e)
        {
            FrontLogUtil.error("【E10FrontFileVManageBiz】文件读取异常", e);
            return null;
        }

        return null;
    }

    /**
     * 创建js/css模型
     *
     * @param file   js/css文件
     * @param module 模块名称
     */
    private E10FrontFile buildFrontFileBean(File file, String module)
    {
        E10FrontFile e10FrontFile = new E10FrontFile();
        e10FrontFile.setFilePath(file.getAbsolutePath());
        e10FrontFile.setLastModified(new Timestamp(file.lastModified()));
        // The module comes from the caller's key, not from the file's path.
        e10FrontFile.setModule(module);
        return e10FrontFile;
    }

}
