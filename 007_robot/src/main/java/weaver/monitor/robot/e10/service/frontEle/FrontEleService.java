/*
 * Rewrites the index.html page of each front-end module under a build directory, driven by a JSON
 * config. Each module gets its own config or falls back to the "global" one. The untouched page is
 * kept as a backup copy and every edit starts from that copy, so edits do not pile up. The edits
 * insert snippets, delete listed strings, rewrite resource paths under a domain or sub-path,
 * version lib scripts and set or strip WeChat scripts. A module with no config is restored from
 * its backup instead. The task entry points report the outcome through sendTaskState, state "1" on
 * success and "2" on failure.
 */
package weaver.monitor.robot.e10.service.frontEle;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.netty.api.sendmsg.SendMsgProcessor;
import weaver.monitor.robot.e10.entity.OperateType;

public class FrontEleService {
    /**
     * Shared singleton logger for all instances of this service.
     */
    private static FrontEleLogger logger = FrontEleLogger.getInstance();
    public static final String INDEXHTML = "index.html";
    /**
     * Fallback parent for the backup folder used by moduleBack when basePath has no grandparent
     * directory.
     */
    public static final String SYS_TEM_DIR = System.getProperty("java.io.tmpdir") + "/";

    /**
     * Runs the module update for one module, or for every subdirectory of buildPath when module is
     * "global". No task state is sent here. status becomes true only if no module threw; on an
     * exception the modules already written stay changed.
     */
    public JSONObject triggerEleHtml(JSONObject configJson) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        String buildPath = configJson.getString("buildPath");
        String module = configJson.getString("module");
        boolean multiPathFlag = configJson.getBoolean("multiPathFlag");
        if (StringUtils.isEmpty(buildPath)) {
            logger.info(">>>>>>>>getBasePath is null");
            result.put("msg", "basePath is null");
            return result;
        }
        File projectFile = new File(buildPath);
        if (!projectFile.exists()) {
            result.put("msg", "projectFile not exists");
            return result;
        }
        try {
            // Any value other than "global", including null, is treated as a single module name.
            if (!"global".equals(module)) {
                triggerHtmlByModule(buildPath, module, multiPathFlag, configJson);
            } else {
                for (final File file : projectFile.listFiles()) {
                    if (file.isDirectory()) {
                        triggerHtmlByModule(buildPath, file.getName(), multiPathFlag, configJson);
                    }
                }
            }
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("msg", "异常" + e.getMessage());
        }
        return result;
    }

    /**
     * Updates every subdirectory of buildPath except those named in the JSON array moduleList,
     * then reports task state "1". A buildPath that does not exist still counts as success with
     * nothing changed. An empty buildPath or any thrown exception reports "2".
     */
    public JSONObject triggerEleByGlobal(JSONObject configJson) {
        logger.info(">>>>>> triggerEleByGlobal " + configJson.toJSONString());
        JSONObject result = new JSONObject();
        result.put("status", false);
        String basePath = configJson.getString("buildPath");
        String nodeip = configJson.getString("nodeip");
        String taskid = configJson.getString("taskid");
        if (StringUtils.isEmpty(basePath)) {
            sendTaskState(nodeip, taskid, "2");
            logger.info(">>>>>>>>getBasePath is null");
            result.put("msg", "basePath is null");
            return result;
        }
        boolean multiPathFlag = configJson.getBoolean("multiPathFlag");
        try {
            // moduleList arrives as a JSON string. If it is missing, the result is null and is
            // replaced by an empty list, so no module is skipped.
            List<String> moduleList = JSONObject.parseObject(configJson.getString("moduleList"), List.class);
            if (Objects.isNull(moduleList)) moduleList = new ArrayList<>();
            File projectFile = new File(basePath);
            if (projectFile.exists()) {
                for (final File file : projectFile.listFiles()) {
                    if (file.isDirectory() && !moduleList.contains(file.getName())) {
                        triggerHtmlByModule(basePath, file.getName(), multiPathFlag, configJson);
                    }
                }
            }
            sendTaskState(nodeip, taskid, "1");
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("msg", "异常" + e.getMessage());
            sendTaskState(nodeip, taskid, "2");
        }
        return result;
    }

    /**
     * Updates the single named module and reports "1" or "2" for the task. Unlike the other entry
     * points, it does not check buildPath first, so a bad path fails or is skipped inside
     * triggerHtmlByModule.
     */
    public JSONObject triggerEleByModule(JSONObject configJson) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        logger.info(">>>>>>triggerEleByModule " + JSONObject.toJSONString(configJson));
        String basePath = configJson.getString("buildPath");
        boolean multiPathFlag = configJson.getBoolean("multiPathFlag");
        String module = configJson.getString("module");
        String nodeip = configJson.getString("nodeip");
        String taskid = configJson.getString("taskid");
        try {
            triggerHtmlByModule(basePath, module, multiPathFlag, configJson);
            sendTaskState(nodeip, taskid, "1");
            result.put("status", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("msg", e.getMessage());
            sendTaskState(nodeip, taskid, "2");
        }
        return result;
    }

    /**
     * Picks the module's config and a source page, applies triggerHtmlInsert, and writes the
     * result to the page's target location. path and the config's buildPath are the same value in
     * every caller here. path locates the live page, and buildPath locates the backups. If the
     * page does not exist, nothing is written.
     */
    public void triggerHtmlByModule(String path, String module, boolean multiPathFlag, JSONObject configJson) throws Exception {
        String installPath = configJson.getString("installPath");
        String buildPath = configJson.getString("buildPath");
        if (StringUtils.isNotEmpty(path)) {
            String modulePath = path + File.separator + module;
            String htmlFilePath = modulePath + File.separator + INDEXHTML;
            File htmlFile = new File(htmlFilePath);
            JSONObject eleConfig = null;
            // The module's own entry is stored under a key equal to the module's directory name.
            // It holds a JSON string with keys such as titlebefore and codedel.
            String moduleConfig = configJson.getString(module);
            logger.info(">>>>>获取对应的模块配置 " + module + " " + moduleConfig);
            if (StringUtils.isNotEmpty(moduleConfig)) {
                eleConfig = JSONObject.parseObject(moduleConfig);
            } else {
                moduleConfig = configJson.getString("global");
                eleConfig = JSONObject.parseObject(moduleConfig);
            }
            // When neither the module key nor "global" yields a config, the page is restored from
            // its backup rather than edited.
            if (Objects.isNull(eleConfig)) {
                //走回退，不走更新
                reventFileByModule(module, configJson, multiPathFlag);
                return;
            }
            File srcFile = null;
            if (htmlFile.exists()) {
                //判断输入多级路径和不输入多级路径的地址
                if (multiPathFlag) {//存在多级路径
                    File buildDir = new File(buildPath);
                    File parentFile = buildDir.getParentFile().getParentFile();
                    String multiBackModuleDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module;
                    File multiBackDir = new File(multiBackModuleDir);
                    if (!multiBackDir.exists()) {
                        logger.info(">>>> 存在多级路径，但是未找到备份目录" + multiBackModuleDir);
                        return;
                    }
                    srcFile = new File(multiBackModuleDir + File.separator + INDEXHTML);
                } else {//不存在多路径，域名赋值多路径操作
                    String multiDomain = configJson.getString("publicDomainstatic");
                    if (StringUtils.isNotEmpty(multiDomain)) {
                        File buildDir = new File(buildPath);
                        File parentFile = buildDir.getParentFile().getParentFile();
                        String multiBackModuleDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module;
                        File multiBackDir = new File(multiBackModuleDir);
                        logger.info(">>>>>>>>>multiBackModuleDir " + multiBackModuleDir);
                        if (multiBackDir.exists()) {
                            srcFile = new File(multiBackModuleDir + File.separator + INDEXHTML);
                        } else {
                            logger.info(">>>> 存在多级域名，但是未找到备份目录" + multiBackModuleDir);
                            return;
                        }
                    } else {
                        // Plain mode keeps its pristine copy under
                        // installPath/weapp_frontele_back/<module>. On the first run, the current
                        // page is copied there before editing. Later runs read that copy, so
                        // repeated runs give the same output instead of inserting the snippets
                        // again.
                        File backUpDir = new File(installPath + File.separator + "weapp_frontele_back");
                        if (!backUpDir.exists()) {
                            FileUtils.forceMkdir(backUpDir);
                        }
                        String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
                        String targetFilePath = backUpDirAbsolutePath + File.separator + module + File.separator + INDEXHTML;
                        //获取备份文件地址
                        srcFile = new File(targetFilePath);
                        if (!srcFile.exists()) {//如果没有备份文件，拷贝一份
                            FileUtils.copyFile(htmlFile, srcFile);
                        }
                    }

                }
                // The edits are always applied to the backup text, never to the live page. Any
                // earlier edits in the live page are therefore replaced rather than added to.
                String currentContent = FileUtils.readFileToString(srcFile);
                //开始匹配对应的内容信息,进行插入的操作
                String targetCodeContent = triggerHtmlInsert(currentContent,
                        String.valueOf(eleConfig.getOrDefault("titlebefore", "")),
                        String.valueOf(eleConfig.getOrDefault("noscriptbefore", "")),
                        String.valueOf(eleConfig.getOrDefault("scriptafter", "")),
                        String.valueOf(eleConfig.getOrDefault("codedel", "")),
                        String.valueOf(eleConfig.getOrDefault("uibefore", "")),
                        multiPathFlag, configJson);
                // Multi-path output goes to a second tree beside the build directory, and the live
                // page stays as it is. publicUrlstatic is appended with no separator, so "/sp"
                // gives <parent>/weapp_multipath_second/sp/build/<module>/index.html.
                if (multiPathFlag) {
                    //将下一级的目录改一下
                    String secondeUtl = configJson.getString("publicUrlstatic");
                    File parentFile = new File(path).getParentFile();
                    String secondevDir = parentFile.getAbsolutePath() + File.separator + "weapp_multipath_second" + secondeUtl + "/build";
                    String secondevFilePath = secondevDir + File.separator + module + File.separator + INDEXHTML;
                    logger.info(">>>>>secondevFilePath " + secondevFilePath);
                    FileUtils.writeStringToFile(new File(secondevFilePath), targetCodeContent);
                } else {
                    //覆盖原有的信息
                    FileUtils.writeStringToFile(htmlFile, targetCodeContent);
                }
            } else {
                logger.info(">>>>>>>triggerHtmlByModule未查询到htmlFile" + htmlFilePath);
            }
        }
    }

    /**
     * Restores a module's index.html from its backup. With multi-path or a domain set, the backup
     * text is rewritten through startMultiPathReplace before it is written. In plain mode it is
     * copied as is. Any failure is rethrown unchecked, so the calling entry point reports status
     * false or state "2".
     */
    public void reventFileByModule(String module, JSONObject configJson, boolean multiPath) {
        try {
            //获取备份目录
            String installPath = configJson.getString("installPath");
            String buildPath = configJson.getString("buildPath");
            String multiDomain = configJson.getString("publicDomainstatic");
            String secondeUtl = configJson.getString("publicUrlstatic");
            File backDir = null;
            File tarDir = null;
            // The backup location follows the same rule as triggerHtmlByModule. Multi-path or
            // domain mode uses weapp_multipath_backup two levels above buildPath. Otherwise it
            // uses installPath/weapp_frontele_back.
            if (multiPath || StringUtils.isNotEmpty(multiDomain)) {
                File parentFile = new File(buildPath).getParentFile().getParentFile();
                backDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_backup" + File.separator + module);
            } else {
                backDir = new File(installPath + File.separator + "weapp_frontele_back" + File.separator + module);
            }
            //目标模块目录
            if (multiPath) {
                File parentFile = new File(buildPath).getParentFile();
                tarDir = new File(parentFile.getAbsolutePath() + File.separator + "weapp_multipath_second" + secondeUtl + "/build" + File.separator + module);
            } else {
                tarDir = new File(buildPath + File.separator + module);
            }
            logger.info("reventFileByModule，backDir to target" + backDir.getPath() + " " + tarDir.getPath());
            if (backDir == null || !backDir.exists()) return;
            if (!backDir.exists()) return;
            //对比，从backDir里面拿取出index.html文件信息，发现存在则进行覆盖，然后对备份目录的文件加上时间信息
            String tarFilePath = tarDir.getAbsolutePath() + File.separator + INDEXHTML;
            String backIndex = backDir + File.separator + INDEXHTML;
            File backIndexFile = new File(backIndex);
            if (backIndexFile.exists()) {
                logger.info("backdir file : " + backIndex);
                if (multiPath) {
                    //进行操作
                    String content = FileUtils.readFileToString(backIndexFile);
                    String replacedContent = startMultiPathReplace(content, configJson);
                    //然后输出到文件中
                    FileUtils.writeStringToFile(new File(tarFilePath), replacedContent);
                } else if (StringUtils.isNotEmpty(multiDomain)) {
                    //进行操作
                    String content = FileUtils.readFileToString(backIndexFile);
                    String replacedContent = startMultiPathReplace(content, configJson);
                    //然后输出到文件中
                    FileUtils.writeStringToFile(new File(tarFilePath), replacedContent);
                } else {
                    // After a plain restore, the backup is renamed to index<yyyyMMddHHmmss>.html.
                    // The next update then finds no backup and takes a fresh copy of the restored
                    // page. That copy becomes the new pristine source.
                    FileUtil.copy(backIndexFile, new File(tarFilePath), true);
                    backIndexFile.renameTo(new File(backDir + File.separator + "index" + getFormatDateTime(new Date(), "yyyyMMddHHmmss") + ".html"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. The pattern used here gives a 14-digit stamp.
     */
    public static String getFormatDateTime(Date date, String formatPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
        return sdf.format(date);
    }

    /**
     * Applies the snippet edits in a fixed order: titlebefore, noscriptbefore, scriptafter,
     * uiBefore, codedel, and finally the multi-path rewrite. Each position is searched again in
     * the updated text, so earlier insertions cannot shift later ones to the wrong spot. Every
     * snippet goes directly before the first match of its marker. Empty snippets and missing
     * markers are skipped.
     */
    public String triggerHtmlInsert(String currentContent, String titlebefore, String noscriptbefore, String scriptafter, String codedel, String uiBefore, boolean multiPathFlag, JSONObject configJson) {
        int index;
        int noscriptindex;
        int bodyindex;
        int uiIndex;
        String targetCodeContent = currentContent;
        if (StringUtils.isNotBlank(targetCodeContent)) {
            if ((index = targetCodeContent.indexOf("<title>")) > -1 && StringUtils.isNotEmpty(titlebefore)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(index, titlebefore).toString();
            }
        }
        if (StringUtils.isNotBlank(targetCodeContent)) {
            if ((noscriptindex = targetCodeContent.indexOf("<noscript>")) > -1 && StringUtils.isNotEmpty(noscriptbefore)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(noscriptindex, noscriptbefore).toString();
            }
        }
        if (StringUtils.isNotBlank(targetCodeContent)) {
            if ((bodyindex = targetCodeContent.indexOf("</body>")) > -1 && StringUtils.isNotEmpty(scriptafter)) {
                targetCodeContent = new StringBuilder(targetCodeContent).insert(bodyindex, scriptafter).toString();
            }
        }

        if (StringUtils.isNotBlank(targetCodeContent)) {
            //获取第一个ui lib脚本路径子串
            if ((uiIndex = targetCodeContent.indexOf("/build/ui/static/js/lib")) > -1 && StringUtils.isNotEmpty(uiBefore)) {
                //最后一个 "<script" 子串部分
                uiIndex = targetCodeContent.substring(0, uiIndex).lastIndexOf("<script");
                //然后再插入对应的相关的数据
                if (uiIndex > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(uiIndex, uiBefore).toString();
                }
            }
        }

        // codedel is a comma-separated list. Every literal occurrence of each item is removed,
        // including text that was just inserted above.
        if (StringUtils.isNotEmpty(codedel)) {
            String[] split = codedel.split(",");
            for (String str : split) {
                targetCodeContent = targetCodeContent.replace(str, "");
            }
        }

        //如果存在多级路径或多级域名信息，那么将config转成map，然后组装数据进行替换
        if (multiPathFlag || StringUtils.isNotEmpty(configJson.getString("publicDomainstatic"))) {
            targetCodeContent = startMultiPathReplace(targetCodeContent, configJson);
        }
        return targetCodeContent;
    }


    /**
     * Maps null to an empty string and any other value to String.valueOf.
     */
    public String nullToString(Object param) {
        String paramStr = Objects.isNull(param) ? "" : String.valueOf(param);
        return paramStr;
    }

    /**
     * Saves basePath/<module>/index.html into weapp_frontele_back, two levels above basePath. If
     * basePath has no parent or grandparent, the temp directory is used instead. This folder is
     * not the installPath-based one that triggerHtmlByModule reads. An existing backup for the
     * module is deleted first, so the saved copy always reflects the current page. Errors are
     * logged and not rethrown.
     */
    public void moduleBack(String basePath, String moduleDirName) {
        try {
            File projectBasePath = new File(basePath);
            File parentFile = projectBasePath.getParentFile() == null ? null : projectBasePath.getParentFile().getParentFile();
            if (parentFile == null) {
                parentFile = new File(SYS_TEM_DIR);
            }
            File backUpDir = new File(parentFile, "weapp_frontele_back");
            if (!backUpDir.exists()) {
                FileUtils.forceMkdir(backUpDir);
            }
            String backUpDirAbsolutePath = backUpDir.getAbsolutePath();
            String sourceDirPath = basePath + File.separator + moduleDirName + File.separator + INDEXHTML;
            File targetDir = new File(backUpDir, moduleDirName);
            if (targetDir.exists()) {
                FileUtils.deleteDirectory(targetDir);
                logger.info("已存在备份文件，删除。");
            }
            FileUtils.forceMkdir(new File(backUpDirAbsolutePath));
            weaver.monitor.robot.e10.util.FileUtil.copy(sourceDirPath, targetDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(">>>>>>>>>>> 备份失败{}", e);
        }
    }

    /**
     * Restores every module found as a subdirectory of backDir into tarDir/<name>/index.html.
     * Subdirectories without an index.html are skipped. The mode is chosen per request: a
     * non-empty publicUrlstatic or publicDomainstatic causes the rewrite, and otherwise a plain
     * copy with a timestamp rename is done. A missing backDir or tarDir returns status true with a
     * message. An exception leaves status false and adds no message.
     */
    public JSONObject rollbackEleConfig(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            String backDir = jsonObject.getString("backDir");
            String tarDir = jsonObject.getString("tarDir");
            String publicUrlstatic = jsonObject.getString("publicUrlstatic");
            String publicDomainstatic = jsonObject.getString("publicDomainstatic");
            File backUpDir = new File(backDir);
            File targDir = new File(tarDir);
            if (!backUpDir.exists() || !targDir.exists()) {
                logger.info(">>>>>备份目录不存在");
                result.put("status", true);
                result.put("msg", "备份目录不存在");
                return result;
            }
            if (backUpDir.exists()) {
                for (File file :
                        backUpDir.listFiles()) {
                    if (file.isDirectory()) {
                        String tarFilePath = targDir.getAbsolutePath() + File.separator + file.getName() + File.separator + INDEXHTML;
                        String backIndex = file.getAbsolutePath() + File.separator + INDEXHTML;
                        File backIndexFile = new File(backIndex);
                        if (backIndexFile.exists()) {
                            //进行操作
                            //多级路径
                            if (StringUtils.isNotEmpty(publicUrlstatic)) {//存在多级路径
                                //进行处理
                                String content = FileUtils.readFileToString(backIndexFile);
                                String replacedContent = startMultiPathReplace(content, jsonObject);
                                //然后输出到文件中
                                FileUtils.writeStringToFile(new File(tarFilePath), replacedContent);
                            } else if (StringUtils.isNotEmpty(publicDomainstatic)) {//存在多级域名
                                //进行处理
                                String content = FileUtils.readFileToString(backIndexFile);
                                String replacedContent = startMultiPathReplace(content, jsonObject);
                                //然后输出到文件中
                                FileUtils.writeStringToFile(new File(tarFilePath), replacedContent);
                            } else {
                                FileUtil.copy(backIndexFile, new File(tarFilePath), true);
                                backIndexFile.renameTo(new File(file.getAbsolutePath() + File.separator + "index" + getFormatDateTime(new Date(), "yyyyMMddHHmmss") + ".html"));
                            }
                        }
                    }
                }
            }
            result.put("status", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the file at srcPath into tarDir under the same name, creating tarDir if needed. A
     * missing source file is not an error, so status is still true.
     */
    public JSONObject backFileByModule(String srcPath, String tarDir) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        try {
            logger.info(">>>>>backFileByModule " + srcPath + " " + tarDir);
            File file = new File(srcPath);
            if (file.exists()) {
                File targetDir = new File(tarDir);
                if (!targetDir.exists()) targetDir.mkdirs();
                FileUtils.copyFileToDirectory(file, targetDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info(">>>backFileByModule error");
            return result;
        }
        result.put("status", true);
        return result;
    }

    /**
     * Lists the names of the subdirectories of basePath under "data". When basePath does not
     * exist, "data" is absent and the result is an empty object.
     */
    public JSONObject triggerEleDirList(JSONObject jsonObject) {
        JSONObject result = new JSONObject();
        List<String> list = new ArrayList<>();
        String basePath = jsonObject.getString("basePath");
        logger.info(">>>> basePath " + basePath);
        File projectFile = new File(basePath);
        if (projectFile.exists()) {
            for (final File file : projectFile.listFiles()) {
                if (file.isDirectory()) {
                    list.add(file.getName());
                }
            }
            result.put("data", list);
        }
        return result;
    }

    /**
     * Reports a task state to the server. The callers here use "1" for success and "2" for
     * failure. Nothing is sent when ip or taskId is empty, which lets the trigger methods run
     * without a task.
     */
    public void sendTaskState(String ip, String taskId, String state) {
        logger.info(">>>>>>sendTaskState  " + ip + " " + taskId + " " + state);
        if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(taskId)) return;
        Map<String, String> mapData = new HashMap<>();
        mapData.put("nodeip", ip);
        mapData.put("taskid", taskId);
        mapData.put("state", state);
        SendMsgProcessor.getInstance().sendDataToServer("ui", "FrontEleHandler", mapData);
    }

    /**
     * Builds the window.public* script from the config and runs every operation on the content:
     * domain and URL rewriting, title, lib versioning and WeChat handling. The four operations are
     * combined by OperateType.groupOperate.
     */
    public String startMultiPathReplace(String content, JSONObject configJson) {
        Map<String, String> configMap = config2map(configJson);
        //组装自定义脚本的内容
        String scriptString = replaceMetaString(configMap);
        int operate = OperateType.groupOperate(OperateType.DOMAIN, OperateType.SECONDURL, OperateType.TITLE, OperateType.WX);
        return startReplaceEle(content, configJson, scriptString, operate);
    }


    /**
     * Applies the selected operations in order. Any exception is logged and the original content
     * is returned, so a failure in one step discards all the edits rather than saving a
     * half-edited page. Empty content is returned unchanged.
     */
    public String startReplaceEle(String currentCodeContent, JSONObject configJson, String scriptString, int operateType) {
        String fileType = "html";
        try {
            if (!StringUtils.isNotEmpty(currentCodeContent)) {
                logger.info("内容为空");
                return currentCodeContent;
            }
            String targetCodeContent = currentCodeContent;
            // 1.全局的域名替换,需要替换的地址为多个
            if (OperateType.isDomain(operateType) || OperateType.isSecondUrl(operateType)) {
                targetCodeContent = replaceDomainAndUrl(currentCodeContent, fileType, configJson, scriptString, operateType);
            }
            //替换标题
            if (OperateType.isTitle(operateType) && StringUtils.isNotBlank(configJson.getString("title"))) {
                // Every title element is replaced. The pattern has no DOTALL flag, so a title that
                // spans lines is not matched. quoteReplacement keeps a "$" or "\" in the
                // configured title literal.
                targetCodeContent = targetCodeContent.replaceAll("<title>(.*?)</title>", "<title>" + Matcher.quoteReplacement(configJson.getString("title")) + "</title>");
            }

            //修改文件引用变更
            final Pattern srcPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
            // The lib file references get a fresh random version on every call, whichever
            // operations are selected.
            targetCodeContent = transformUrlVersion(targetCodeContent, srcPattern);

            // 清理微信js
            if (OperateType.isWx(operateType) && "0".equals(String.valueOf(configJson.getString("enableWx")))) {
                targetCodeContent = cleanWxJS(targetCodeContent);
            }
            //开启微信js支持
            if (OperateType.isWx(operateType) && "1".equals(String.valueOf(configJson.getString("enableWx")))) {
                String wxScript = configJson.getString("wxScript");
                String wxScriptOld = configJson.getString("wxScriptOld");
                String wxScriptString = "<script src=\"https://res.wx.qq.com/open/js/jweixin-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>" +
                        "<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork-1.0.0.js\" defer=\"defer\" referrerpolicy=\"origin\"></script>";
                // 清理旧的
                targetCodeContent = targetCodeContent.replace(wxScriptString, "");
                // Both the fixed default pair and any previous custom script are removed first, so
                // running the method again leaves one copy and not two.
                if (StringUtils.isNotEmpty(wxScriptOld)) {
                    targetCodeContent = targetCodeContent.replace(wxScriptOld, "");
                }

                if (StringUtils.isNotEmpty(wxScript)) {
                    wxScriptString = wxScript;
                }
                // 2.加入必要的脚本（微信js）

                int index;
                if (StringUtils.isNotBlank(targetCodeContent) && (index = targetCodeContent.indexOf("</head>")) > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index, wxScriptString).toString();
                }
            }
            return targetCodeContent;
        } catch (Exception e) {
            logger.error("error", e);
        }
        return currentCodeContent;

    }


    /**
     * Prefixes resource paths with publicDomainstatic followed by publicUrlstatic, trimmed and
     * joined. For example, an empty domain and "/sp" give "/sp". After that, the window.public
     * assignment script is replaced. fileType is always "html" from startReplaceEle, so the script
     * step always runs for that caller.
     */
    public String replaceDomainAndUrl(String currentCodeContent, String fileType, JSONObject configJson, String scriptString, int operateType) {
        final Pattern srcPattern = Pattern.compile("((src|href)=\"(.*?)\")|(url\\((.*?)\\))", Pattern.DOTALL);
        String globalNeedReplacePath = "";
        if (OperateType.isDomain(operateType)) {
            globalNeedReplacePath += weaver.monitor.robot.e10.util.FileUtil.null2String(configJson.getString("publicDomainstatic")).trim();
        }
        if (OperateType.isSecondUrl(operateType)) {
            globalNeedReplacePath += weaver.monitor.robot.e10.util.FileUtil.null2String(configJson.getString("publicUrlstatic")).trim();
        }
        String targetCodeContent = transformGlobal(currentCodeContent, srcPattern, globalNeedReplacePath);
        // 3.修改全局变量
        if ("htm".equalsIgnoreCase(fileType) || "html".equalsIgnoreCase(fileType)) {
            // Removes the first earlier assignment script, whose form matches the output of
            // replaceMetaString. The new one is then inserted before </head>, but only when
            // non-empty and not already present. An empty config therefore removes the old script
            // and adds nothing.
            targetCodeContent = targetCodeContent.replaceFirst("<script typescript=\"javascript\">window.public(.*?)\";</script>", "");
            int index;
            if (StringUtils.isNotBlank(scriptString) && StringUtils.isNotBlank(targetCodeContent) && !targetCodeContent.contains(scriptString)) {
                if ((index = targetCodeContent.indexOf("</head>")) > -1) {
                    targetCodeContent = new StringBuilder(targetCodeContent).insert(index, scriptString).toString();
                }
            }
        }
        return targetCodeContent;
    }

    //清理微信js
    public String cleanWxJS(String content) {
        try {
            //主要清理这两个
            // <script src="https://res.wx.qq.com/open/js/jweixin-1.2.0.js" defer="defer" referrerpolicy="origin"></script>
            // <script src="https://open.work.weixin.qq.com/wwopen/js/jwxwork-1.0.0.js" defer="defer" referrerpolicy="origin"></script>
            String wxPattern = "(<script src=\"https://res.wx.qq.com/open/js/jweixin)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            String wxwPattern = "(<script src=\"https://open.work.weixin.qq.com/wwopen/js/jwxwork)(.*?)(defer=\"defer\" referrerpolicy=\"origin\"></script>)";
            Matcher wxMatcher = Pattern.compile(wxPattern).matcher(content);
            while (wxMatcher.find()) {
                String text = wxMatcher.group();
                // Every identical occurrence is removed in one call, while the matcher keeps
                // scanning the original string. Later finds of the same text therefore change
                // nothing.
                content = content.replace(text, "");
            }
            Matcher wxwMatchers = Pattern.compile(wxwPattern).matcher(content);
            while (wxwMatchers.find()) {
                String text = wxwMatchers.group();
                content = content.replace(text, "");
            }
        } catch (Exception e) {
            logger.error("cleanWxJS error", e);
            e.printStackTrace();
        }
        return content;
    }

    //替换url字段
    public String replaceMetaString(Map<String, String> metaMap) {
        StringBuilder script = new StringBuilder();
        if (CollectionUtil.isNotEmpty(metaMap)) {
            script.append("<script typescript=\"javascript\">");
            for (Map.Entry<String, String> entry : metaMap.entrySet()) {
                script.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\";");
            }
            script.append("</script>");
        }
        return script.toString();
    }

    /**
     * Copies the ten known domain and URL settings into window.* keys. Missing or empty values are
     * left out, so they produce no assignment.
     */
    public Map<String, String> config2map(JSONObject configJson) {
        Map<String, String> map = new HashMap<>();
        if (configJson != null) {
            this.addMapIfNotEmpty(map, "window.publicDomainstatic", configJson.getString("publicDomainstatic"));
            this.addMapIfNotEmpty(map, "window.publicUrlstatic", configJson.getString("publicUrlstatic"));
            this.addMapIfNotEmpty(map, "window.publicDomainfileLocale", configJson.getString("publicDomainfileLocale"));
            this.addMapIfNotEmpty(map, "window.publicDomainfileSource", configJson.getString("publicDomainfileSource"));
            this.addMapIfNotEmpty(map, "window.publicDomainfileEcode", configJson.getString("publicDomainfileEcode"));
            this.addMapIfNotEmpty(map, "window.publicDomainapi", configJson.getString("publicDomainapi"));
            this.addMapIfNotEmpty(map, "window.publicUrlapi", configJson.getString("publicUrlapi"));
            this.addMapIfNotEmpty(map, "window.publicUrl", configJson.getString("publicUrl"));
            this.addMapIfNotEmpty(map, "window.publicUrlfileSource", configJson.getString("publicUrlfileSource"));
            this.addMapIfNotEmpty(map, "window.publicUrllinkOrigin", configJson.getString("publicUrllinkOrigin"));
        }
        return map;
    }


    public void addMapIfNotEmpty(Map<String, String> map, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * 示例：/build/ui/static/js/app.js
     * 需要替换 /build/ ui 前面的内容
     */
    public static String transformGlobal(String body, Pattern pattern, String needReplacePath) {
        //没有需要替换的路径时直接返回
        if (StringUtils.isEmpty(needReplacePath)) return body;
        //逐个替换标签内的微前端改造目录为映射目录的地址
        Matcher matcher = pattern.matcher(body);
        final Pattern urlPattern = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
        String matched;
        while (matcher.find()) {
            //整串匹配
            matched = matcher.group();
            Matcher urlMatcher = urlPattern.matcher(matched);
            if (urlMatcher.find()) {
                //url部分子串去除前后限定符及空格
                String urlPath = urlMatcher.group().replaceAll("(&(.*?);)|[\"'() ]", "");
                if (StringUtils.isEmpty(urlPath)) {
                    continue;
                }
                URI uri = null;
                try {
                    uri = new URI(urlPath);
                } catch (URISyntaxException e) {
                    continue;
                }
                // Only paths whose URI path starts with "/build/" are prefixed. For example, with
                // "/sp", src="/build/ui/static/js/app.js" becomes
                // src="/sp/build/ui/static/js/app.js". A path already starting with "/sp/build/"
                // does not match again, so it is not prefixed twice.
                if (uri.getPath() != null && uri.getPath().startsWith("/build/")) {
                    String targetPath = needReplacePath + urlPath.substring(urlPath.indexOf("/build"));
                    String replaceVar = matched.replace(urlPath, targetPath);
                    // The replacement applies to every identical reference in the body, so a
                    // repeated reference is rewritten once and later matches find nothing left to
                    // change.
                    body = body.replace(matched, replaceVar);
                }
            }
        }
        return body;
    }

    //匹配资源路径，url和src最多
    public static String transformUrlVersion(String body, Pattern pattern) {
        if (StringUtils.isEmpty(body)) {
            return body;
        }
        Matcher matcher = pattern.matcher(body);
        final Pattern urlPattern = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
        String matched;
        while (matcher.find()) {
            //整串匹配
            matched = matcher.group();
            Matcher urlMatcher = urlPattern.matcher(matched);
            if (urlMatcher.find()) {
                //url部分子串去除前后限定符及空格
                String urlPath = urlMatcher.group().replaceAll("(&(.*?);)|[\"'() ]", "");
                if (StringUtils.isEmpty(urlPath)) {
                    continue;
                }
                if (StringUtils.contains(urlPath, "lib.css") || StringUtils.contains(urlPath, "lib.js")) {
                    String targetPath = urlPath;
                    // 已有版本参数时替换其前8位
                    if (targetPath.contains("v=")) {
                        final String[] split = targetPath.split("v=", -1);
                        final String versionStr = split[1];
                        String newVersionStr = "v=" + makeRandomPassword(8);
                        if (versionStr.length() > 8) {
                            newVersionStr = newVersionStr + versionStr.substring(8);
                        }
                        targetPath = split[0] + newVersionStr;
                    } else {
                        //"?"结构搞一个新版本，不然缓存
                        if (targetPath.contains("?")) {
                            targetPath += "&v=" + makeRandomPassword(8);
                        } else {
                            targetPath += "?v=" + makeRandomPassword(8);
                        }
                    }
                    String replaceVar = matched.replace(urlPath, targetPath);
                    body = body.replace(matched, replaceVar);

                }
            }
        }
        return body;
    }

    /**
     * Returns len characters drawn from 62 letters and digits with java.util.Random. A len of 0
     * gives an empty string. The output is only used as a cache-busting version here.
     */
    public static String makeRandomPassword(int len) {
        char[] charr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int x = 0; x < len; x++) {
            sb.append(charr[r.nextInt(charr.length)]);
        }
        return sb.toString();
    }
}
