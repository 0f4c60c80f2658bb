/*
 * Rewrites resource URLs inside page text and collects project files by extension. The three
 * transform methods share one scheme: an outer regex passed in by the caller finds fragments, an
 * inner pattern takes the text from the first quote or parenthesis to the last, and entities,
 * quotes, parentheses and spaces are stripped to get a URL. Each rewritten fragment replaces every
 * identical fragment in the body. makeRandomPassword supplies the random version strings for
 * transformUrlVersion, and getNeedFileList walks a directory tree through checkFile and addFile.
 */
package weaver.monitor.rule.common.ui.services.multipath.util;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述 文件工具类
 */
public class FileSplitActionNew {

    /**
     * 产生字母+数字的随机长度字符串
     *
     * @param len
     * @return String
     */
    public static String makeRandomPassword(int len) {
        // Draws from 62 letters and digits using java.util.Random; a len of zero or less gives an
        // empty string.
        char[] charr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int x = 0; x < len; x++) {
            sb.append(charr[r.nextInt(charr.length)]);
        }
        return sb.toString();
    }

    /**
     * 适用于全局路径的替换
     * 工程上使用的Global的页面路径style、script里的/build开头的全部路径
     * 去掉&或;或"或'或(或)或所有空白符，防止解码后路径错误
     * @param body 页面字符串
     * @param p 正则表达式
     * @param needReplacePath 需要替换的路径
     * @return String
     */
    public static String transformGlobal(String body, Pattern p,String needReplacePath) {
        // An empty prefix would leave URLs unchanged, so the body is returned untouched.
        if (StringUtils.isEmpty(needReplacePath)) {
            return body;
        }
        // The matcher keeps scanning the original body even after body is reassigned below, so
        // later matches are still found at their original positions.
        Matcher m = p.matcher(body);
        // The match is greedy across the fragment. For example, src="/build/a.js" yields
        // "/build/a.js" with its quotes, which are then stripped.
        Pattern p2 = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
        while (m.find()) {
            String var = m.group();
            Matcher m2 = p2.matcher(var);
            if (m2.find()) {
                // Strips entities such as &quot; plus quotes, parentheses and plain spaces, so the
                // remaining text can be parsed as a URI.
                String urlPath = m2.group().replaceAll("(&(.*?);)|[\"'() ]", "");
                if (StringUtils.isEmpty(urlPath)) {
                    continue;
                }
                URI uri;
                try {
                    uri = new URI(urlPath);
                } catch (URISyntaxException e) {
                    // 无法拆分url，说明有问题，直接跳过
                    continue;
                }
                if (uri.getPath() != null && uri.getPath().startsWith("/build/")) {
                    // The prefix goes in front of everything from "/build" onward. For example,
                    // prefix "/ctx" and "/build/a.js?x=1" give "/ctx/build/a.js?x=1". Any scheme
                    // or host before "/build" is dropped.
                    String targetPath = needReplacePath + urlPath.substring(urlPath.indexOf("/build"));
                    String replaceVar = var.replace(urlPath, targetPath);
                    // String.replace changes every occurrence of this exact fragment, not just the
                    // current match.
                    body = body.replace(var, replaceVar);
                }
            }
        }
        return body;
    }


    /**
     * 适用于模块级的路径替换
     * build/模块名称/ 开头的全部路径
     * 去掉&或;或"或'或(或)或所有空白符，防止解码后路径错误
     * @param body 页面正则匹配结果
     * @param p 正则表达式
     * @param moduleNeedReplacePath 模块级时路径前缀
     * @param globalNeedReplacePath 全局路径上需要加上的路径
     * @param moduleName 模块名称
     * @return String
     */
    public static String transformModule(String body,Pattern p,String moduleNeedReplacePath,String globalNeedReplacePath,String moduleName) {
        Pattern p2 = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
        Matcher m = p.matcher(body);
        // 以此类推拼接出 /build/模块名称 的完整路径
        String pathStart=globalNeedReplacePath+"/build/"+moduleName;
        while (m.find()) {
            String var = m.group();
            Matcher m2 = p2.matcher(var);
            if (m2.find()) {
                String urlPath = m2.group().replaceAll("(&(.*?);)|[\"'() ]", "");
                if (StringUtils.isEmpty(urlPath)) {
                    continue;
                }
                URI uri;
                try {
                    uri = new URI(urlPath);
                } catch (URISyntaxException e) {
                    // 无法拆分url，说明有问题，直接跳过
                    continue;
                }
                if (uri.getPath() != null && uri.getPath().startsWith(pathStart)) {
                    // Continuing the example, "/ctx/build/m/x.js" with module prefix "/mod"
                    // becomes "/mod/build/m/x.js". The global prefix is cut off because the
                    // substring starts at the first "/build".
                    String targetPath = moduleNeedReplacePath + urlPath.substring(urlPath.indexOf("/build"));
                    String replaceVar = var.replace(urlPath, targetPath);
                    body = body.replace(var, replaceVar);
                }
            }
        }
        return body;
    }

    /**
     * 去除多余lib.xx?v=xxxx 防止客户端和前端的缓存版本冲突导致新的文件没更新
     *
     * @param body 页面正则匹配结果
     * @param p 正则表达式
     * @return String
     */
    public static String transformUrlVersion(String body, Pattern p) {
        if (StringUtils.isEmpty(body)) {
            return body;
        }
        Matcher m = p.matcher(body);
        Pattern p2 = Pattern.compile("[(\"](.*)[)\"]", Pattern.DOTALL);
        while (m.find()) {
            String var = m.group();
            Matcher m2 = p2.matcher(var);
            if (m2.find()) {
                String urlPath = m2.group().replaceAll("(&(.*?);)|[\"'() ]", "");
                if (StringUtils.isEmpty(urlPath)) {
                    continue;
                }
                // Only URLs containing "lib.css" or "lib.js" get a version; other URLs are left as
                // they are.
                if (StringUtils.contains(urlPath, "lib.css") || StringUtils.contains(urlPath, "lib.js")) {
                    String targetPath = urlPath;
                    Matcher versionMatcher = Pattern.compile("[?&]v=").matcher(targetPath);
                    if (versionMatcher.find()) {
                        // versionStr is the text after the "v=" parameter. Its first 8 characters are
                        // replaced by 8 random ones and the rest is kept. For example
                        // "lib.js?v=1234567890" becomes "lib.js?v=" plus 8 random characters plus
                        // "90".
                        String versionStr = targetPath.substring(versionMatcher.end());
                        String newVersionStr="v="+makeRandomPassword(8);
                        if(versionStr.length()>8){
                            newVersionStr=newVersionStr+versionStr.substring(8);
                        }
                        // Adding one to the match start keeps the "?" or "&" that came before
                        // "v=".
                        targetPath=targetPath.substring(0, versionMatcher.start() + 1)+newVersionStr;
                    } else if (targetPath.contains("?")) {
                        // The URL already has a query but no v parameter, so the version is added
                        // with "&".
                        targetPath = targetPath + "&v=" + makeRandomPassword(8);
                    } else {
                        targetPath = targetPath + "?v=" + makeRandomPassword(8);
                    }

                    String replaceVar = var.replace(urlPath, targetPath);
                    body = body.replace(var, replaceVar);
                }
            }
        }
        return body;
    }
    /**
     * 获取meta脚本
     * @param metaMap
     * @return String
     */
    public static String replaceMetaString(Map<String, String> metaMap){
        // Returns an empty string for a null or empty map.
        StringBuilder script = new StringBuilder();
        // 注入meta
        if (CollectionUtil.isNotEmpty(metaMap)){
            script.append("<script typescript=\"javascript\">");
            for (Map.Entry<String, String> entry : metaMap.entrySet()) {
                // Each entry becomes key="value"; in map iteration order. For example, {a=1} gives
                // <script typescript="javascript">a="1";</script>. Keys and values are inserted as
                // they are.
                script.append(entry.getKey()).append("=").append("\"").append(entry.getValue()).append("\";");
            }
            script.append("</script>");
        }
        return script.toString();
    }

    /**
     * 获取当前项目的所有需要处理的文件集合
     *
     * @param moduleName
     * @param baseProjectPath
     * @param fileTypes
     * @return List
     */
    public static List<String> getNeedFileList(String moduleName, String baseProjectPath, Set<String> fileTypes) {
        List<String> resultList = new ArrayList<>();

        String MetaFile = baseProjectPath;
        // The module name is appended only when the base path does not end with "/" and the name
        // is non-empty. For example, "/proj" and "m" give "/proj/m", while "/proj/" stays
        // "/proj/".
        if (!(baseProjectPath.endsWith("/")) && !"".equals(FileUtil.null2String(moduleName)))
            MetaFile = MetaFile + "/" + moduleName;
        checkFile(new File(MetaFile), fileTypes, resultList);
        return resultList;
    }

    /**
     * Recurses depth-first through directories and adds matching files to resultList. A path that
     * is not a directory is handed to addFile directly. Any exception is printed and ends the
     * walk, keeping whatever was already collected.
     */
    private static void checkFile(File file, Set<String> fileTypes, List<String> resultList) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        addFile(f, fileTypes, resultList);
                    } else if (f.isDirectory()) {
                        checkFile(f, fileTypes, resultList);
                    }
                }
            } else
                addFile(file, fileTypes, resultList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addFile(File f, Set<String> fileTypes, List<String> resultList) {
        // Takes the text after the last dot, so "app.min.js" gives "js". A name with no dot yields
        // the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        String fileType = f.getName().substring(f.getName().lastIndexOf(".") + 1);
        // Extensions are compared case-sensitively against the given set, with no leading dot.
        if (StrUtil.isNotBlank(fileType) && fileTypes.contains(fileType)) {
            resultList.add(f.getPath());
        }
    }
}
