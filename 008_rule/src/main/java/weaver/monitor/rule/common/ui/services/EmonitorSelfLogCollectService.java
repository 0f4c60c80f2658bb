/*
 * Collects the monitor's own log files for a date range from each requested IP and hands download
 * links back to a page over WebSocket. createLog queues one asynchronous callLog per IP on the
 * shared taskExecutor, and all IPs use one uuid, so every result lands in download/<uuid>/ named
 * by IP. For the agent whose monitoragent id is "1", callLog builds the zip locally:
 * compressbyType sends each path to compressFile, compressDir or compressFuzzy, and all of them
 * write into one ZipOutputStream. For any other agent, it asks that agent over HTTP to collect the
 * logs, then downloadlog fetches the produced file into the same uuid directory. Success and
 * failure messages both go to targetPage through WebSocketSender.
 */
package weaver.monitor.rule.common.ui.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.EmonitorSelfLogCollectReq;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.WebSocketSender;

public class EmonitorSelfLogCollectService {

    private static class EmonitorSelfLogCollectServiceHolder {
        private static final EmonitorSelfLogCollectService emonitorSelfLogCollectService = new EmonitorSelfLogCollectService();
    }

    /**
     * Calling this static method initializes the class's statics, including taskExecutor and
     * monitorappdata, before the holder class creates the single instance.
     */
    public static EmonitorSelfLogCollectService getInstance() {
        return EmonitorSelfLogCollectServiceHolder.emonitorSelfLogCollectService;
    }

    private EmonitorSelfLogCollectService() {
    }

    private static Logger logger = Logger.getLogger(EmonitorSelfLogCollectService.class);
    /**
     * Root path of the monitor installation with a trailing separator; every local log path is
     * built by appending to it.
     */
    final String MonitorPath = String.format("%s%s", RuntimeUtil.E_MONITOR_ROOT_PATH, File.separator);
    JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Returns the number of IPs at once, before any collection has finished; results arrive later
     * as WebSocket messages.
     */
    public Integer createLog(EmonitorSelfLogCollectReq req) {
        logger.info("进入收集日志方法了");
        String targetPage = req.getTargetPage();
        // The uuid is shared by every IP in this request, so all zips go into one download/<uuid>
        // directory and are told apart by their IP prefix.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        for (String ip : req.getIps()) {
            //收集日志异步进行
            CompletableFuture.supplyAsync(() -> {
                try {
                    callLog(targetPage, MonitorPath, monitorappdata, req, ip, uuid);
                } catch (Exception e) {
                    // Any exception from callLog, such as queryForMap finding no monitoragent row
                    // for the IP, ends here and becomes a per-IP failure message.
                    e.printStackTrace();
                    sendCollectFailed(ip, targetPage);
                }
                return null;
            }, taskExecutor);
        }
        return req.getIps().size();
    }

    private Boolean callLog(String targetPage, String MonitorPath, String monitorappdata, EmonitorSelfLogCollectReq req, String ip, String uuid) {
        // queryForMap expects exactly one row and throws if there are none or several; createLog's
        // handler turns that into a failure message.
        Map<String, Object> monitoragent = jdbcTemplate.queryForMap("select * from monitoragent where ip=? ", new Object[]{ip});
        String monitoragentId = (String) monitoragent.get("id");
        // The agent with id "1" is collected from this machine's file system; every other agent is
        // asked over HTTP.
        if (monitoragentId.equals("1")) {
            // 每次收集使用独立的uuid下载目录
            String outLogPath = String.format("%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "download");
            outLogPath = outLogPath + File.separator + uuid;
            if (!new File(outLogPath).exists()) {
                new File(outLogPath).mkdirs();
            }
            // The zip file path is download/<uuid>/<ip>downLog.zip, which matches the downurl sent
            // to the page below.
            outLogPath = outLogPath + File.separator + ip + "downLog.zip";
            String startStr = req.getStartStr();
            String endStr = req.getEndStr();

            // One pass of the loop runs per day in the range, so a range with equal start and end
            // dates zips a single day.
            List<String> dates = getDateList(startStr, endStr);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outLogPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                sendCollectFailed(ip, targetPage);
                return true;
            }
            ZipOutputStream zos = new ZipOutputStream(fos);
            zos.setLevel(Deflater.BEST_SPEED);
            try {
                for (int i = 0; i < dates.size(); i++) {
                    String date = dates.get(i);
                    // Today's logs are the live uncompressed files, while earlier days use the
                    // dated, mostly gzipped names.
                    boolean isToDay = this.isToDay(date);
                    String fileName = null;
                    String catalinaFileName = null;
                    String accessFile = null;
                    String localhostFile = null;
                    String serverLog = null;
                    String sysLog = null;
                    String sysCommon = null;
                    String upgrade = null;
                    String syshttp = null;
                    if (isToDay) {
                        fileName = MonitorPath + "app" + File.separator + "log" + File.separator + "app" + File.separator + "monitor.log";
                        catalinaFileName = MonitorPath + "logs" + File.separator + "catalina.out";
                        sysLog = MonitorPath + "logs" + File.separator + "sys.log";
                        sysCommon = MonitorPath + "logs" + File.separator + "sys-common.log";
                        upgrade = MonitorPath + "app" + File.separator + "log" + File.separator + "upgrade" + File.separator + "upgrade.log";
                        syshttp = MonitorPath + "logs" + File.separator + "sys-http.log";
                        // The server log sits in logs under the parent of the working directory
                        // and is joined with "/", the separator compressFuzzy splits on.
                        serverLog = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() + "/logs/server.log";
                    } else {
                        fileName = MonitorPath + "app" + File.separator + "log" + File.separator + "app" + File.separator + "monitor-" + date + ".log.gz";
                        catalinaFileName = MonitorPath + "logs" + File.separator + "sys.log." + date + ".gz";
                        sysLog = MonitorPath + "logs" + File.separator + ".gz";
                        // The "*" makes compressbyType use wildcard matching, so every
                        // server_<date>...log file for that day is picked up.
                        serverLog = new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath() + "/logs/server_" + date + "*.log";
                        upgrade = MonitorPath + "app" + File.separator + "log" + File.separator + "upgrade" + File.separator + "upgrade-" + date + ".log.gz";
                        sysCommon = MonitorPath + "logs" + File.separator + "sys-common.log";
                    }
                    // The access and localhost logs use dated names for every day, including
                    // today.
                    accessFile = MonitorPath + "logs" + File.separator + "localhost_access_log." + date + ".txt";
                    localhostFile = MonitorPath + "logs" + File.separator + "localhost." + date + ".log";

                    // 压缩文件,指定basePath路径
                    String basePath = "Emonitor" + File.separator;
                    // Entries from every day share the same Emonitor base folder, so a file with
                    // the same name on more than one day is written as a repeated entry name.
                    this.compressbyType(getMonitorPath(isToDay, "install", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "monitor/monitor-delete-file", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "monitor/monitor-mem", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "monitor/monitor-pool", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "app/log/upgrade/upgrade", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "app/log/upgrade/tool", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "app/log/upgrade/cloud", date), zos, basePath);
                    this.compressbyType(getMonitorPath(isToDay, "app/log/upgrade/upgrade", date), zos, basePath);
                    this.compressbyType(serverLog, zos, basePath);
                    this.compressbyType(fileName, zos, basePath);
                    this.compressbyType(sysLog, zos, basePath);
                    this.compressbyType(catalinaFileName, zos, basePath);
                    this.compressbyType(accessFile, zos, basePath);
                    this.compressbyType(localhostFile, zos, basePath);
                    this.compressbyType(sysCommon, zos, basePath);
                    this.compressbyType(upgrade, zos, basePath);
                    if (syshttp != null) this.compressbyType(syshttp, zos, basePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean zipClosed = true;
            try {
                // Closing the ZipOutputStream writes the zip's central directory; if this fails
                // the archive is unusable, so the result is reported as a failure.
                zos.close();
            } catch (Exception e) {
                zipClosed = false;
                e.printStackTrace();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!zipClosed) {
                sendCollectFailed(ip, targetPage);
                return true;
            }
            File outLog = new File(outLogPath);
            String fileSize = this.getFileSize(outLog);
            Map<String, Object> resultMap = new HashMap<>();
            // The message shows the file name and its size as formatted by getFileSize, for
            // example "10.0KB" or "2.5M".
            resultMap.put("msg", ip + "downLog.zip(" + fileSize + ")" + " 下载");
            resultMap.put("uuid", uuid);
            resultMap.put("downurl", ip + "downLog.zip");
            new WebSocketSender().send(resultMap, targetPage);
        } else {
            Map<String, Object> httpClient = new HashMap<>();
            httpClient.put("type", "2");
            httpClient.put("ipStr", ip);
            httpClient.put("uuid", uuid);
            httpClient.put("startDate", req.getStartStr());
            httpClient.put("endDate", req.getEndStr());
            try {
                // The request carries type "2", the IP, the uuid and the date range, and the
                // agent's JSON reply must contain status and a data map.
                String respon = HttpClient.doPostSecurityByIp("COLLECTSELF", ip, httpClient, 6000000, 60000);
                Map<String, Object> resmap = JsonUtil.toObjectMap(respon);
                // When status is 1, an empty ID is put into the request map before it is passed to
                // downlog.
                if ((Integer) resmap.get("status") == 1) {
                    String id = "";
                    httpClient.put("ID", id);
                }

                // downlog reads data.fileName from the reply; the success message then uses
                // data.fileSize from the same reply.
                boolean callBackLog = downlog(resmap, httpClient, ip, uuid);
                Map<String, Object> resultMap = new HashMap<>();
                if (callBackLog) {
                    resultMap.put("msg", ((Map) resmap.get("data")).get("fileSize") + "");
                    resultMap.put("downurl", ip + "downLog.zip");
                    resultMap.put("uuid", uuid);
                } else {
                    resultMap.put("msg", "从代理节点回收日志失败,请检查代理是否正常");
                }
                new WebSocketSender().send(resultMap, targetPage);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("downurl", ip + "downLog.zip");
                resultMap.put("uuid", uuid);
                resultMap.put("msg", "从代理节点回收日志失败,请检查代理是否正常");
                new WebSocketSender().send(resultMap, targetPage);
            }
        }
        return true;
    }

    /**
     * Builds a message with only msg, the IP plus a failure notice, and no download link.
     */
    private void sendCollectFailed(String ip, String targetPage) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("msg", ip + " 日志收集失败");
        new WebSocketSender().send(resultMap, targetPage);
    }

    /**
     * For example, path "install" gives MonitorPath/app/log/install.log today and
     * install-<date>.log.gz for any earlier date.
     */
    private String getMonitorPath(Boolean isToDay, String path, String date) {
        if (isToDay) {
            return MonitorPath + "app" + File.separator + "log" + File.separator + path + ".log";
        }
        return MonitorPath + "app" + File.separator + "log" + File.separator + path + "-" + date + ".log.gz";
    }

    /**
     * Requests the COLLECTSELFLOAD action from the agent's /robot endpoint and saves the file
     * under download/<uuid>/ with the file name the agent returned.
     */
    private boolean downlog(Map<String, Object> resmap, Map<String, Object> req, String ip, String uuid) {
        MonitorAgentService service = new MonitorAgentService();
        Map<String, Object> data = new HashMap<>();
        data.put("fileName", ((Map) resmap.get("data")).get("fileName") + "");
        data.put("action", "COLLECTSELFLOAD");
        data.put("pluginId", "e-monitor-robot-e10");
        // The uuid prefix makes the agent-side name and the local target path both point inside
        // this request's uuid directory.
        String FileName = uuid + "/" + (String) data.get("fileName");
        data.put("fileName", FileName);
        Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
        String url = "http://" + ip + ":" + monitoragent.get("port") + "/robot";
        String filepath = monitorappdata + data.get("fileName") + "";
        // 每次收集使用独立的uuid下载目录
        String outLogPath = String.format("%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "download");
        outLogPath = outLogPath + File.separator + uuid;
        // The check compares canonical paths, so a returned file name containing ".." that
        // resolves outside download/<uuid> is refused and the method returns false.
        if (!isInsideDir(new File(outLogPath), new File(filepath))) {
            logger.info("日志文件名超出下载目录: " + data.get("fileName"));
            return false;
        }
        if (!new File(outLogPath).exists()) {
            new File(outLogPath).mkdirs();
        }
        return HttpClient.postDownLoadSecurity(url, data, filepath, 1800000, 60000, null);
    }

    /**
     * The target must start with the base path plus a separator, so the base itself and a sibling
     * such as <uuid>x both fail; an IOException also returns false.
     */
    private boolean isInsideDir(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Divides the length by 1024 to two decimals with half-up rounding, then divides again when
     * the result is above 1024; for example, 2621440 bytes gives 2560.00 and then "2.5M", while
     * 512000 bytes gives "500.0KB". A missing file gives "0KB".
     */
    public String getFileSize(java.io.File file) {
        if (!file.exists()) {
            return "0KB";
        } else {
            long blockSize = file.length();
            java.math.BigDecimal size = new java.math.BigDecimal(Double.toString(blockSize));
            java.math.BigDecimal unit = new java.math.BigDecimal(Double.toString(1024));
            java.math.BigDecimal divide = size.divide(unit, 2, java.math.BigDecimal.ROUND_HALF_UP);
            if (divide.floatValue() > 1024) {
                return divide.divide(unit, 2, java.math.BigDecimal.ROUND_HALF_UP).floatValue() + "M";
            } else {
                return divide.floatValue() + "KB";
            }
        }
    }

    private static String monitorappdata;
    static {
        monitorappdata = null;
        // Download root with a trailing separator; downlog appends <uuid>/<fileName> to it to form
        // the local save path.
        monitorappdata = String.format("%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "download", File.separator);
    }

    /**
     * Spring bean named taskExecutor that runs each per-IP collection in createLog.
     */
    private static Executor taskExecutor = SpringContextUtil.getBean("taskExecutor", Executor.class);

    /**
     * Holds the names of logs cut down to their tail, each preceded by "、"; it belongs to the
     * singleton, so it keeps growing across all requests and threads.
     */
    private StringBuilder messageStr = new StringBuilder("");

    /**
     * Only the direct children of dir are passed to compressFile, with entries placed under
     * baseDir/<dir name>/.
     */
    private void compressDir(File dir, ZipOutputStream zos, String baseDir) {

        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read, so files.length would throw
        // here.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            this.compressFile(file, zos, baseDir + dir.getName() + File.separator);
        }
    }

    private void compressFile(File file, ZipOutputStream zos, String baseDir) {
        if (!file.exists()) {
            return;
        }
        try (RandomAccessFile fileRead = new RandomAccessFile(file, "r")) {
            long fileLength = fileRead.length();
            //指定fileread跳过多少字节
            if (file.getName().endsWith(".log") && fileLength > 1024 * 1024 * 1024 - 4) {
                //日志文件超过约1G时只收集末尾部分
                messageStr.append("、").append(file.getName());
                // For example, a length of 1073741920 seeks to byte 100 and copies the remaining
                // 1073741820 bytes.
                fileRead.seek(fileLength - 1024 * 1024 * 1024 + 4);

            } else {
                fileRead.seek(0);
            }

            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            zos.putNextEntry(entry);
            int hasRead;
            byte[] buf = new byte[1024];
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf, 0, hasRead);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Splits at the last "/" into a directory and a name pattern, then splits the pattern on "*".
     * A file matches when its name contains every piece, in any order. For example,
     * server_<date>*.log gives the pieces "server_<date>" and ".log".
     */
    private void compressFuzzy(String dir, ZipOutputStream zos, String baseDir) {
        File file = new File(dir.substring(0, dir.lastIndexOf("/")));
        String filesname = dir.substring(dir.lastIndexOf("/") + 1);
        List<String> fS = Arrays.asList(filesname.split("\\*"));
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            boolean flag = true;
            for (String s : fS) {
                if (!f.getName().contains(s)) {
                    flag = false;
                    break;
                }
            }
            // Matched files are placed under a zip folder whose name is the pattern text itself,
            // including the asterisk.
            if (flag) this.compressFile(f, zos, baseDir + filesname + File.separator);
        }
    }

    /**
     * Paths containing "*" go to wildcard matching; other paths are added as a single file or as a
     * directory, and missing paths are ignored.
     */
    private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
        //baseDir 指定路径
        if (src.contains("*")) {
            this.compressFuzzy(src, zos, baseDir);
        } else {
            File srcFile = new File(src);
            if (!srcFile.exists()) {
                return;
            }
            if (srcFile.isFile()) {
                this.compressFile(srcFile, zos, baseDir);
            } else if (srcFile.isDirectory()) {
                this.compressDir(srcFile, zos, baseDir);
            }
        }
    }

    /**
     * Returns every day from start to end inclusive in yyyy-MM-dd form; if the end is before the
     * start, the list is empty, and a parse error is logged and also returns an empty list.
     */
    private List getDateList(String startDate, String endDate) {
        List list = new ArrayList();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);
            while (start.getTime() <= end.getTime()) {
                list.add(sdf.format(tempStart.getTime()));
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
                start = tempStart.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Compares against the current date in the JVM's default time zone, using the same yyyy-MM-dd
     * format as getDateList.
     */
    private boolean isToDay(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        return date.equals(toDay);
    }

    /**
     * Groups servers by machine IP from a comma-separated list of app IDs, taking the first
     * ServerInfo for each ID; a repeated ID adds the same server to its IP's list again.
     */
    private Map<String, List<ServerInfo>> getServersMap(String appIds) {
        Map<String, List<ServerInfo>> serversInfoMap = new HashMap<>();
        String[] appIdArr = appIds.split(",");
        for (int k = 0, len = appIdArr.length; k < len; k++) {
            String appId = appIdArr[k];
            // get(0) throws when no ServerInfo exists for the ID.
            ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
            String ip = serverInfo.getMachineInfo().getIp();
            if (serversInfoMap.containsKey(ip)) {
                List<ServerInfo> serverInfoList = serversInfoMap.get(ip);
                serverInfoList.add(serverInfo);
                serversInfoMap.put(ip, serverInfoList);
            } else {
                List<ServerInfo> serverInfoList = new ArrayList<>();
                serverInfoList.add(serverInfo);
                serversInfoMap.put(ip, serverInfoList);
            }
        }
        return serversInfoMap;
    }
}
