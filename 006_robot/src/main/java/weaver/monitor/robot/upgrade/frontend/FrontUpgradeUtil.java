/*
 * Validates a build directory and an optional module, then runs the front-end upgrade in two
 * stages. upgrade normalizes both paths, calls refreshVersion to update html versions and the
 * module manifest, and then hands the parsed retention settings to
 * E10FrontFileVManageBiz.doUpgrade for per-module file version management. Invalid arguments throw
 * IllegalArgumentException, but a failure inside any stage is only logged, so the later stages and
 * the completion log still run. main is a local debugging harness that upgrades one module and
 * then calls a MultiPathService rollback with a hand-built config.
 */
package weaver.monitor.robot.upgrade.frontend;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import weaver.monitor.robot.core.util.StringUtil;
import weaver.monitor.robot.upgrade.frontend.biz.E10FrontFileVManageBiz;
import weaver.monitor.robot.upgrade.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.robot.upgrade.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.robot.upgrade.frontend.biz.MultiPathService;
import weaver.monitor.robot.upgrade.frontend.util.FrontLogUtil;
import weaver.monitor.robot.upgrade.frontend.util.FrontUtil;
import weaver.monitor.robot.upgrade.frontend.util.NumberUtil;

/**
 * 前端资源升级工具类，可在main方法中本地调试
 */
public class FrontUpgradeUtil
{
    public static void main(String[] args)
    {
        String workDir = "D:\\tmp\\robot\\front\\build";

        String moduleName = "ui";

        // The strings "3" and "1" are parsed inside upgrade, so this run keeps 3 manifest
        // snapshots and 1 day of history files.
        FrontUpgradeUtil.upgrade(workDir, moduleName, "3",
                "1");

        JSONObject configJson = new JSONObject();
        configJson.put("baseProjectPath", workDir);
        configJson.put("publicUrlstatic","/second");
        configJson.put("enableWx", "0");
        configJson.put("publicUrlapi", "");
        configJson.put("wxScriptOld", "");
        configJson.put("publicDomainstatic", "");
        configJson.put("title", "");
        configJson.put("publicUrlfileSource", "");
        configJson.put("wxScript", "");
        // 需要替换地址的文件后缀
        configJson.put("fileTypes", "html,htm,css");
        configJson.put("moduleKey", moduleName);
        MultiPathService multiPathService = new MultiPathService();
        multiPathService.rollback(configJson);
    }

    /**
     * 执行前端资源升级，主程序入口
     *
     * @param workDir              E10主程序build目录
     * @param moduleParam          待升级模块key或path，传空时默认全模块升级
     * @param fileVersionCount     保留静态资源文件的版本个数，默认为10
     * @param historyFileRetention 静态资源历史文件保留天数，默认为30
     */
    public static void upgrade(String workDir, String moduleParam, String fileVersionCount,
            String historyFileRetention)
    {
        // The key is mapped to a directory name before any check, so the checks below apply to the
        // mapped name; the raw parameter is only logged.
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);

        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】升级开始 -> workDir: 【"
                + workDir + "】, moduleParam: 【" + moduleParam + "】, moduleName: 【"
                + moduleName + "】, fileVersionCount: 【" + fileVersionCount
                + "】, historyFileRetention: 【" + historyFileRetention + "】");

        if (StringUtil.isEmpty(workDir))
        {
            throw new IllegalArgumentException("workDir不能为空");
        }
        // Only one trailing separator is removed, so "...\\build\\" becomes "...\\build".
        if (workDir.endsWith(File.separator))
        {
            workDir = workDir.substring(0, workDir.length() - 1);
        }

        File workDirFile = new File(workDir);
        if (!workDirFile.exists())
        {
            throw new IllegalArgumentException(
                    "【" + workDirFile.getAbsolutePath() + "】对应文件不存在");
        }
        if (!workDirFile.isDirectory())
        {
            throw new IllegalArgumentException(
                    "【" + workDirFile.getAbsolutePath() + "】不是目录");
        }
        // The absolute form is what every later concatenation uses, and E10FrontFileVManageBiz
        // strips this same prefix from listed file paths.
        workDir = workDirFile.getAbsolutePath();

        if (StringUtil.isNotEmpty(moduleName))
        {
            if (moduleName.startsWith(File.separator))
            {
                moduleName = moduleName.substring(1);
            }
            if (moduleName.endsWith(File.separator))
            {
                moduleName = moduleName.substring(0, moduleName.length() - 1);
            }
            File moduleDir = new File(workDir + File.separator + moduleName);
            if (!moduleDir.exists())
            {
                throw new IllegalArgumentException(
                        "【" + moduleDir.getAbsolutePath() + "】对应文件不存在");
            }
            if (!moduleDir.isDirectory())
            {
                throw new IllegalArgumentException(
                        "【" + moduleDir.getAbsolutePath() + "】不是目录");
            }
        }
        else
        {
            // An empty module name is normalized to null, which doUpgrade treats as every
            // subdirectory of workDir.
            moduleName = null;
        }

        // This runs before the version-management stage whatever its own outcome, because
        // refreshVersion logs its exceptions instead of throwing them.
        refreshVersion(workDir, moduleName);

        try
        {
            // 10 and 30 are passed as the defaults; values not above zero are replaced again by
            // the constructor's own defaults of 10 and 30.
            int versionCount = NumberUtil.parseInt(fileVersionCount, 10);
            int maxRetentionDay = NumberUtil.parseInt(historyFileRetention, 30);
            new E10FrontFileVManageBiz(workDir, versionCount, maxRetentionDay)
                    .doUpgrade(moduleName);
        }
        catch (Exception e)
        {
            // Swallowing the exception here lets the completion log below still be written; this
            // includes the RuntimeException thrown when a manifest copy fails.
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】文件版本管理升级出现异常：", e);
        }

        FrontLogUtil.info("【FrontUpgradeUtil.upgrade】升级完成\n");
    }

    /**
     * 刷新html版本及moduleversion.json
     *
     * @param workDirParam  E10主程序build目录
     * @param moduleParam   待写入模块key
     */
    public static void refreshVersion(String workDirParam, String moduleParam)
    {
        // refreshVersion can also be called on its own, and it checks only that the path exists,
        // not that it is a directory.
        File workDirFile = new File(workDirParam);
        String workDir = workDirParam;
        if (!workDirFile.exists())
        {
            throw new IllegalArgumentException(
                    "【" + workDir + "】对应路径不存在");
        }
        workDir = workDirFile.getAbsolutePath();
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);
        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】请求参数："
                + "workDirParam【" + workDirParam + "】, workDir【" + workDir + "】, "
                + "moduleParam【" + moduleParam + "】, moduleName【" + moduleName + "】");
        FrontLogUtil.printStackTrace();

        // The two steps use separate try blocks, so the moduleversion.json update still runs when
        // the html version refresh fails.
        try
        {
            E10FrontVCacheBiz.refreshCommonModuleVersion(workDir, moduleName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】刷新html版本出现异常：", e);
        }

        try
        {
            ModuleLibVersionBiz libVersionService = new ModuleLibVersionBiz();
            JSONObject configJson = new JSONObject();
            configJson.put("baseProjectPath", workDir);
            // Without a module, only baseProjectPath is sent, and handleMainFest receives no
            // moduleKey.
            if (StringUtil.isNotEmpty(moduleName))
            {
                configJson.put("moduleKey", moduleName);
            }
            libVersionService.handleMainFest(configJson);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FrontLogUtil.error("【FrontUpgradeUtil.upgrade】更新moduleversion.json出现异常：", e);
        }
        FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】操作完成\n");
    }

}
