package weaver.monitor.robot.upgrade.toolupgrade.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.robot.core.util.UtilProperties;
import weaver.monitor.robot.upgrade.microup.UpHelper;
import weaver.monitor.robot.upgrade.microup.VersionUtil;
import weaver.monitor.robot.upgrade.toolupgrade.toolUtil.ToolFileUtil;
import weaver.monitor.robot.upgrade.toolupgrade.toolUtil.ToolUpgradeLogger;
import weaver.monitor.robot.util.Util;

/**
 * Tool (JDK) upgrade steps the server runs on this robot's machine (actions "toolupgrade_*" of
 * the e-monitor-robot-upgrade plug-in): set the old folder aside, unpack the new package, point
 * catalina.sh at the new JDK, check the result, and read the versions of the E10 front-end.
 * Every answer has "status" 1 or 0 and a "message".
 */
public class ToolUpgradeController {

    public Map<String, Object> toolUpgradeHandle(JSONObject jsonObject) {
        String salt = (String) UtilProperties.getInstance().get("weaver.monitor.robot.salt");
        String action = UpHelper.getDecoderStr(jsonObject.get("action"), salt);
        ToolUpgradeLogger.info("工具升级代理操作:" + action);
        try {
            switch (action) {
                case "toolupgrade_renameSourceDir":
                    return renameSourceDir(param(jsonObject, "sourceDir", salt));
                case "toolupgrade_unzipToolUpgradePack":
                    return unzipToolUpgradePack(param(jsonObject, "absZipFilePath", salt),
                            param(jsonObject, "renameFileName", salt), param(jsonObject, "zipInnerName", salt));
                case "toolupgrade_modifyJDKPath":
                    return modifyJDKPath(param(jsonObject, "configPath", salt), param(jsonObject, "newJdkPath", salt));
                case "toolupgrade_checkToolUpgradeFlag":
                    return checkToolUpgradeFlag(param(jsonObject, "check_success_type", salt), param(jsonObject, "httpCurl", salt),
                            param(jsonObject, "commandStr", salt), param(jsonObject, "check_reultMsg", salt), param(jsonObject, "directPath", salt));
                case "toolupgrade_acquireE10frontVersion":
                    return acquireE10frontVersion(param(jsonObject, "installPath", salt));
                default:
                    return UpHelper.failed("未知的工具升级操作:" + action);
            }
        } catch (Exception e) {
            ToolUpgradeLogger.info("工具升级操作" + action + "异常:" + e);
            return UpHelper.failed(action + "异常:" + e.getMessage());
        }
    }

    private static String param(JSONObject jsonObject, String key, String salt) {
        return UpHelper.getDecoderStr(jsonObject.get(key), salt);
    }

    /**
     * Renames the folder to <name>_<yyyy-MM-dd> beside it (an older backup of that name is
     * removed first) so the new package can take its name; answers bakSurcePath.
     */
    private Map<String, Object> renameSourceDir(String sourceDir) throws IOException {
        File source = new File(sourceDir);
        if (!source.isDirectory()) {
            return UpHelper.failed("源文件夹不存在:" + sourceDir);
        }
        File bak = new File(source.getParentFile(), source.getName() + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        if (bak.exists()) {
            FileUtils.forceDelete(bak);
        }
        if (!source.renameTo(bak)) {
            return UpHelper.failed("重命名文件夹失败:" + sourceDir);
        }
        JSONObject rs = UpHelper.successed("重命名文件夹成功");
        rs.put("bakSurcePath", bak.getAbsolutePath());
        return rs;
    }

    /**
     * Unpacks the package beside it. A folder already named like the package's top folder is
     * renamed to <name>_<millis>_bak first; with renameFileName the unpacked folder takes that
     * name.
     */
    private Map<String, Object> unzipToolUpgradePack(String absZipFilePath, String renameFileName, String zipInnerName) throws IOException {
        File zip = new File(absZipFilePath);
        if (!zip.isFile()) {
            return UpHelper.failed("升级包不存在:" + absZipFilePath);
        }
        File parent = zip.getAbsoluteFile().getParentFile();
        File inner = new File(parent, zipInnerName);
        if (!Util.isBlank(zipInnerName) && inner.isDirectory()) {
            inner.renameTo(new File(parent, zipInnerName + "_" + System.currentTimeMillis() + "_bak"));
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(parent.getAbsolutePath());
        }
        if (Util.isBlank(zipInnerName) || !inner.isDirectory()) {
            return UpHelper.failed("解压后的文件夹信息对应不上:" + zipInnerName);
        }
        if (!Util.isBlank(renameFileName) && !renameFileName.equals(zipInnerName)
                && !inner.renameTo(new File(parent, renameFileName))) {
            return UpHelper.failed("解压后重命名文件夹失败:" + renameFileName);
        }
        return UpHelper.successed("解压升级包完成");
    }

    /**
     * Keeps catalina.sh as catalina.sh_<millis>_bak and writes it anew with
     * "export JAVA_HOME=<newJdkPath>"; on failure the backup is put back.
     */
    private Map<String, Object> modifyJDKPath(String configPath, String newJdkPath) throws Exception {
        File config = new File(configPath);
        if (!config.isFile()) {
            return UpHelper.failed("配置文件不存在:" + configPath);
        }
        File bak = new File(config.getParentFile(), config.getName() + "_" + System.currentTimeMillis() + "_bak");
        if (!config.renameTo(bak)) {
            return UpHelper.failed("备份配置文件失败:" + configPath);
        }
        List<String> lines = ToolFileUtil.acuqireFileToStr(bak.getAbsolutePath());
        boolean ok = ToolFileUtil.modifyFileByRegex(lines, "(export.*?JAVA_HOME.*?=).*", configPath, "export JAVA_HOME=" + newJdkPath);
        if (!ok) {
            config.renameTo(new File(configPath + "_restore.bak"));
            bak.renameTo(config);
            return UpHelper.failed("修改配置失败,已还原配置:" + configPath);
        }
        if (!SystemUtils.IS_OS_WINDOWS) {
            run("chmod 755 " + configPath, null);
        }
        return UpHelper.successed("修改配置完成");
    }

    /**
     * Type "0": the http url must answer 200. Type "1": the command, run in directPath, must print
     * check_reultMsg (case ignored). Any other setting passes unchecked.
     */
    private Map<String, Object> checkToolUpgradeFlag(String type, String httpCurl, String commandStr, String resultMsg, String directPath) throws Exception {
        if ("0".equals(type) && !Util.isBlank(httpCurl) && httpCurl.trim().startsWith("http:")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(httpCurl.trim()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200 ? UpHelper.successed("检测通过") : UpHelper.failed("http请求未成功，状态码:" + code);
        }
        if ("1".equals(type) && !Util.isBlank(commandStr) && !Util.isBlank(resultMsg)) {
            File dir = new File(directPath);
            if (!SystemUtils.IS_OS_WINDOWS && dir.getParentFile() != null) {
                run("chmod -R 755 " + dir.getParent(), null);
            }
            String output = run(commandStr, dir);
            ToolUpgradeLogger.info("检测升级命令输出:" + output);
            return output.toLowerCase().trim().contains(resultMsg.toLowerCase())
                    ? UpHelper.successed("检测通过") : UpHelper.failed("未检测到升级成功标志:" + resultMsg);
        }
        return UpHelper.successed("无需检测");
    }

    /**
     * For each front-end module folder under installPath holding a version folder: its name
     * (prefixed "weapp-" unless it has "weapp") and the highest version among the version files
     * named after it.
     */
    private Map<String, Object> acquireE10frontVersion(String installPath) {
        JSONArray data = new JSONArray();
        File[] modules = new File(installPath).listFiles(File::isDirectory);
        if (modules != null) {
            for (File module : modules) {
                File[] versionFiles = new File(module, "version").listFiles();
                if (versionFiles == null) {
                    continue;
                }
                List<String> versions = new ArrayList<>();
                for (File versionFile : versionFiles) {
                    String v = VersionUtil.pickUpVersionStr(versionFile.getName());
                    if (versionFile.getName().contains(module.getName()) && !Util.isBlank(v)) {
                        versions.add(v);
                    }
                }
                if (!versions.isEmpty()) {
                    JSONObject server = new JSONObject();
                    server.put("serverName", module.getName().contains("weapp") ? module.getName() : "weapp-" + module.getName());
                    server.put("serverVersion", VersionUtil.getMaxVersion(versions));
                    data.add(server);
                }
            }
        }
        JSONObject rs = UpHelper.successed("获取前端版本完成");
        rs.put("data", data);
        return rs;
    }

    private static String run(String command, File dir) throws IOException, InterruptedException {
        ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        if (dir != null && dir.isDirectory()) {
            builder.directory(dir);
        }
        Process process = builder.redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), Charset.defaultCharset());
        }
        process.waitFor(10, TimeUnit.MINUTES);
        return output;
    }
}
