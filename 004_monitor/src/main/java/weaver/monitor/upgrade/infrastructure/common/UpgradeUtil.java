/*
 * Static helpers that run after an upgrade package has been unpacked under the temporary version
 * path. Each one rebuilds the package folder as "ecology_" plus the code of the task's first
 * package, so each assumes that list is not empty. One pass refreshes every front-end module found
 * in the build folder and may flag the environment as a baseline. A second reruns merge handling
 * after a supplementary install. A third upgrades front-end resources for one server and, in
 * container deployments, writes a time-stamped version file. The only state they share is the
 * static logger.
 */
package weaver.monitor.upgrade.infrastructure.common;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.weaver.common.distribution.genid.IdGenerator;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

import weaver.monitor.infracore.logger.UpgradeLogger;
import weaver.monitor.rule.base.frontend.FrontUpgradeUtil;
import weaver.monitor.rule.base.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.rule.common.ui.services.frontEle.FrontEleService;
import weaver.monitor.rule.common.ui.services.multipath.MultiPathTaskService;
import weaver.monitor.rule.common.ui.util.FrontResourceUpgradeUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.rule.common.util.CDNUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.EnvInfoHelper;
import weaver.monitor.upgrade.domain.UpPackageFile;
import weaver.monitor.upgrade.domain.UpProcess;
import weaver.monitor.upgrade.domain.UpTask;
import weaver.monitor.upgrade.microup.GCONSTUClient;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class UpgradeUtil {

    public static UpgradeLogger logger = new UpgradeLogger();

    public static void secondaryPathUpdate(UpTask upTask) {
        UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
        String buildPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator + "build";
        File buildFile = new File(buildPath);
        if (!buildFile.exists()) {
            return;
        }
        // Depth 1 lists only the direct subdirectories of build, leaving out META-INF. Each folder
        // name is treated as one front-end module name.
        List<File> fileList = FileUtil.loopFiles(buildFile, 1, afile -> afile.isDirectory() && !"META-INF".equals(afile.getName()));
        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }

        MultiPathTaskService multiPahtTaskService = new MultiPathTaskService();
        ModuleLibVersionBiz libVersionService = new ModuleLibVersionBiz();

        for (File file : fileList) {
            String fileName = file.getName();
            String moduleName = UpTask.projectToFolderMap.get(fileName);
            // A folder missing from projectToFolderMap, or mapped to a blank name, falls back to a
            // prefixed name. For example, folder "abc" becomes "weapp-abc".
            moduleName = StrUtil.isBlank(moduleName) ? "weapp-" + fileName : moduleName;
            logger.info("正在更新前端 " + moduleName + "二级路径");
            Map<String, Object> map = MapUtil.of("moduleKey", moduleName);
            // The manifest is handled for every module, before either replacement branch is
            // chosen.
            libVersionService.handleMainFest(map);
            // 配置了多级路径，或者是多域名
            if (FrontEleService.isMultiPath() || FrontEleService.isMultiDomain()) {
                logger.info(">>>>>>>配置多级路径，触发多级路径替换");
                multiPahtTaskService.triggerTaskModule(map);
            } else {
                // replace removes every "weapp-" occurrence, not only the prefix. For example,
                // "weapp-abc" becomes "abc", which is the key used for the front-element check.
                String module = moduleName.replace("weapp-", "");
                if (FrontEleService.isFrontEle(module)) {
                    logger.info(">>>>>>>未配置多级路径，触发代码块替换");
                    new FrontEleService().htmlBack(module);
                    // The insert gets the literal "1", a freshly generated id and the module name
                    // stripped of its prefix again.
                    new FrontEleService().triggerInsert("1", String.valueOf(IdGenerator.generate()), moduleName.replace("weapp-",""));
                }
            }
        }

        //触发CDN刷新
        String[] fileNames = fileList.stream().map(File::getName).toArray(String[]::new);
        // The CDN refresh runs once after the loop, with all module folder names, including
        // modules that had no replacement.
        CDNUtil.refreshCDN(fileNames);

        // 从配置文件读取是否基线包
        String labelDir = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator + "public" + File.separator + "packageDesc" + File.separator;
        // Only .properties files directly inside packageDesc are listed, and only the first one
        // found is read.
        List<File> files = FileUtil.loopFiles(new File(labelDir), 1,
                afile -> afile.isFile() && afile.getName().endsWith(".properties"));
        if (!Util.isEmpty(files)) {
            File file = files.get(0);
            String upgradeType = PropUtil.getProperties(file.getAbsolutePath(), "upgradeType");
            // Only an upgradeType of "0" changes the environment. Any other value, or a missing
            // file, leaves the baseline flag as it was and never sets it to false.
            if ("0".equals(upgradeType)) {
                EnvInfoHelper.setBaseLine(true);
            }
        }
    }


    /**
     * 补充安装成功后处理基础数据
     * @param upTask
     */
    public static void complementInstallDataProcess(UpTask upTask) {
        UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
        // Data is processed only when the supplementary install status is 2. For any other status
        // the method returns without doing anything.
        if (upTask.getAddInstallStatu() == 2) {
            String upPackageFilePath = UpFileUtil.formatLinuxPath(GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode());
            logger.info("升级自动补充安装成功，正在处理基础数据，处理路径：" + upPackageFilePath);
            boolean addServiceToMerge = ServiceUtil.addServiceToMerge(upPackageFilePath, upPackageFile.getPgCode());
            // A failed merge throws, so the caller's upgrade flow stops here instead of logging
            // success.
            if (!addServiceToMerge) {
                throw new RuntimeException("补充安装处理失败");
            }
            logger.info("补充安装处理成功");
        }
    }

    /**
     * 前端资源刷新
     * @param upTask
     * @param serverId
     */
    public static void frontendVersionRefresh(UpTask upTask, String serverId) {
        UpPackageFile upPackageFile = upTask.getUpgradePackages().get(0);
        String buildPath = GCONSTUClient.unzipVersionTempPath + "ecology_" + upPackageFile.getPgCode() + File.separator + "build";
        // The process for serverId is used without a null check, so the server must belong to this
        // task.
        UpProcess upProcess = upTask.getUpProcessById(serverId);
        UpServerInfo upServerInfo = upProcess.getUpServerInfo();
        String installPath = upServerInfo.getInstallPath();
        String machineId = upServerInfo.getMachineInfo().getId();
        File buildFile = new File(buildPath);
        if (!buildFile.exists()) {
            return;
        }
        List<File> fileList = FileUtil.loopFiles(buildFile, 1, afile -> afile.isDirectory() && !"META-INF".equals(afile.getName()));

        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }

        // With several module folders, the upgrade is called with null in place of a module name.
        // With exactly one folder, that folder's name is passed.
        if (fileList.size() > 1) {
            FrontUpgradeUtil.upgrade(installPath, null, machineId);
        } else {
            FrontUpgradeUtil.upgrade(installPath, fileList.get(0).getName(), machineId);
        }

        // 升级后更新前端合并资源配置文件
        FrontResourceUpgradeUtil frontResourceUpgradeUtil = new FrontResourceUpgradeUtil();
        try {
            // Any failure while updating the merged-resource config is rethrown as a
            // RuntimeException with a fixed message, and the original exception is not attached.
            frontResourceUpgradeUtil.updateConfigFileAfterUpgrade(fileList.stream().map(File::getName).collect(Collectors.toList()));
        } catch (Exception e) {
            throw new RuntimeException("前端服务合并资源清理失败，请联系林远处理");
        }

        if (ContainerUtil.isContainerDeploy()) {
            // 容器部署时将当前时间作为版本号写入前端服务的 version 文件
            try {
                // 取 e10-front 服务的安装路径
                UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
                List<UpServerInfo> upServerInfos = upServerInfoManager.getServerInfosByServerName("e10-front");
                UpServerInfo frontServerInfo = upServerInfos.get(0);
                // installPath is reassigned to the first server named e10-front, replacing the
                // path of the server being upgraded.
                installPath = UpFileUtil.formatLinuxPath(frontServerInfo.getInstallPath()) + File.separator;
                String versionFilePath = installPath + "version.txt";
                // Deleting, touching and then writing leaves the file holding only the new stamp.
                // The "yyyyMMddHHmm" pattern gives twelve digits, down to the minute.
                FileUtil.del(versionFilePath);
                FileUtil.touch(versionFilePath);

                String versionStr = DateUtil.format(new Date(), "yyyyMMddHHmm");
                FileUtil.writeUtf8String(versionStr, versionFilePath);
            } catch (Exception e) {
                // Every failure in this block ends here, including an empty e10-front list that
                // makes get(0) throw.
                throw new RuntimeException("版本文件写入失败，未找到前端服务，请联系林远处理");
            }
        }
    }


}
