/*
 * Runs a standalone rebuild on a local Windows build folder with no module name. It then triggers
 * a multi-path task directly through MultiPathService, using a "/second" static path and html, htm
 * and css file types.
 */
package weaver.monitor.rule.common.ui.services.multipath;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.base.frontend.FrontUpgradeUtil;

public class MultiPathTest {
    public static void main(String[] args) {
        String workDir = "D:\\tmp\\robot\\front\\build";
        String moduleName = null;
        FrontUpgradeUtil.upgrade(workDir, moduleName, null);
        JSONObject configJson = new JSONObject();
        configJson.put("baseProjectPath", workDir);
        configJson.put("publicUrlstatic", "/second");
        configJson.put("enableWx", "0");
        configJson.put("publicUrlapi", "");
        configJson.put("wxScriptOld", "");
        configJson.put("publicDomainstatic", "");
        configJson.put("title", "");
        configJson.put("publicUrlfileSource", "");
        configJson.put("wxScript", "");
        configJson.put("fileTypes", "html,htm,css");
        // A null moduleName is passed through unchanged as moduleKey.
        configJson.put("moduleKey", moduleName);

        // 多路由服务
        new MultiPathService().triggerTask(configJson);
    }

}
