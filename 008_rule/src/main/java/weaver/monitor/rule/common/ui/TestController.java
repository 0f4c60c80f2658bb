/*
 * Runs test operations for the monitor. It packs a project directory into an archive when the
 * docker config marks the deployment as integrated, reports detected server encodings and time
 * zones, and runs a hook script. doPost picks the branch by operation name, wraps results in
 * HttpResponse, and returns null for unknown names. Two static checks screen the inputs that reach
 * the shell and the hook runner: isPlainName limits the project name to characters with no shell
 * meaning, and isInUpgradeFolder keeps hook paths inside the upgrade package directory.
 */
package weaver.monitor.rule.common.ui;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import hotswap.HookUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * 测试controller
 */
public class TestController extends BaseControl{

    public Object doPost(String operation, HttpServletRequest request, HttpServletResponse response, Map<String, Object> requestBody) {

        if ("testJob.json".equals(operation)){
            String projectName = (String)requestBody.get("projectName");
            String installPath = (String)requestBody.get("installPath");

            // A missing or empty isIntegrated setting counts as "0". The archive step runs only
            // when the setting is exactly "1"; otherwise the job reports success without doing
            // anything.
            String isIntegrated = StrUtil.emptyToDefault(
                    SharedUtility.getSetting(ConfigPath.DOCKER_CONFIG_PATH, "isIntegrated"), "0"
            );
            if (Objects.equals(isIntegrated, "1")){
                // projectName is placed unquoted into the tar command, so it is checked first. A
                // rejected name throws instead of returning an error response.
                if (!isPlainName(projectName)) {
                    throw new IllegalArgumentException(projectName + "文件同步失败");
                }
                String serverPath = ConfigPath.MOUNT_FILE_PATH + File.separator + "dockerserver" + File.separator + "ecology";
                // Example: for projectName "ecology" the command writes
                // serverPath/ecology_tmp.tar.gz from the directory ecology and leaves out the log,
                // logs, versionupgrade, commondb, sqlupgrade and languagepack entries.
                String cmd = StrUtil.format(
                        "tar -czf {}/{}_tmp.tar.gz {} --exclude=log --exclude=logs --exclude=versionupgrade --exclude=commondb --exclude=sqlupgrade --exclude=languagepack",
                        serverPath, projectName, projectName
                );
                try {
                    // Runs in the parent of installPath, so projectName is resolved relative to
                    // that directory; installPath /opt/app/ecology gives working directory
                    // /opt/app.
                    CommandUtil.execSystemCommand(cmd, FileUtil.getParent(installPath, 1));
                } catch (Exception e){
                    LoggerUtil.writeErrorLog(e, "文件同步失败");
                    throw new RuntimeException(projectName + "文件同步失败" + e.getMessage());
                }
                // Writing to a _tmp name first, then deleting the old archive and renaming with
                // overwrite true, keeps the previous archive if tar fails, because the exception
                // above skips these steps.
                FileUtil.del(serverPath + File.separator + projectName +".tar.gz");
                FileUtil.rename(new File(serverPath + File.separator + projectName + "_tmp.tar.gz"), projectName + ".tar.gz", true);
            }

            return HttpResponse.createInstance("任务成功");
        } else if ("testEncode.json".equals(operation)){
            // Starts as an empty list so that a failed detection is logged and still returns an
            // empty result instead of propagating the error.
            List<String> strings = Collections.emptyList();
            try {
                strings = ScanForSystemIssues.detectServerEncoding();
            } catch (Exception e){
                LoggerUtil.writeErrorLog(e, "编码检测失败");
            }
            return HttpResponse.createInstance(strings);
        } else if ("testZone.json".equals(operation)){
            List<String> strings = Collections.emptyList();
            try {
                // requestBody may be null in this branch, and a dbType that is not a String
                // becomes the empty string.
                Object dbTypeObj = requestBody == null ? null : requestBody.get("dbType");
                String dbType = dbTypeObj instanceof String ? (String) dbTypeObj : "";
                strings = ScanForSystemIssues.detectServerTimezone(Collections.emptyList(), dbType);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "时区检测失败");
            }
            return HttpResponse.createInstance(strings);
        } else if ("testHook.json".equals(operation)){
            String hookPath = (String)requestBody.get("hookPath");
            // An empty, unresolvable or outside path returns "error" without running anything.
            if (!isInUpgradeFolder(hookPath)) {
                return HttpResponse.createInstance("error");
            }
            try {
                HookUtil.execute("", hookPath);
            } catch (Exception e){
                LoggerUtil.writeErrorLog(e, "hook执行失败");
                return HttpResponse.createInstance("error");
            }
            return HttpResponse.createInstance("ok");
        }
        return null;
    }

    // 钩子目录、配置文件目录须位于升级包目录（versionupgrade）下
    public static boolean isInUpgradeFolder(String path) {
        if (StrUtil.isEmpty(path)) {
            return false;
        }
        try {
            // Both paths are canonicalised first, so ".." segments and symbolic links are resolved
            // before the prefix test. Path.startsWith compares whole name elements, so a sibling
            // such as versionupgrade2 does not match.
            return new File(path).getCanonicalFile().toPath().startsWith(new File(ConfigPath.VERSIONUPGRADE_PATH).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rejects empty names, "." and "..", names starting with "-" (which tar would read as an
     * option), and any name containing whitespace, control characters, path separators or listed
     * shell metacharacters; "ecology" passes, while "a b" and "x;y" fail.
     */
    private static boolean isPlainName(String name) {
        if (StrUtil.isEmpty(name) || ".".equals(name) || "..".equals(name) || name.startsWith("-")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (Character.isWhitespace(c) || Character.isISOControl(c) || "/\\;&|<>`$()'\"*?[]{}~#!".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
