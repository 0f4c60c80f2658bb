/*
 * Keeps moduleversion.json in a build folder in step with each module's asset-manifest.json.
 * handleLibVersion reads the stored JSON, creating an empty file when it is absent. It then works
 * on one module folder, the name MultiPathService returns for moduleKey, or on every subfolder
 * except the upgrade folder. For each, getModuleLibFileVersion turns the manifest's "files" values
 * into a map from path to version, and mergeVersion folds that map into the stored one. The result
 * is written back only when its JSON text differs from what was read.
 */
package weaver.monitor.robot.upgrade.frontend.biz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.robot.upgrade.frontend.constant.Constant;
import weaver.monitor.robot.upgrade.frontend.util.FrontLogUtil;

public class ModuleLibVersionBiz {

    /**
     * react文件路径中的版本号正则
     */
    public static final String pathVersionRegex = "_([a-zA-Z0-9]{8})\\.";
    /**
     * moduleLib文件
     */
    public static final String LIBVERSION = "moduleversion.json";

    /**
     * 获取mainfest文件的字符串
     */
    public static final String MAINFEST = "asset-manifest.json";

    /**
     * Runs handleLibVersion with only baseProjectPath set, so moduleKey is null.
     */
    public static void main(String[] args) {
        // todo 测试路径
        JSONObject configJson = new JSONObject();
        configJson.put("baseProjectPath", "D:\\tmp\\robot");
        new ModuleLibVersionBiz().handleLibVersion(configJson);
    }

    /**
     * Always reports status true: handleLibVersion catches its own errors and its result is not
     * read here.
     */
    public Map<String, Object> handleMainFest(JSONObject configJson){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        // 处理asset-manifest.json
        handleLibVersion(configJson);
        return result;
    }

    /**
     * 处理包含版本信息的asset-manifest.json
     *
     * @param configJson
     */
    public boolean handleLibVersion(JSONObject configJson) {
        String baseProjectPath = configJson.getString("baseProjectPath");
        String moduleKey = configJson.getString("moduleKey");
        String moduleDirByKey = new MultiPathService().getModuleDirByKey(moduleKey);
        FrontLogUtil.info("【moduleversion.json】升级开始，参数 -> baseProjectPath: "+ baseProjectPath +", moduleKey: " + moduleKey+", moduleDirByKey： " + moduleDirByKey);
        // Logs the whole caller chain, one frame per log entry, before any work starts.
        FrontLogUtil.printStackTrace();
        try {
            // 原始库版本文件
            String content = libVersionContent(baseProjectPath);
            // When parsing gives null, as for a freshly created empty file, the map starts empty
            // and moduleDirByKey is cleared, so every module is scanned rather than only the
            // requested one.
            JSONObject libVersionContent = JSONObject.parseObject(content);
            if (Objects.isNull(libVersionContent)){
                libVersionContent = new JSONObject();
                moduleDirByKey = "";
            }
            if (StringUtils.isEmpty(moduleDirByKey)){
                File buildFolder = new File(baseProjectPath);
                // Only direct subfolders count as modules, and the .frontUpgrade working folder is
                // excluded; listFiles gives null when baseProjectPath is not a readable directory,
                // hence the null check.
                File[] listFiles = buildFolder.listFiles(f -> f.isDirectory() && !(f.getName().equals(Constant.upgradeFolder)));
                if (listFiles != null){
                    for (File file : listFiles) {
                        JSONObject jsonObject = getModuleLibFileVersion(file);
                        if (jsonObject != null){
                            // The folder name becomes the module key, which mergeVersion uses to
                            // find stale "/build/<name>/" entries.
                            mergeVersion(libVersionContent,jsonObject,file.getName() );
                        } else {
                            FrontLogUtil.info("【moduleversion.json】moduleLibFileVersion为空，该模块【"+file.getName()+"】无需升级");
                        }
                    }
                }


            } else {
                File moduleFolder = new File(baseProjectPath+File.separator+moduleDirByKey);
                JSONObject jsonObject = getModuleLibFileVersion(moduleFolder);
                if (jsonObject != null){
                    mergeVersion(libVersionContent, jsonObject, moduleDirByKey);
                } else {
                    FrontLogUtil.info("【moduleversion.json】moduleLibFileVersion为空，该模块【"+moduleDirByKey+"】无需升级");
                }
            }

            // Comparing text skips rewriting an unchanged file; if content was null, equals is
            // false and the file is always written, and any textual difference, such as key order
            // or spacing, also causes a write.
            String newContent = libVersionContent.toJSONString();
            if (!newContent.equals(content)) {
                FrontLogUtil.info("【moduleversion.json】升级完成\n");
                FileUtils.writeStringToFile(new File(baseProjectPath + File.separator + LIBVERSION),newContent,"UTF-8");
            } else {
                FrontLogUtil.info("【moduleversion.json】内容无变化，无需升级\n");
            }
        } catch (Exception e) {
            // Any failure, including a failed write, is only logged, and the method still returns
            // true.
            FrontLogUtil.error("【moduleversion.json】升级出现异常",e);
        }

        return true;
    }

    /**
     * 使用目标JSON对象中的版本信息更新原JSON对象的版本信息，并移除原JSON对象中不存在路径的相关条目
     *
     * @param sourceLibVersion 原JSON对象，可能需要被更新其版本信息并移除某些条目
     * @param targetLibVersion 目标JSON对象，其版本信息将用于更新原JSON对象
     * @param moduleKey
     */
    private void mergeVersion(JSONObject sourceLibVersion, JSONObject targetLibVersion, String moduleKey) {
        if (targetLibVersion != null){

            /*
            遍历targetLibVersion中的每个条目，将其版本信息与sourceLibVersion中的版本信息进行更新，
            如果sourceLibVersion中不存在该路径，则将其添加到sourceLibVersion中
             */
            for (Map.Entry<String, Object> targetEntry : targetLibVersion.entrySet()) {
                String targetFullPath = targetEntry.getKey();
                Object targetValue = targetEntry.getValue();
                // 拿到targetPath的不包含版本号的路径
                String targetVersion = getMatch(targetFullPath, pathVersionRegex, 1);
                String targetPath = targetFullPath;
                if (targetVersion != null){
                    targetPath = targetPath.replace("_"+targetVersion,"");
                }

                /*
                sourceLibVersion 中移除那些在 targetLibVersion 中已经存在相同路径的旧条目
                 */
                Iterator<Map.Entry<String, Object>> iterator = sourceLibVersion.entrySet().iterator();
                // Every target key rescans the whole source map; removal must go through the
                // iterator, since removing from the map during entrySet iteration would throw
                // ConcurrentModificationException.
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> sourceEntry = iterator.next();
                    String sourceFullPath = sourceEntry.getKey();
                    String sourcePath = sourceFullPath;
                    // 获取版本号
                    String sourceVersion = getMatch(sourceFullPath, pathVersionRegex, 1);
                    if (sourceVersion != null) {
                        sourcePath = sourcePath.replace("_" + sourceVersion, "");
                    }

                    // 移除sourceLibVersion中老的路径
                    if (targetPath.equals(sourcePath) && !targetFullPath.equals(sourceFullPath)){
                        iterator.remove();
                        FrontLogUtil.info("【moduleversion.json】移除老路径: 【" + sourceFullPath + "】，老版本："+"【"+sourceEntry.getValue()+"】"+"，对应新路径: 【" + targetFullPath +"】，对应新版本: 【" + targetValue +"】");
                    }

                }


                /*
                遍历新的 source 对象中的条目，并将其更新到原始的 source 对象中
                 */
                // 根据targetFullPath，找到对应的sourceValue
                if (sourceLibVersion.containsKey(targetFullPath)){
                    // Both values come out as Strings for manifests read by
                    // getModuleLibFileVersion, so an unchanged version leaves the entry and the
                    // log untouched.
                    Object sourceValue = sourceLibVersion.get(targetFullPath).toString();
                    if (sourceValue != null && !sourceValue.equals(targetValue)){
                        sourceLibVersion.put(targetFullPath, targetValue);
                        FrontLogUtil.info("【moduleversion.json】更新路径: "+targetFullPath+", 值由"+"【" + sourceValue +"】"+"升级为"+"【"+targetValue+"】");
                    }
                } else {
                    sourceLibVersion.put(targetFullPath, targetValue);
                    FrontLogUtil.info("【moduleversion.json】添加新路径: " + "【" + targetFullPath +"】，" + "对应值【"+ targetValue +"】");

                }
            }

            /*
                移除模块中已删除的文件，即老版本中存在的，新版本中不存在的
                 */
            FrontLogUtil.info("【moduleversion.json】扫描模块【"+moduleKey+"】中已删除的文件---开始");
            // Runs once after all targets are merged: a key under "/build/<moduleKey>/" that the
            // manifest no longer lists, such as a deleted file, is removed, while keys of other
            // modules are left as they are.
            Iterator<Map.Entry<String, Object>> iterator = sourceLibVersion.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String nextKey = next.getKey();
                if (nextKey.startsWith("/build/"+moduleKey+"/")){
                    if (!targetLibVersion.containsKey(nextKey)){
                        iterator.remove();
                        FrontLogUtil.info("【moduleversion.json】删除模块【"+moduleKey+"】中不存在的key【"+nextKey+"】");
                    }
                }
            }
            FrontLogUtil.info("【moduleversion.json】扫描模块【"+moduleKey+"】中已删除的文件---结束");
        }
    }

    /**
     * 从指定的模块文件夹中提取库文件信息并返回一个JSON对象
     * @param moduleFolder
     * @return
     */
    public static JSONObject getModuleLibFileVersion(File moduleFolder) {
        String mainFestPath = moduleFolder.getAbsolutePath()+ File.separator+MAINFEST;
        try {
            File mainFestFile = new File(mainFestPath);
            if (mainFestFile.exists()) {
                String fileToString = FileUtils.readFileToString(mainFestFile, "UTF-8");
                JSONObject jsonObject = JSON.parseObject(fileToString);
                // Only the top-level "files" object is read; if it is missing, the resulting
                // exception is logged below and null is returned.
                JSONObject files = jsonObject.getJSONObject("files");
                JSONObject moduleJson = new JSONObject();
                for (Map.Entry<String, Object> entry : files.entrySet()) {
                    String value = String.valueOf(entry.getValue());
                    // Two value forms count: "path?v=ver" maps path to ver, e.g.
                    // "/build/m/lib.js?v=123" gives "/build/m/lib.js" -> "123"; otherwise the
                    // whole value is kept as the key with its file-name version, e.g.
                    // "/build/m/app_ab12cd34.js" -> "ab12cd34". Values with neither form are
                    // skipped.
                    if (value.contains("?v=")){
                        String[] splitArr = value.split("\\?v=");
                        moduleJson.put(splitArr[0], splitArr[1]);
                    } else {
                        String version = getMatch(value, pathVersionRegex,1);
                        if (version != null){
                            moduleJson.put(value, version);
                        }
                    }
                }
                // An empty object is still returned when nothing is versioned, and mergeVersion
                // then removes every stored key of that module; null means the manifest was
                // missing or unreadable.
                return moduleJson;
            } else {
                FrontLogUtil.info("【"+mainFestPath+"】文件不存在");
            }

        } catch (Exception e) {
            FrontLogUtil.error("【"+mainFestPath+"】文件内容读取异常", e);
        }
        return null;
    }


    /**
     * 使用指定的正则表达式模式匹配字符串，并返回匹配结果中的第一个分组
     * @param str 要匹配的字符串。
     * @param regex 正则表达式模式字符串，用于匹配字符串的特定部分。
     * @param groupsId 匹配结果中需要提取的分组ID。如果为0，则提取整个匹配段。
     * @return 成功找到匹配项并提取分组，则返回该分组ID对应的字符串；如果未找到匹配项，则返回null。
     */

    private static String getMatch(String str, String regex, int groupsId) {

        // The pattern is compiled on each call and only the first match is used; CANON_EQ makes
        // canonically equivalent Unicode sequences match.
        Pattern pa = Pattern.compile(regex, Pattern.CANON_EQ);
        String result = null;
        Matcher ma = pa.matcher(str);
        if (ma.find()) {
            result = ma.group(groupsId);
            return result;

        }
        return result;
    }


    /**
     * 读取文件的内容，文件不存在时创建空文件
     * @param basePath
     * @return 成功读取文件内容，则返回该文件内容转换成字符串方式；文件不存在时返回null
     * @throws IOException
     */
    public String libVersionContent(String basePath) throws IOException {
        File libVersionFile = new File(basePath + File.separator + LIBVERSION);

        if (libVersionFile.exists()) {
            return FileUtils.readFileToString(libVersionFile, "UTF-8");
        } else {
            // After creating the file, the method returns null, so handleLibVersion starts from an
            // empty map and the file gets content only at its final write.
            libVersionFile.createNewFile();
        }
        return null;

    }
}
