/*
 * Produces per-service lists of file MD5 digests in the background and hands them to a caller that
 * polls for them. When the properties sign file is missing, getScanResult creates it and starts
 * startScanServerFiles on a one-thread executor. That task writes status 0 and a start time, then
 * either hashes each service's webapps/ROOT tree locally through geneMd5Str or asks a child node
 * over HTTP. It writes one JSON file per service into the realTimemd5 directory and ends with
 * status 1 or 2 plus a message. Later polls read that status: 0 means still running, 1 returns the
 * file contents, and anything else deletes the sign file. The sign file and the result directory
 * are the state that the poller and the task share.
 */
package weaver.monitor.upgrade.microup;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ExecutorBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.manager.UpServerInfoManager;
import weaver.monitor.rule.common.upgrade.util.FileUtils;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.upgrade.entity.ContainerTypeEnum;
import weaver.monitor.upgrade.entity.UpSettingEnum;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.Util;

public class ScanRealTimeFileUtil {
    private final static UpServerInfoManager upServerInfoManager = new UpServerInfoManager();
    /**
     * Parses the startTime that initFile writes; a value it cannot parse counts as a failed scan.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static Logger logger = LogManager.getLogger(ScanRealTimeFileUtil.class);
    /**
     * Holds one JSON file per scanned service, named serverName_ip.json; getScanResult keys its
     * output by the name part before the first underscore.
     */
    private final static String REAL_TIME_MD5_PAHT = GCONSTUClient.upgradeCenterPath + "realTimemd5" + File.separator;
    //校验合并MD5版本报错时的更新状态文件 1：已完成 0：生成中 2：失败
    public final static String SIGN_PATH = GCONSTUClient.upgradeCenterPath + "config" + File.separator + "mergeRealTimeMD5Info.properties";


    /**
     * Called repeatedly by the caller. The first call only starts a background scan, and later
     * calls read the status key. Every outcome except a finished scan with results deletes the
     * sign file, so the next call starts a fresh scan.
     */
    public static JSONObject getScanResult() {
        File signFile = new File(SIGN_PATH);
        if (!signFile.exists()) {
            // The sign file is created before the task is submitted, so it exists when the next
            // poll arrives and that poll takes the status branches.
            UpFileUtil.createNewFile(signFile);
            startScanServerFiles();
            return UpHelper.failed("开始生成实时md5的版本文件，请稍后再次点击按钮获取！");
        }
        // Any status other than 0, 1 or 2 falls to the last branch, which deletes the sign file.
        String status = Util.null2String(PropUtil.getProperties(SIGN_PATH, "status"));
        if ("0".equals(status)) {
            String startTime = Util.null2String(PropUtil.getProperties(SIGN_PATH, "startTime"));
            Date start, now;
            try {
                start = FORMAT.parse(startTime);
                now = new Date();
                long timediffer = now.getTime() - start.getTime();
                // Integer division truncates to whole days, so 47 hours gives 1 and is still
                // reported as in progress. The timeout needs passDay of at least 2, which is 48
                // hours or more.
                long passDay = timediffer / (1000 * 60 * 60 * 24);
                if (passDay > 1) {
                    signFile.delete();
                    return UpHelper.failed("生成时间超时，请重新点击按钮生成！");
                }
                return UpHelper.failed("正在生成中，请稍后再次点击按钮获取！");
            } catch (ParseException e) {
                logger.error("", e);
                signFile.delete();
                return UpHelper.failed("生成失败！请重新点击按钮获取！");
            }
        } else if ("1".equals(status)) {
            File realTimeMd5File = new File(REAL_TIME_MD5_PAHT);
            if (!realTimeMd5File.exists()) {
                signFile.delete();
                return UpHelper.failed("生成服务的md5文件失败！请重新点击按钮开始生成！");
            }
            File[] filelist = realTimeMd5File.listFiles();
            // An existing but empty result directory deletes the sign file, so the next call
            // starts a fresh scan.
            if (ArrayUtils.isEmpty(filelist)) {
                signFile.delete();
                return UpHelper.failed("生成服务的md5文件失败！请重新点击按钮开始生成！");
            }
            JSONArray array = new JSONArray();
            for (File f : filelist) {
                JSONObject json = new JSONObject();
                String str;
                try {
                    str = FileUtils.readFileToString(f, "UTF-8");
                } catch (IOException e) {
                    logger.error("", e);
                    // One unreadable file fails the whole response but keeps the sign file, so
                    // status stays 1 and the next poll retries the read.
                    return UpHelper.failed("读取服务md5信息异常！");
                }
                // A file named weaver-base_10.0.0.1.json yields the key weaver-base.json; a server
                // name that contains an underscore keeps only its first segment.
                String[] split = f.getName().split("_");
                json.put(split[0] + ".json", JSON.parseArray(str));
                array.add(json);
            }
            JSONObject resJson = UpHelper.successed("已完成扫描");
            resJson.put("data", array);
            return resJson;
        } else if ("2".equals(status)) {
            String message = PropUtil.getProperties(SIGN_PATH, "message");
            signFile.delete();
            return UpHelper.failed("生成失败！失败信息：" + message + "点击按钮重新生成！");
        } else {
            signFile.delete();
            return UpHelper.failed("生成失败！请重新点击按钮获取！");
        }
    }

    public static void startScanServerFiles() {
        // Each call builds its own single-thread executor; shutdown after submit lets the
        // submitted task finish and then lets the thread end.
        ExecutorService executor = ExecutorBuilder.create().setCorePoolSize(1).setMaxPoolSize(1).setKeepAliveTime(0L).build();
        executor.submit(() -> {
            try {
            //校验合并MD5版本,报错时的更新状态文件
            initFile();
            List<UpServerInfo> e10ServerInfoList = null;
            try {
                e10ServerInfoList = upServerInfoManager.getE10ServerInfoList();
            } catch (Exception exception) {
                // This ends the task with a runtime exception, which the handler around the task
                // records as status 2.
                throw new RuntimeException(exception);
            }
            // Names are comma-terminated so that serverName plus a comma can be searched for;
            // configured extra names are appended and closed with a trailing comma, and everything
            // is lowercased to match case-insensitively.
            String scanRealTimeFileExclude = "weaver-im,weaver-gateway,weaver-im-leveldb,";
            scanRealTimeFileExclude += UpSettingEnum.SCAN_REALTIME_FILE_EXCLUDE.getPropVal(",") + ",";
            scanRealTimeFileExclude = scanRealTimeFileExclude.toLowerCase();
            int i = 0;
            for (UpServerInfo upServerInfo : e10ServerInfoList) {
                String serverName = upServerInfo.getServerName();
                logger.info("开始扫描服务生成MD5文件(" + (++i) + "/" + e10ServerInfoList.size() + ")" + upServerInfo.getMainInfoMsg());
                if (scanRealTimeFileExclude.contains(serverName.toLowerCase() + ",")) {
                    continue;
                }
                String ip = upServerInfo.getMachineInfo().getIp();
                String installPath = upServerInfo.getInstallPath();
                File dir = new File(installPath + File.separator + "webapps" + File.separator + "ROOT" + File.separator);
                String md5FilePath = REAL_TIME_MD5_PAHT + upServerInfo.getServerName() + "_" + ip + ".json";
                // With the keep-history setting at 1, initFile leaves the directory in place and
                // services that already have a result are skipped, so a rerun only fills in
                // missing services.
                if ("1".equals(UpSettingEnum.SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY.getPropVal("0")) && new File(md5FilePath).exists()) {
                    continue;
                }
                // The master monitor hashes its own files; for other machines the scan is
                // delegated to the child node at that IP.
                boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(upServerInfo.getMachineInfo().getId());
                // For Docker and K8s the tree is hashed under dockerServer plus projectName,
                // whichever node is the master.
                if (TaskManager.containerType.equals(ContainerTypeEnum.DOCKER.getKey()) || TaskManager.containerType.equals(ContainerTypeEnum.K8S.getKey())) {
                    try {
                        geneMd5Str(GCONSTUClient.dockerServer + upServerInfo.getProjectName() + File.separator + "webapps" + File.separator + "ROOT",
                                md5FilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        PropUtil.writeProperties(SIGN_PATH, "message", "service " + upServerInfo.getMainInfoMsg() + " Exception during scanning :" + dir);
                        PropUtil.writeProperties(SIGN_PATH, "status", "2");
                        return;
                    }
                    continue;
                }
                if (isMonitorMaster) {
                    File installFile = new File(installPath);
                    // A missing or empty install directory is skipped without writing a result
                    // file for that service.
                    if (!installFile.exists()) {
                        continue;
                    }
                    File[] files = installFile.listFiles();
                    if (ArrayUtils.isEmpty(files)) {
                        continue;
                    }
                    try {
                        geneMd5Str(dir.getAbsolutePath(), md5FilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.error("", e);
                        PropUtil.writeProperties(SIGN_PATH, "message", "service " + upServerInfo.getMainInfoMsg() + " occur Excepton during  scanning :" + dir + " exception :" + e);
                        PropUtil.writeProperties(SIGN_PATH, "status", "2");
                        return;
                    }
                } else {
                    //构造调用子节点接口的请求参数
                    HashMap<String, Object> requestParam = new HashMap<>();
                    requestParam.put("installPath", installPath);
                    //组装请求参数，带着安装路径调用子节点的扫描接口
                    String resp = HttpClient.doPostSecurity("versionExport", "e-monitor-robot-upgrade", ip, requestParam, 889032704, 86400000);
                    if (Util.isBlank(resp)) {
                        logger.info("子节点" + upServerInfo.getMainInfoMsg() + "返回结果为空");
                        PropUtil.writeProperties(SIGN_PATH, "message", "get service " + upServerInfo.getMainInfoMsg() + " failed," + "the returned result of child node is null");
                        PropUtil.writeProperties(SIGN_PATH, "status", "2");
                        return;
                    }
                    JSONObject jsonObject = JSON.parseObject(resp);
                    String status = jsonObject.getString("status");
                    // Only a reply whose status is 1 is accepted; its data string is written
                    // unchanged as that service's JSON file.
                    if (!"1".equals(status)) {
                        logger.info("获取子节点服务MD5失败" + upServerInfo.getMainInfoMsg() + "返回的结果为：" + resp);
                        PropUtil.writeProperties(SIGN_PATH, "message", "get service " + upServerInfo.getMainInfoMsg() + " failed to get child node service MD5");
                        PropUtil.writeProperties(SIGN_PATH, "status", "2");
                        return;
                    }
                    String data = jsonObject.getString("data");
                    logger.info("获取子节点服务MD5成功" + upServerInfo.getMainInfoMsg() + "返回的结果length为：" + data.length());
                    try {
                        FileUtils.write(new File(md5FilePath), data, "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.info("写入文件失败，调用子节点" + upServerInfo.getMainInfoMsg() + "返回的结果为：" + resp + "。异常信息：" + e);
                        PropUtil.writeProperties(SIGN_PATH, "message", "get service " + upServerInfo.getMainInfoMsg() + " failed to write to file:" + e);
                        PropUtil.writeProperties(SIGN_PATH, "status", "2");
                        return;
                    }
                    continue;
                }
            }
            // Reached only when the loop finished without an early return, so every non-skipped
            // service has a result file.
            logger.info("扫描所有服务生成MD5文件完成!");
            PropUtil.writeProperties(SIGN_PATH, "message", "Scan complete");
            PropUtil.writeProperties(SIGN_PATH, "status", "1");
            } catch (RuntimeException e) {
                logger.error("", e);
                PropUtil.writeProperties(SIGN_PATH, "message", "scan failed: " + e);
                PropUtil.writeProperties(SIGN_PATH, "status", "2");
            }
        });
        executor.shutdown();
    }

    private static void initFile() {
        // The start time is written first; getScanResult measures the timeout from it.
        PropUtil.writeProperties(SIGN_PATH, "startTime", Util.date(2));
        PropUtil.writeProperties(SIGN_PATH, "status", "0");
        PropUtil.writeProperties(SIGN_PATH, "message", "The file is being generated");
        File realTimeMd5File = new File(REAL_TIME_MD5_PAHT);
        if (!realTimeMd5File.exists()) {
            UpFileUtil.createDirs(REAL_TIME_MD5_PAHT);
        } else if (!"1".equals(UpSettingEnum.SCAN_REALTIME_FILE_NOT_CLEAR_HISTORY.getPropVal("0"))) {
            // Emptying the directory keeps files from an earlier scan out of the new result.
            FileUtil.clean(realTimeMd5File);
        }
    }

    /**
     * loopFiles lists files recursively, and .sql files are skipped. The relative path is cut at
     * dirPath's length, so with dirPath /opt/a/webapps/ROOT the file
     * /opt/a/webapps/ROOT/WEB-INF/web.xml becomes /WEB-INF/web.xml. Callers pass an absolute
     * dirPath so that this prefix lines up with getAbsolutePath.
     */
    public static void geneMd5Str(String dirPath, String md5FilePath) throws IOException {
        List<File> fileList = FileUtil.loopFiles(dirPath);
        JSONArray jsonArray = new JSONArray();
        for (File file : fileList) {
            String filePath = file.getAbsolutePath();
            if (filePath.endsWith(".sql")) {
                continue;
            }
            String relativePath = filePath.substring(dirPath.length());
            // 跨平台
            relativePath = relativePath.replace("\\", "/");
            String md5Str = geneMd5(file);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("filePath", relativePath);
            jsonObject.put("md5", md5Str);
            jsonArray.add(jsonObject);
        }
        // The array is pretty-printed; getScanResult parses it back with JSON.parseArray.
        String pretty = JSONArray.toJSONString(jsonArray, true);
        FileUtils.write(new File(md5FilePath), pretty, "UTF-8");
    }

    /**
     * Streams the file through MD5 and returns the digest as 32 lowercase hex characters;
     * try-with-resources closes the stream even when reading fails.
     */
    public static String geneMd5(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return DigestUtils.md5Hex(inputStream);
        }
    }
}
