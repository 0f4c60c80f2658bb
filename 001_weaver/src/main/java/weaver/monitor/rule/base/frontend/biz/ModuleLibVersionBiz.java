/*
 * Rebuilds the build folder's moduleversion.json, a map from front-end asset paths to version
 * strings, out of each module's asset-manifest.json. handleMainFest sends a request to every
 * server registered as e10-front, pointing baseProjectPath at that server's nginx/build folder.
 * asyncRequest either runs the rebuild in-process, when MonitorUtil accepts the ip, or posts it to
 * that ip. handleMainFestByModule then loads the existing file, merges one or all modules through
 * getModuleLibFileVersion and mergeVersion, and writes the file back only if its JSON text
 * changed.
 */
package weaver.monitor.rule.base.frontend.biz;

import static weaver.monitor.rule.base.frontend.constant.Constant.ASSET_MAINFEST;
import static weaver.monitor.rule.base.frontend.constant.Constant.MODULE_VERSION;
import static weaver.monitor.rule.base.frontend.constant.Constant.pathVersionRegex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.base.frontend.util.FrontLogUtil;
import weaver.monitor.rule.base.frontend.util.FrontUtil;
import weaver.monitor.rule.base.frontend.util.MonitorUtil;
import weaver.monitor.rule.base.frontend.util.StringUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;

public class ModuleLibVersionBiz {

    /**
     * Always reports status true, because per-server outcomes are only logged and never reach this
     * result. The same params map is reused for every server, with its baseProjectPath overwritten
     * before each call. A project key found in FrontUtil.projectToFolderMap is replaced by its
     * mapped value before dispatch.
     */
    public Map<String, Object> handleMainFest(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        String moduleKey = "";
        Object moduleKeys = params.get("moduleKey");
        if (Objects.nonNull(moduleKeys)) {
            moduleKey = String.valueOf(moduleKeys);
        }
        if (StringUtils.isNotEmpty(moduleKey) && FrontUtil.projectToFolderMap.containsKey(moduleKey)) {
            moduleKey = FrontUtil.projectToFolderMap.get(moduleKey);
            params.put("moduleKey", moduleKey);
        }
        // Servers are looked up by the fixed name e10-front; when none are found, nothing is
        // dispatched and the status is still true.
        List<ServerInfo> serverInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("e10-front");
        if (Objects.nonNull(serverInfoList) && serverInfoList.size() > 0) {
            for (int i = 0; i < serverInfoList.size(); i++) {
                ServerInfo serverInfo = serverInfoList.get(i);
                params.put("baseProjectPath", serverInfo.getServerDir() + File.separator + "nginx" + File.separator + "build");
                asyncRequest("triggerTaskLibVersion", serverInfo.getMachineInfo().getIp(), params);
            }
        }
        return result;
    }

    public void handLibVersion(Map<String, Object> params) {
        handleMainFestByModule(params);
    }

    /**
     * Returns true once the file is written or found unchanged, and false when any step throws. An
     * empty moduleKey, or one that FrontUtil.getModuleDirByKey maps to an empty or null dir, makes
     * it rescan every module folder.
     */
    public boolean handleMainFestByModule(Map<String, Object> params) {
        String baseProjectPath = String.valueOf(params.get("baseProjectPath"));
        String moduleKey = Objects.isNull(params.get("moduleKey")) ? "" : String.valueOf(params.get("moduleKey"));
        String moduleDirByKey = StringUtils.isNotEmpty(moduleKey) ? FrontUtil.getModuleDirByKey(moduleKey) : null;
        FrontLogUtil.info("【moduleversion.json】开始升级");
        FrontLogUtil.info("【moduleversion.json】参数, baseProjectPath【" + baseProjectPath + "】, moduleKey【" + moduleKey + "】, moduleDirByKey:【" + moduleDirByKey + "】");

        try {
            // A missing moduleversion.json is created empty here, so the first run starts with no
            // prior content.
            String content = libVersionContent(baseProjectPath);
            JSONObject libVersionContent = JSONObject.parseObject(content);

            // With nothing parsed, there is no prior state to patch, so the single-module shortcut
            // is dropped and all modules are scanned into a fresh object.
            if (Objects.isNull(libVersionContent)) {
                libVersionContent = new JSONObject();
                moduleDirByKey = "";
            }

            if (StringUtils.isEmpty(moduleDirByKey)) {
                File buildFolder = new File(baseProjectPath);
                // Only subfolders count as modules; .frontUpgrade is the upgrade folder named in
                // Constant.upgradeFolder and is skipped.
                File[] listFiles = buildFolder.listFiles((f) -> {
                    return f.isDirectory() && !f.getName().equals(".frontUpgrade");
                });
                if (listFiles != null) {
                    for (File file : listFiles) {
                        JSONObject jsonObject = getModuleLibFileVersion(file);
                        if (jsonObject != null) {
                            // The folder name is passed as the module key, and mergeVersion uses
                            // it to prune stale /build/<folder>/ entries.
                            mergeVersion(libVersionContent, jsonObject, file.getName());
                        } else {
                            FrontLogUtil.info("【moduleversion.json】moduleLibFileVersion为空，该模块【" + file.getName() + "】无需升级");
                        }
                    }
                }
            } else {
                File moduleFolder = new File(baseProjectPath + File.separator + moduleDirByKey);
                JSONObject jsonObject = getModuleLibFileVersion(moduleFolder);
                if (jsonObject != null) {
                    mergeVersion(libVersionContent, jsonObject, moduleDirByKey);
                } else {
                    FrontLogUtil.info("【moduleversion.json】moduleLibFileVersion为空，该模块【" + moduleDirByKey + "】无需升级");
                }
            }

            String newContent = libVersionContent.toJSONString();
            // Comparing serialized text avoids rewriting an unchanged file; when the file was just
            // created, content is null, so even an empty result "{}" gets written.
            if (!newContent.equals(content)) {
                FrontLogUtil.info("【moduleversion.json】升级完成");
                FileUtils.writeStringToFile(new File(baseProjectPath + File.separator + "moduleversion.json"), newContent, "UTF-8");
            } else {
                FrontLogUtil.info("【moduleversion.json】内容无变化，无需升级");
            }
            return true;
        } catch (Exception e) {
            FrontLogUtil.error("【moduleversion.json】升级出现异常", e);
        }
        return false;
    }

    /**
     * @Param：[sourceLibVersion, targetLibVersion, moduleKey]
     * @Description： sourceLibVersion 需要升级的版本
     * @Return: void
     */
    private void mergeVersion(JSONObject sourceLibVersion, JSONObject targetLibVersion, String moduleKey) {
        // Works in place on sourceLibVersion, in three steps for each module. First it drops
        // entries that are older hashed names of a target file, then it adds or updates the target
        // entries, then it deletes entries under /build/<moduleKey>/ that the manifest no longer
        // lists. Example: if the version found in "/build/a/main_ab12cd34.js" is "ab12cd34", its
        // base path is "/build/a/main.js". A source key "/build/a/main_00ff00ff.js" has that same
        // base, so it is removed before the new key is added.
        if (targetLibVersion != null) {
            for (Map.Entry<String, Object> targetEntry : targetLibVersion.entrySet()) {
                String targetFullPath = targetEntry.getKey();
                Object targetValue = targetEntry.getValue();
                String targetVersion = StringUtil.getMatch(targetFullPath, pathVersionRegex, 1);
                String targetPath = targetFullPath;
                // Keys without a hashed segment are compared by their full path as the base.
                if (targetVersion != null) {
                    targetPath = targetPath.replace("_" + targetVersion, "");
                }

                // 查找并删除旧路径- 移除所有相同路径的老版本
                Iterator<Map.Entry<String, Object>> iterator = sourceLibVersion.entrySet().iterator();
                // Removal goes through the iterator because the entry set is being walked;
                // removing from the map directly during this loop would break the iteration.
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> sourceEntry = iterator.next();
                    String sourceFullPath = sourceEntry.getKey();
                    String sourcePath = sourceFullPath;
                    String sourceVersion = StringUtil.getMatch(sourceFullPath, pathVersionRegex, 1);
                    if (sourceVersion != null) {
                        sourcePath = sourcePath.replace("_" + sourceVersion, "");
                    }
                    // The full-path check keeps the entry with the exact same key, which the next
                    // step updates in place.
                    if (targetPath.equals(sourcePath) && !targetFullPath.equals(sourceFullPath)) {
                        iterator.remove();
                        FrontLogUtil.info("【moduleversion.json】移除老路径: 【" + sourceFullPath + "】，老版本：【" + sourceEntry.getValue() + "】，对应新路径: 【" + targetFullPath + "】，对应新版本: 【" + targetValue + "】");
                    }
                }

                // 在json对象升级key,转路径是否存在,且版本是否不相同.
                if (sourceLibVersion.containsKey(targetFullPath)) {
                    // The stored value is compared as a string; getModuleLibFileVersion puts
                    // manifest versions as strings, so equal versions leave the entry untouched.
                    Object sourceValue = sourceLibVersion.get(targetFullPath).toString();
                    if (sourceValue != null && !sourceValue.equals(targetValue)) {
                        sourceLibVersion.put(targetFullPath, targetValue);
                        FrontLogUtil.info("【moduleversion.json】更新路径: " + targetFullPath + ", 值由【" + sourceValue + "】升级为【" + targetValue + "】");
                    }
                } else {
                    sourceLibVersion.put(targetFullPath, targetValue);
                    FrontLogUtil.info("【moduleversion.json】添加新路径: 【" + targetFullPath + "】，对应值【" + targetValue + "】");
                }
            }
            FrontLogUtil.info("【moduleversion.json】扫描模块【" + moduleKey + "】中已删除的文件---开始");

            // 遍历源资源版本 符合模块名开头 且 目标文件中不存在
            Iterator<Map.Entry<String, Object>> iterator = sourceLibVersion.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String nextKey = next.getKey();
                // Only keys with this module's /build/<moduleKey>/ prefix are candidates, so
                // entries of other modules and keys outside /build survive.
                if (nextKey.startsWith("/build/" + moduleKey + "/") && !targetLibVersion.containsKey(nextKey)) {
                    iterator.remove();
                    FrontLogUtil.info("【moduleversion.json】删除模块【" + moduleKey + "】中不存在的key【" + nextKey + "】");
                }
            }
            FrontLogUtil.info("【moduleversion.json】扫描模块【" + moduleKey + "】中已删除的文件---结束");
        }
    }

    /**
     * @Param：[moduleFolder]
     * @Description： 读取模块asset-manifest.json文件
     * @Return: JSONObject
     */
    public static JSONObject getModuleLibFileVersion(File moduleFolder) {
        // Builds a path-to-version map from the manifest's files object. A value carrying a query
        // version is split into key and version, e.g. "/build/a/x.js?v=123" gives key
        // "/build/a/x.js" with "123". Otherwise the whole value is the key and its hashed segment
        // the version, and values with neither are skipped. A missing file or any read or parse
        // failure yields null, which callers log as nothing to upgrade.
        String mainFestPath = moduleFolder.getAbsolutePath() + File.separator + ASSET_MAINFEST;
        try {
            File mainFestFile = new File(mainFestPath);
            if (mainFestFile.exists()) {
                String fileToString = FileUtils.readFileToString(mainFestFile, "UTF-8");
                JSONObject jsonObject = JSON.parseObject(fileToString);
                JSONObject files = jsonObject.getJSONObject("files");

                JSONObject moduleJson = new JSONObject();
                for (Map.Entry<String, Object> entry : files.entrySet()) {
                    final String value = String.valueOf(entry.getValue());
                    if (value.contains("?v=")) {
                        String[] splitArr = value.split("\\?v=");
                        moduleJson.put(splitArr[0], splitArr[1]);
                    } else {
                        String version = StringUtil.getMatch(value, pathVersionRegex, 1);
                        if (version != null) {
                            moduleJson.put(value, version);
                        }
                    }
                }
                return moduleJson;
            } else {
                FrontLogUtil.info("【" + mainFestPath + "】文件不存在");
            }
        } catch (Exception e) {
            FrontLogUtil.error("【" + mainFestPath + "】文件内容读取异常", e);
        }
        return null;
    }

    /**
     * Returns the raw text of moduleversion.json, or null after creating an empty file when it did
     * not exist; an IOException from either step goes to the caller.
     */
    private String libVersionContent(String basePath) throws IOException {
        File libVersionFile = new File(basePath + File.separator + MODULE_VERSION);
        if (libVersionFile.exists()) {
            return FileUtils.readFileToString(libVersionFile, "UTF-8");
        } else {
            libVersionFile.createNewFile();
            return null;
        }
    }

    /**
     * Runs the rebuild directly when MonitorUtil.isMonitor accepts the ip, so that path makes no
     * HTTP call. Otherwise it posts the action and params to that ip through HttpClient and only
     * logs the reply.
     */
    private void asyncRequest(String action, String ip, Map<String, Object> newParams) {
        FrontLogUtil.info("<<<<<<< sync : " + action + "  ip: " + ip + " " + JSONObject.toJSONString(newParams));
        FrontLogUtil.printStackTrace();
        boolean monitor = MonitorUtil.isMonitor(ip);
        if (monitor) {
            handLibVersion (newParams);
        } else {
            String s = HttpClient.doPostSecurityByIp(action, "e-monitor-robot-upgrade", ip, newParams, 10 * 60 * 1000, 5000);
            FrontLogUtil.info(">>>>>>>>> " + action + " result : " + s);
        }
    }

}
