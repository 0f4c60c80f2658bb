/*
 * Refreshes the front build folder either locally or through a machine's agent. When machineId
 * names a known machine other than the master monitor, upgrade posts the folder, module and
 * retention settings to that machine's agent, logs the reply and returns; otherwise it checks the
 * folders, runs refreshVersion (html versions, then moduleversion.json) and then file version
 * management. Only bad paths throw; failures inside each stage are logged and the next stage still
 * runs.
 */
package weaver.monitor.rule.base.frontend;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.base.frontend.biz.E10FrontFileVManageBiz;
import weaver.monitor.rule.base.frontend.biz.E10FrontVCacheBiz;
import weaver.monitor.rule.base.frontend.biz.ModuleLibVersionBiz;
import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.base.frontend.util.FrontUtil;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * Upgrade of the front resources (e10-front build folder): file versions, html versions and
 * moduleversion.json. On the platform's machine it runs here; on another machine its agent runs
 * it (action refreshFrontVersion of the upgrade plugin).
 */
public class FrontUpgradeUtil {

    /**
     * Sent to the agent and given to the local file version manager alike, so both ways keep the
     * same number of versions.
     */
    private static final int FILE_VERSION_COUNT = 10;
    private static final int HISTORY_FILE_RETENTION_DAY = 30;

    /**
     * Upgrades the module (all modules when moduleParam is empty) of the build folder workDir on
     * the machine machineId (the platform's machine when null).
     */
    public static void upgrade(String workDir, String moduleParam, String machineId) {
        // A null or unknown machineId leaves machineInfo null, which sends the work down the local
        // path.
        MachineInfo machineInfo = machineId == null ? null : MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo != null && !MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("installPath", workDir);
            params.put("moduleKey", moduleParam == null ? "" : moduleParam);
            params.put("fileVersionCount", String.valueOf(FILE_VERSION_COUNT));
            params.put("historyFileRetentionDay", String.valueOf(HISTORY_FILE_RETENTION_DAY));
            // The agent does the whole upgrade, so nothing here checks the folder; the reply is
            // only logged.
            String rs = HttpClient.doPostSecurity("refreshFrontVersion", "e-monitor-robot-upgrade", machineInfo.getIp(), params, 30 * 60 * 1000, 60000);
            FrontLogUtil.info("【FrontUpgradeUtil.upgrade】" + machineInfo.getIp() + " -> " + rs);
            return;
        }
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);
        // Dropping a trailing separator makes "/opt/build/" and "/opt/build" name the same folder.
        File workDirFile = new File(StringUtils.removeEnd(workDir, File.separator));
        if (!workDirFile.isDirectory()) {
            throw new IllegalArgumentException("【" + workDirFile.getAbsolutePath() + "】不是目录");
        }
        String dir = workDirFile.getAbsolutePath();
        if (StringUtils.isNotEmpty(moduleName)) {
            // Stripping separators at both ends turns "/app/" into "app", so new File(dir,
            // moduleName) stays under the build folder.
            moduleName = StringUtils.strip(moduleName, File.separator);
            if (!new File(dir, moduleName).isDirectory()) {
                throw new IllegalArgumentException("【" + new File(dir, moduleName).getAbsolutePath() + "】不是目录");
            }
        } else {
            // An empty module name becomes null, which both later calls take as all modules.
            moduleName = null;
        }
        // The html versions and moduleversion.json are refreshed before the file version manager
        // runs.
        refreshVersion(dir, moduleName);
        try {
            new E10FrontFileVManageBiz(dir, FILE_VERSION_COUNT, HISTORY_FILE_RETENTION_DAY).doUpgrade(moduleName);
        } catch (Exception e) {
            FrontLogUtil.info("【FrontUpgradeUtil.upgrade】文件版本管理升级出现异常：" + e);
        }
    }

    /**
     * Refreshes the html versions and moduleversion.json of the module (all when null).
     */
    public static void refreshVersion(String workDirParam, String moduleParam) {
        File workDirFile = new File(workDirParam);
        // Only existence is checked here, unlike upgrade, which demands a directory.
        if (!workDirFile.exists()) {
            throw new IllegalArgumentException("【" + workDirParam + "】对应路径不存在");
        }
        String workDir = workDirFile.getAbsolutePath();
        String moduleName = FrontUtil.getModuleDirByKey(moduleParam);
        try {
            E10FrontVCacheBiz.refreshCommonModuleVersion(workDir, moduleName);
        } catch (Exception e) {
            FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】刷新html版本出现异常：" + e);
        }
        // A separate try keeps moduleversion.json updated even when the html refresh failed.
        try {
            JSONObject configJson = new JSONObject();
            configJson.put("baseProjectPath", workDir);
            // moduleKey is left out of the config when no module is named.
            if (StringUtils.isNotEmpty(moduleName)) {
                configJson.put("moduleKey", moduleName);
            }
            new ModuleLibVersionBiz().handleMainFest(configJson);
        } catch (Exception e) {
            FrontLogUtil.info("【FrontUpgradeUtil.refreshVersion】更新moduleversion.json出现异常：" + e);
        }
    }
}
