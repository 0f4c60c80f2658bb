/*
 * Prepares an IM upgrade package directory by filling its files with locally kept IM settings.
 * covertFile(String) first makes sure app/importantConfig under the robot's resin home holds
 * fileConfig.properties and imConfig.txt, copying them from the install package when that
 * directory is missing. It then carries the current config into the package's imConfig.txt and
 * removes the separate leveldb module when leveldb is deployed on its own. Only if the package
 * ships config/imConfig.txt does it rewrite each file whose extension is listed in fileEnd,
 * replacing config keys with their values, and regenerate proxy.yml from the cluster IPs. The
 * order matters: the replacement reads importantConfig/imConfig.txt after updateConfig may have
 * refreshed it.
 */
package weaver.monitor.robot.core.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

import weaver.monitor.robot.core.helper.HelperRobot;

public class ImUtil {


    /**
     * Log name for the replacement steps; deleteLeveldb and needDeleteLeveldb log under
     * "weaver-im" instead.
     */
    public static final String logName="im-relplace";

    /**
     * 用importantConfig中的im配置替换升级包目录中的key
     * @param filePath 升级包目录
     */
    public static void covertFile(String filePath) throws Exception {
        // Any exception from the steps below is logged to install.log and rethrown to the caller.
        try {//importantConfig目录不存在时，从安装包复制im的配置文件
            // Resin home plus a separator, passed through formatPath so duplicated or mixed
            // separators collapse to the platform's single one.
            String rootPath=formatPath(HelperRobot.getInstance().getRobotResinHome()+File.separator);
            String configPath =rootPath + "app"+File.separator + "importantConfig"+File.separator;
            File file = new File(configPath);
            // Seeding happens only when importantConfig is absent; an existing directory is left
            // as it is, even if one of the two files is missing from it.
            if (!file.exists()){
                file.mkdirs();
                String weaverImPath=rootPath+"package/weaver-im-install/config/";
                weaverImPath=( weaverImPath.replace("/",File.separator));
                File configFile = new File(weaverImPath.replace("/",File.separator));
                // A missing source directory is only logged; the two copies below still run.
                if (!configFile.exists()) {
                    LogUtil.writeLog(logName, "", "im的配置文件不存在，路径：" + weaverImPath);
                }
                FileUtil.copyFileUsingFileChannels(weaverImPath + "fileConfig.properties", configPath + "fileConfig.properties");
                FileUtil.copyFileUsingFileChannels(weaverImPath + "imConfig.txt", configPath + "imConfig.txt");
            }

            // updateConfig must run before the replacement, because the replacement reads
            // importantConfig/imConfig.txt, which updateConfig may overwrite with the package's
            // copy.
            updateConfig(filePath ,  configPath);
            // Runs before the replacement pass, so a removed weaver-im-leveldb directory is not
            // walked.
            deleteLeveldb(filePath ,  configPath);
            if (isNeedReplace(filePath)){
                // Source and target are the same directory, so matching files are rewritten in
                // place and all other files are skipped rather than copied.
                covertFile(filePath, filePath ,  configPath);
                // proxy.yml is regenerated after the key replacement, so its final content comes
                // from WEAVER_IM_CLUSTER_IPS and WEAVER_IM_PROXY1_PORT.
                updateProxy(filePath ,  configPath);
            }
        } catch (Exception e) {
            LogUtil.writeErrorLog("im装换文件出现异常，原因：", e);
            throw e;
        }
    }

    /**
     * Walks filePath recursively and writes each file to the same relative place under targetPath.
     * Files whose extension appears in fileEnd get each imConfig.txt key replaced by its value,
     * line by line. Other files are copied unchanged, or skipped when both roots are equal.
     * Nothing is written when filePath is missing, holds no files, or imConfig.txt has no keys.
     */
    public static void covertFile(String filePath,String targetPath, String configPath)  {
        File fileDirectory = new File(filePath);
        if (!fileDirectory.exists()){
            LogUtil.writeLog(logName, "", "目录：" + filePath + "不存在，不做处理");
            return;
        }
        String directoryName = fileDirectory.getName();
        LogUtil.writeLog(logName, "", "目录名称为：" + directoryName);
        String fileConfig = configPath + File.separator + "fileConfig.properties";
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        LogUtil.writeLog(logName, "", "开始替换im的配置，目录：" + filePath + ",imConfigPath=" + imConfigPath + ",fileConfig=" + fileConfig);
        // fileEnd is a single string of allowed extensions, and an extension matches when it
        // occurs anywhere in it, e.g. ".yml" matches a value of ".yml,.conf".
        String fileEnd = PropUtil.getProperties(fileConfig, "fileEnd");
        List<String> fileList = new ArrayList<>();
        getFiles(fileList, filePath);
        if (ObjectUtils.isEmpty(fileList)) {
            LogUtil.writeLog(logName, "", "没有符合条件的文件");
            return;
        }
        Properties properties = PropUtil.getProperties(new File(imConfigPath));
        List<Object> allKeys = new ArrayList<>(properties.keySet());
        if (ObjectUtils.isEmpty(allKeys)) {
            LogUtil.writeLog(logName, "", "获取到的allkeys为空");
            return;
        }
        // Longest keys come first. This order drives the leveldb override loop, the unused-key
        // report and the per-line replacement below.
        allKeys.sort((o1, o2) -> {
            String key1 = (String) o1;
            String key2 = (String) o2;
            return key2.length() - key1.length(); // 按长度降序
        });

        // For a weaver-im-leveldb directory, WEAVER_IM_INSTALL and WEAVER_IM_LOG take the
        // leveldb-specific values when those are non-empty. The change is made only in the
        // in-memory Properties and never in imConfig.txt.
        if ("weaver-im-leveldb".equals(directoryName)) {
            LogUtil.writeLog(logName, "", "目录名称为weaver-im-leveldb，需要替换key的值");
            for (Object key : allKeys) {
                String keyStr = (String) key;
                String value = properties.getProperty(keyStr);
                if (keyStr.equals("WEAVER_IM_INSTALL")) {
                    String leveldbInstallPath = properties.getProperty("WEAVER_IM_LEVELDB_INSTALL");
                    LogUtil.writeLog(logName, "", "WEAVER_IM_LEVELDB_INSTALL的值为：" + leveldbInstallPath);
                    if (StringUtil.isNotEmpty(leveldbInstallPath)) {
                        properties.put(key, leveldbInstallPath);
                        LogUtil.writeLog(logName, "", key + "的值改为：" + leveldbInstallPath);
                    }
                }
                if (keyStr.equals("WEAVER_IM_LOG")) {
                    String leveldbLogPath = properties.getProperty("WEAVER_IM_LEVELDB_LOG");
                    LogUtil.writeLog(logName, "", "WEAVER_IM_LEVELDB_LOG的值为：" + leveldbLogPath);
                    if (StringUtil.isNotEmpty(leveldbLogPath)) {
                        properties.put(key, leveldbLogPath);
                        LogUtil.writeLog(logName, "", key + "的值改为：" + leveldbLogPath);
                    }
                }
            }
        }

        List<Object> usedKeys=new ArrayList<>();
        for (String sourcePath : fileList) {
            File sourceFile = new File(sourcePath);
            // The target path comes from plain string replacement of the source root with the
            // target root, e.g. root /a/pkg and target /b/pkg turn /a/pkg/conf/x.yml into
            // /b/pkg/conf/x.yml.
            String targetFilePath =sourcePath.replace(filePath,targetPath);
            String name = sourceFile.getName();
            String fileExtension = getFileExtension(name);
            // Files with no extension, or with one not listed in fileEnd, are copied verbatim, and
            // parent directories are created as needed.
            if (StringUtils.isEmpty(fileExtension) || !fileEnd.contains(fileExtension)) {
                if (filePath.equals(targetPath)){
                    continue;
                }
                File file = new File(targetFilePath);
                if (!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                FileUtil.copyFileUsingFileChannels(sourcePath,targetFilePath);
                continue;
            }
            try {
                File file = new File(sourcePath);
                LogUtil.writeLog(logName, "", "\n配置文件：" + sourcePath);
                // Empty files are skipped, so when copying to a different target they do not
                // appear there at all.
                List<String> lineContend = FileUtil.getLineContendByChart(file, "utf-8");
                if (ObjectUtils.isEmpty(lineContend)) {
                    LogUtil.writeLog(logName, "", "获取到的文件内容为空，跳过");
                    continue;
                }
                List<String> changedContend = new ArrayList<>();
                AtomicBoolean hasChanged = new AtomicBoolean(false);
                for (String line : lineContend) {
                    AtomicReference<String> changeLine = new AtomicReference<>(line);
                    // Each key is tried on the line and each replacement feeds the next, e.g. with
                    // keys DB_PORT and DB, DB_PORT is substituted first, so DB cannot split it.
                    allKeys.forEach(propKey -> {
                        Object propValue = properties.get(propKey);
                        String key = propKey.toString();
                        String val = propValue.toString();
                        // Doubled slashes in these two values collapse, e.g. /opt//im becomes
                        // /opt/im.
                        if (key.equals("WEAVER_IM_LEVELDB_PATH") || key.equals("WEAVER_IM_INSTALL")) {
                            val = val.toString().replace("//", "/");
                        }
                        // String.replace substitutes every occurrence of the key in the line,
                        // including occurrences inside longer words.
                        if (changeLine.get().contains(propKey.toString())) {
                            changeLine.set(changeLine.get().replace(key, val));
                            hasChanged.set(true);
                            // A key can be added once per matching line; the duplicates do no harm
                            // because removeAll drops every occurrence.
                            usedKeys.add(propKey);
                            LogUtil.writeLog(logName, "", propKey + " --> " + propValue);
                        }
                    });
                    changedContend.add(changeLine.get());
                }
                // Each file with a listed extension is rewritten as UTF-8, even when no key
                // matched.
                FileUtil.writeToFileByChart(sourcePath.replace(filePath,targetPath), "utf-8", changedContend);
            } catch (IOException e) {
                LogUtil.writeErrorLog(logName, "写入文件失败，原因：", e);
            }
        }

        // Afterwards allKeys lists only the keys never found in any processed file; they are
        // logged and nothing else.
        allKeys.removeAll(usedKeys);
        if (allKeys.size()!=0){
            LogUtil.writeLog(logName, "", "没使用到的key："+allKeys);
        }
    }


    /**
     * Appends the absolute path of each regular file below path, descending into subdirectories
     * depth first. A missing or unreadable directory, for which listFiles returns null, adds
     * nothing.
     */
    private static void getFiles(List<String> sqlFiles, String path) {
        File[] allFiles = new File(path).listFiles();
        if (allFiles == null) {
            return;
        }
        for (int i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            if (file.isFile()) {
                sqlFiles.add(file.getAbsolutePath());
            } else {
                getFiles(sqlFiles, file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the suffix from the last dot, dot included, e.g. "a.tar.gz" gives ".gz" and
     * ".bashrc" gives ".bashrc". Blank names and names without a dot give an empty string.
     */
    public static  String getFileExtension(String fileName) {
        if (!StringUtils.hasText(fileName)){
            return "";
        }
        if (!fileName.contains(".")) {
            return "";
        }
        String substring = null;
        try {
            substring = fileName.substring(fileName.lastIndexOf("."));
        } catch (Exception e) {
            LogUtil.writeErrorLog("获取文件后缀失败，原因：", e);
        }
        return substring;
    }
    /**
     * Normalises separators for the running OS. On Windows each run of slashes or backslashes
     * becomes one backslash; elsewhere backslashes become slashes and runs collapse, e.g.
     * /opt\im//bin gives /opt/im/bin. A trailing separator is kept, and null gives an empty
     * string.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return "";
        }
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.startsWith("windows")) {
            path = path.replaceAll("/+", "\\\\");
            return path.replaceAll("\\\\+", "\\\\");
        }
        path = path.replaceAll("\\\\", "/");
        return path.replaceAll("/+", "/");
    }

    /**
     * Always produces forward slashes, whatever the OS, collapses runs and drops one trailing
     * slash, e.g. a\b// gives a/b. A lone "/" becomes an empty string.
     */
    public static String formatLinuxPath(String path) {
        if (path == null) {
            return "";
        }
        path = path.replaceAll("\\\\", "/");
        path = path.replaceAll("/+", "/");
        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

     /**
      * Rewrites config/etc/proxy.yml in the package with one im-proxy entry per comma-separated
      * host in WEAVER_IM_CLUSTER_IPS, each on WEAVER_IM_PROXY1_PORT. With no IPs configured, the
      * file is left untouched.
      */
     public static void updateProxy(String filePath,  String configPath) {
        String proxyPath =filePath+"/config/etc/proxy.yml";
        proxyPath= proxyPath.replace("/",File.separator );
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        String ips = PropUtil.getProperties(imConfigPath, "WEAVER_IM_CLUSTER_IPS");
        String port = PropUtil.getProperties(imConfigPath, "WEAVER_IM_PROXY1_PORT");
        if (StringUtils.isEmpty(ips)){
            return;
        }
        String[] split = ips.split(",");
        List<Map<String, Object>> mapList=new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("groupId",1);
            // Entries are numbered from 1 in list order, e.g. "hostA,hostB" gives ids 1 and 2; the
            // remaining fields have the same fixed values in each entry.
            map.put("id",i+1);
            map.put("heartRT",2);
            map.put("heartWT",2);
            map.put("status",0);
            map.put("weight",1);
            map.put("ip",split[i]);
            // A missing or non-numeric port throws NumberFormatException, which this method does
            // not catch, so it reaches covertFile(String).
            Integer portInt = Integer.parseInt(port);
            map.put("port", portInt);
            mapList.add(map);
        }
        Map<String, Object> propMap = new HashMap<>();
        // The map passed to dumpYaml holds only the im-proxy list.
        propMap.put("im-proxy",mapList);
        try {
            YamlUtil.dumpYaml(proxyPath,propMap);
        } catch (IOException e) {
            LogUtil.writeErrorLog(logName, "修改proxy.yml失败，原因：", e);
        }
    }

    /**
     * Passes the current importantConfig values to PropUtil.putSafeObjectProperties for the
     * package's config/imConfig.txt. Only when that reports success is the package file copied
     * over importantConfig/imConfig.txt. Nothing happens if either file is missing.
     */
    public static void updateConfig(String filePath, String configPath)  {
        LogUtil.writeLog(logName, "开始复制升级包中的config");
        String newConfig = filePath + File.separator + "config" + File.separator + "imConfig.txt";
        File file = new File(newConfig);
        if (!file.exists()){
            return;
        }
        File oldConfig = new File(configPath + File.separator + "imConfig.txt");
        if (!oldConfig.exists()){
            return;
        }
        Properties properties = PropUtil.getProperties(oldConfig);
        Map<String,Object> propMap=new HashMap<>();
        properties.forEach((propKey, propValue) -> {
            String key = (String)propKey;
            propMap.put(key, propValue);
        });
        boolean saved = PropUtil.putSafeObjectProperties(newConfig, propMap);
        if (saved){
            try {
                FileUtils.copyFile(file,oldConfig);
                LogUtil.writeLog(logName, "升级包中的config复制完成");
            } catch (IOException e) {
                LogUtil.writeErrorLog(logName, "复制新的配置文件异常，原因：", e);
            }
        }
    }


    /**
     * Runs only when leveldb is deployed separately. It removes the lines that are exactly
     * weaver-im-leveldb from bin/include.sh and deletes the package's weaver-im-leveldb directory.
     * Returns true when nothing needs doing or both steps succeed, and false on an IOException.
     */
    public static boolean deleteLeveldb(String filePath, String configPath) {
        String imLog="weaver-im";
        LogUtil.writeLog(imLog, "", "开始处理leveldb目录");
        if (!needDeleteLeveldb( configPath)){
            return true;
        }
        String includeSh =  filePath+"/bin/include.sh";
        includeSh= includeSh.replace("/",File.separator) ;
        LogUtil.writeLog(imLog, "", "开始处理"+includeSh);
        File includeShFile = new File(includeSh);
        if (!includeShFile.exists()) {
            LogUtil.writeLog(imLog, "", includeSh+"不存在，无需处理");
            return true;
        }
        List<String> lineContend = FileUtil.getLineContendByChart(includeShFile, "utf-8");
        // Lines are compared after trim, so indented entries are removed too, while lines that
        // merely contain the name are kept.
        List<String> collect = lineContend.stream().filter(s -> !s.trim().equals("weaver-im-leveldb")).collect(Collectors.toList());
        String leveldbPath =  filePath+ File.separator +"weaver-im-leveldb";
        try {
            FileUtil.writeToFile(includeSh,collect);
            LogUtil.writeLog(imLog, "", includeSh+ "处理完成");
            LogUtil.writeLog(imLog, "", "开始处理weaver-im下边的leveldb目录");
            File file = new File(leveldbPath);
            if (file.exists()){
                FileUtils.deleteDirectory(file);
            }
            LogUtil.writeLog(imLog, "", "leveldb目录处理完成");
            return true;
        } catch (IOException e) {
            LogUtil.writeErrorLog(imLog, "删除leveldb异常,includeSh="+includeSh+"leveldbPath="+leveldbPath+",原因：",e);
            return false;
        }

    }


    /**
     * Decides whether leveldb runs as its own deployment. leveldbAlone=1 in
     * package/config/leveldb.conf means yes outright. Otherwise WEAVER_IM_LEVELDB_PATH must be
     * non-blank and, once doubled slashes collapse, contain weaver-im-leveldb-install.
     */
    public static boolean needDeleteLeveldb(String configPath)  {
        String rootPath=formatPath(HelperRobot.getInstance().getRobotResinHome()+File.separator);
        String leveldbAlone = PropUtil.getProperties(rootPath + File.separator + "package" + File.separator + "config" + File.separator + "leveldb.conf",
                "leveldbAlone");
        if ("1".equals(leveldbAlone)) {
            return true;
        }
        String imConfigPath = configPath + File.separator + "imConfig.txt";
        String properties = PropUtil.getProperties(imConfigPath, "WEAVER_IM_LEVELDB_PATH");
        if (org.apache.commons.lang3.StringUtils.isBlank(properties)) {
            LogUtil.writeLog("weaver-im", "", "没有获取到leveldb的路径，无需处理");
            return false;
        }
        properties = properties.replace("//", "/");
        if (!properties.contains("weaver-im-leveldb-install")) {
            LogUtil.writeLog("weaver-im", "", "path=" + properties + "，leveldb的路径中不包含weaver-im-leveldb-install，不是分开部署的，无需处理");
            return false;
        }
        return true;
    }

    /**
     * True when the package ships config/imConfig.txt; that file decides whether key replacement
     * and proxy regeneration run.
     */
    public static boolean isNeedReplace(String filePath) {
        String newConfig = filePath + File.separator + "config" + File.separator + "imConfig.txt";
        LogUtil.writeLog(logName, "", "升级包的中的imConfig.txt的路径：" + newConfig);
        File file = new File(newConfig);
        if (file.exists()) {
            LogUtil.writeLog(logName, "", "升级包的中的imConfig.txt存在，需要进行替换操作");
            return true;
        } else {
            LogUtil.writeLog(logName, "", "升级包的中的imConfig.txt不存在，不需要进行替换操作");
            return false;
        }
    }
}
