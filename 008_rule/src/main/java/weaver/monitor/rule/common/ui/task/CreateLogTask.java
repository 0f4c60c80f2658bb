/*
 * Collects logs and monitoring data for one target host into a zip and reports the outcome to a
 * page over WebSocket. createLog either asks a remote agent to build the zip and downloads it, or
 * builds the zip itself. For the "monitor" type it also adds system data exported from database
 * tables. When building locally, each requested type expands into keys. transitionE10 turns each
 * key, server and day into candidate paths, and compressbyType writes them into one shared
 * ZipOutputStream through compressFuzzy, compressDir and compressFile. Fields such as needCheck
 * and oldFile are set during a run and read later by compressFile.
 */
package weaver.monitor.rule.common.ui.task;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.Const;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.db.EventInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.services.warn.WarnAIService;
import weaver.monitor.robot.e10.util.GetLogFileUtils;
import weaver.monitor.robot.e10.util.UncompressFileGZIP;
import weaver.monitor.rule.common.ui.util.ZipUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.rule.common.warn.content.WarnAIContent;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.CreateLogDTO;
import weaver.monitor.vo.input.CreateLogIptVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * JdbcTemplate and the logDownloadExecutor bean are fetched from SpringContextUtil while the
 * fields initialise, so the Spring context must be up before an instance is created. createLog is
 * the entry point, and it reads and changes instance fields as it goes.
 */
public class CreateLogTask  {

    /**
     * Root folder for docker-mode copies of thread dumps and mem logs, which transitionE10 looks
     * up by server name. It ends with a separator, so names are appended directly.
     */
    private String robotDownloadPath = RuntimeUtil.getWebAppRootPath() + File.separator + "download" + File.separator;

    private static Logger logger = Logger.getLogger(CreateLogTask.class);

    /**
     * Used only by eventLog to read event rows.
     */
    private JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Page identifier handed to every WebSocketSender.send call and to downlog, so all result
     * messages of a run reach the same page.
     */
    private String targetPage;

    /**
     * Monitor install root. Code appends "app", "log" and similar names with no separator, so the
     * value must end with one: a root of "/m/" gives "/m/app/data/system/<ip>".
     */
    private String MonitorPath;

    /**
     * Output folder for the finished zip, also joined directly to file names and so expected to
     * end with a separator. The filePath sent to the page is cut from this path after its
     * "download" segment, so the folder must lie under one.
     */
    private String monitorappdata;

    private Map<String, Object> req;

    private Map<String, List<String>> logMap;

    private  String oldFile= null;

    private Boolean merge = false;

    private CreateLogIptVO reqIptVO;

    /**
     * Target host. It picks the agent to call, filters the database exports by the IP column, and
     * names the output zip and the per-host data folders.
     */
    private String ip;

    /**
     * Servers of the target host. The first one's machine decides whether this monitor is the
     * master, and every entry is walked when files are gathered locally.
     */
    private List<ServerInfo> serverInfoList;

    /**
     * Set in createLog before compression and read by compressFile: when true, "Resin" files are
     * cut by time instead of copied whole.
     */
    private Boolean needCheck = false;

    /**
     * Runs the per-file compression tasks of the monitor loop in createLog; those tasks still take
     * turns on the zip stream lock in compressbyType.
     */
    private Executor logDownloadExecutor = SpringContextUtil.getBean("logDownloadExecutor", Executor.class);


    //适配定义日志
    public CreateLogTask(String targetPage, String MonitorPath, String monitorappdata, CreateLogIptVO reqIpt, String ip, List<ServerInfo> serverInfoList, Map<String, List<String>> defineLogMap) {
        // Only stores the arguments. req starts empty and is filled by createLog just before the
        // agent call, and defineLogMap is kept as logMap by reference.
        this.targetPage = targetPage;
        this.MonitorPath = MonitorPath;
        this.monitorappdata = monitorappdata;
        this.req = new HashMap<>();

		this.reqIptVO = reqIpt;
		this.ip = ip;

        this.logMap = defineLogMap;
		this.serverInfoList = serverInfoList;
	}

    private String extracted() {
        String defineLogPaths = "";
        if (null!=logMap && logMap.size()>0){
            Set<String> serverIpLogMap = logMap.keySet();
            for(String serverIp:serverIpLogMap){
                if (null !=serverIp && serverIp.length()>0
                    && serverIp.trim().equals(ip.trim())){
                    List<String> pathList = logMap.get(serverIp);
                    if (null != pathList && pathList.size()>0){
                        for (String path:pathList){
                            if (null != path && path.length()>0){
                                defineLogPaths +=path+",";
                            }
                        }
                    }
                }
            }
        }
        return defineLogPaths;
    }

    /**
     * Splits a comma-joined path list and drops empty segments, so "a,,b," gives [a, b]. Null or
     * empty input gives null rather than an empty list, so callers must check for null.
     */
    public List<String> getDownlogDefinePathList(String defineLogPaths){
        List<String> downDefineList = null;
        if (null!=defineLogPaths && defineLogPaths.length()>0){
            if (defineLogPaths.contains(",")){
                String[] logPathArr = defineLogPaths.split(",");
                downDefineList = new ArrayList<>();
                for (String path:logPathArr){
                    if (null != path && path.length()>0){
                        downDefineList.add(path);
                    }
                }
            }else {
                downDefineList = new ArrayList<>();
                downDefineList.add(defineLogPaths);
            }
        }
        return downDefineList;
    }

    /**
     * 根据日志类型及日期获取指定文件
     * @param dirPath   文件夹绝对路径
     * @param prefixName   模糊匹配的前缀
     * @param date        日期 用于筛选文件名包含该日期的文件
     * @param isToDay     true 为当天日期的日志 false 为历史日志
     * @return  List<String> fileList用于用于存放匹配到的文件名
     */
    public List<String> getDownLoadFileName(String dirPath,String prefixName,String date,boolean isToDay){

        List<String> list = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        File fileDir = new File(dirPath);
        // A path that is not a folder yields null, while a folder over the size limit yields an
        // empty list; callers have to handle both.
        if(!fileDir.isDirectory()){
            logger.error(">>>>无法获取路径对应文件夹 dirPath:"+dirPath);
           return null;
        }
        File[] files = fileDir.listFiles();
        // Above 5000 entries nothing is matched and only an error is logged, so the result is
        // empty.
        if(files.length > 5000){
            logger.error(">>>>该路径下的文件数量超 5000，不建议后缀迭代获取，请选择删除部分历史文件获取选择全路径文件名下载");
        }else {
            for (File file : files) {
                String fileName = file.getName();
                String absFilePath = file.getAbsolutePath();
                boolean isFile = file.isFile();

                //模糊匹配 前缀文件
                if(null != prefixName && prefixName.length()>0) {
                    // In today mode the date argument is ignored. A file is kept when its name
                    // holds today's yyyy-MM-dd text, or when it lacks the four digits of the
                    // current year altogether. So "sys.log" is kept, while a name carrying this
                    // year's digits but another day's date is dropped.
                    if(isToDay) {
                        if(isFile && fileName.contains(prefixName)){
                            if(fileName.contains(toDay)){
                                list.add(absFilePath);
                            }else {
                                if(!fileName.contains(toDay.substring(0,4))){
                                    list.add(absFilePath);
                                }
                            }
                        }
                    }else {
                        // In history mode the entry must be a regular file whose name contains
                        // both the prefix and the given date text.
                        if(isFile && fileName.contains(prefixName) && fileName.contains(date)){
                            list.add(absFilePath);
                        }
                    }
                } else {
                    //模糊匹配日期文件
                    if(isFile){
                        // With no prefix, the same today and history rules apply to every regular
                        // file in the folder.
                        if(isToDay) {
                            if(fileName.contains(toDay)){
                                list.add(absFilePath);
                            }else {
                                if(!fileName.contains(toDay.substring(0,4))){
                                    list.add(absFilePath);
                                }
                            }

                        }else {
                            if(fileName.contains(date)){
                                list.add(absFilePath);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Gathers the requested logs and always returns null. Success and failure are reported only as
     * WebSocket messages to targetPage, and a missing date throws BaseException before any work
     * starts.
     */
    public Boolean createLog() {

		List<CreateLogDTO> logList = reqIptVO.getLogList();
		// Collectors.toMap throws IllegalStateException when two entries share a log type, so each
		// type may be requested only once.
		Map<String, CreateLogDTO> logListMap = logList.stream().collect(Collectors.toMap(CreateLogDTO::getLogType, Function.identity()));
		Map<String, List<String>> dates = new HashMap<>();
		for (CreateLogDTO createLogDTO : logList) {
			// Both dates are required for every entry; if either is missing the whole request
			// fails with code 500. getDateList expands the pair into the inclusive list of
			// yyyy-MM-dd days stored per type.
			if (createLogDTO.getStartDate() != null && createLogDTO.getEndDate() != null) {
				dates.put(createLogDTO.getLogType(), getDateList(createLogDTO.getStartDate(), createLogDTO.getEndDate()));
			} else {
				throw new BaseException("500", "startDate字段不能为空");
			}
		}

        // serverInfoList must hold at least one entry, and only the first server's machine is
        // checked against the master monitor.
        ServerInfo serverInfo1 = serverInfoList.get(0);
        MachineInfo machineInfo = serverInfo1.getMachineInfo();
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId());
        boolean isLocal = masterMonitor;

        String dockerEnv = SystemSetting.getProperty("dockerEnv");
        // The agent path is taken unless this is the master monitor, with one more local case:
        // under dockerEnv "1", a request whose first type is "monitor" is built here too. A
        // non-master in docker asking first for "monitor" goes local, while asking first for
        // "Resin" goes to the agent.
        if (!isLocal && (StringUtils.isEmpty(dockerEnv) || !"1".equals(dockerEnv) || !(logList.get(0).getLogType().equals("monitor")))) {
            // Server ids are joined with a trailing comma, so ids a and b give "a,b,". The whole
            // request object also travels as JSON under reqIptVO.
            StringBuffer targetAppIds = new StringBuffer();
            int len=serverInfoList.size();
            for (int n = 0; n < len; n++) {
            ServerInfo serverInfo = serverInfoList.get(n);
                String id = serverInfo.getId();
                targetAppIds.append(id).append(",");
            }
            String filesize = null;
            req.put("type", "2");
            req.put("ipStr", ip);
            req.put("targetAppIds", targetAppIds.toString());
            req.put("reqIptVO", JSONObject.toJSONString(reqIptVO));

			Map<String, Object> resultMap = new HashMap<String, Object>();
			String respon = HttpClient.doPostSecurityByIp("COLLECT", ip, req, 100 * 1000 * 60, 60 * 1000);
			// An empty reply means the agent did not answer. The page gets a failure message
			// without finish or progress keys, and the method stops.
			if (StringUtils.isEmpty(respon)) {
				resultMap.put("msg", ip + "代理失联，请检查代理连通性");
				resultMap.put("downurl", ip + "日志收集失败");
				new WebSocketSender().send(resultMap, targetPage);
				return null;
			}

			try {
				Map<String, Object> resmap = JsonUtil.toObjectMap(respon);
				// The status is cast to int, so the agent must send it as a JSON integer. A value
				// of 1 means the agent built the archive, and data carries its fileName, filePath
				// and fileSize.
				if ((int)resmap.get("status") == 1) {
                    String id = serverInfoList.get(0).getId();
					req.put("ID", id);
                    // Checks the agent-supplied name before anything is written. A name that
                    // resolves outside monitorappdata throws IOException, which the outer catch
                    // turns into a failure message.
                    resolveDownloadPath(((Map<String, Object>) resmap.get("data")).get("fileName") + "");
					// A failed download is only logged, and the steps below still run.
					if (!downlog(resmap, req, ip, targetPage)) {
                        logger.info("日志下载失败");
                    }
                    logger.info("日志下载结束");
                    if (logListMap.containsKey("monitor")) {
                        // 删除本地日志
                        File system = new File(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                        // Removes the previous export for this host so only rows written in this
                        // run get zipped. An IOException while deleting is ignored.
                        if (system.exists()) {
                            try {
                                FileUtils.deleteDirectory(system);
                            } catch (IOException e) {
                            }
                        }
                        String filename = ((Map<String, Object>) resmap.get("data")).get("fileName") + "";
                        File file = new File(monitorappdata + filename);
                        // zip4j opens the downloaded archive in place so folders can be appended,
                        // all under a root folder named "system".
                        ZipFile zipFile = new ZipFile(file);
                        ZipParameters parameters = new ZipParameters();
                        parameters.setRootFolderNameInZip("system");
                        List<String> datesList = dates.get("monitor");
                        if (datesList != null) {
                            for (String s : datesList) {
                                // For each requested day s, seven tables are exported with
                                // INFO_TIME LIKE "s%", meaning rows whose time text starts with
                                // that day. They go to
                                // system/<ip>/<s>/system/<TABLE>_<yyyyMMdd>.log, and THREAD_INFO
                                // rows land in a PROCESS_ file. The per-day folder lets the step
                                // below add one folder per day.
                                FileUtil.writeDBToFile("select * from CPU_INFO where IP = ? and INFO_TIME LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "CPU_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from IO_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "IO_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from LOADAVG_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "LOADAVG_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from MEM_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "MEM_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from NET_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "NET_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from PORT_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "PORT_" + getDateStr(s) + ".log");
                                FileUtil.writeDBToFile("select * from THREAD_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + s + File.separator + "system" + File.separator + "PROCESS_" + getDateStr(s) + ".log");
                            }
                        }

                        try {
                            File parentfile = new File(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                            if (parentfile.exists()) {
                                // Each child of the host folder, one per exported day, is added as
                                // a folder under the "system" root.
                                for (File f : parentfile.listFiles()) {
                                    zipFile.addFolder(f, parameters);
                                }
                            }
                        } catch ( ZipException e) {
                            // 追加失败时重新压缩系统数据
                            String zippath = file.getAbsolutePath();
                            // If zip4j cannot append, the downloaded archive is deleted and a new
                            // one is made at the same path from the host's system folder alone. In
                            // that case the agent's content is no longer in the file.
                            FileUtils.deleteQuietly(file);
                            List<String> paths = new ArrayList<>();
                            paths.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                            ZipUtil.zip(paths,zippath);
                        }

                        // 追加应用日志
                        List<ServerInfo> serverInfosByID = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(reqIptVO.getAppIds());
                        // The pool folder is named after the first server matching the requested
                        // app ids. With no match, serverName stays null and the path ends in
                        // "null".
                        String serverName = null;
                        if(!CollectionUtils.isEmpty(serverInfosByID)){
                            serverName = serverInfosByID.get(0).getServerName();
                        }
                        File logpath = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "pool" + File.separator + ip + File.separator + serverName);
                        if (logpath.listFiles() != null) {
                            for (File ecology : logpath.listFiles()) {
                                // Pool files ending in .log or .zip whose names hold a requested
                                // day in yyyyMMdd form are added under
                                // <server>-<port>/applog/<day>, once for each day they match.
                                if (ecology.getName().endsWith(".log") || ecology.getName().endsWith(".zip")) {
                                    for (String s : datesList) {
                                        if (ecology.getName().contains(getDateStr(s))) {
                                            parameters = new ZipParameters();
                                            parameters.setRootFolderNameInZip(serverName + "-" + serverInfosByID.get(0).getServerport() + File.separator + "applog" + File.separator + s);
                                            zipFile.addFile(ecology,parameters);
                                        }
                                    }
                                }
                            }
                        }
                        file = new File(monitorappdata + filename);
                        filesize = ZipUtil.readableFileSize(file.length());

                    }
                    // The size shown to the user is the one the agent reported, not the size of
                    // the local file after appends.
                    resultMap.put("msg", ((Map<String, Object>) resmap.get("data")).get("fileSize") + "");
                    resultMap.put("downurl", ip + "downLog.zip");
                    // filePath is the part of monitorappdata after "download" plus the file name,
                    // with separators turned into slashes. For example "/x/app/download/a/" and
                    // "f.zip" give "downLog/a/f.zip". On Windows the regex matches "download\".
                    if (SystemUtils.IS_OS_WINDOWS) {
                        resultMap.put("filePath", "downLog/" + monitorappdata.split("download\\\\")[1].replace(File.separator,"/") + ((Map<String, Object>) resmap.get("data")).get("fileName") + "");
                    } else {
                        resultMap.put("filePath", "downLog/" + monitorappdata.split("download" + File.separator)[1].replace(File.separator,"/") + ((Map<String, Object>) resmap.get("data")).get("fileName") + "");
                    }
                } else {
                    // A status other than 1 forwards the agent's msg text to the page.
                    resultMap.put("msg", ip + "日志收集失败" + resmap.get("msg"));
                    resultMap.put("downurl", ip + "日志收集失败");
				}
                // finish and progress set to 1 mark the job as done on the page, for both the
                // success outcome and the agent-reported failure.
                resultMap.put("finish", 1);
                resultMap.put("progress", 1);
                new WebSocketSender().send(resultMap, targetPage);
            } catch (Exception e1) {
                // Any other error in this block, such as a malformed reply, the path check or a
                // zip error, is printed and sent as a generic failure.
                System.out.println("日志下载报错：" + e1.getMessage());
                e1.printStackTrace();
                System.out.println("日志下载报错：" + e1.toString());
                resultMap.put("msg", ip + "日志收集失败请联系管理员");
				resultMap.put("downurl", ip + "日志收集失败");
				new WebSocketSender().send(resultMap, targetPage);
				e1.printStackTrace();
			}
		} else {
			// Local build: the output folder is created if needed, and the zip is named
			// "<ip>downLog.zip".
			String outLogPath = monitorappdata;
            if (!new File(outLogPath).exists()) {
                new File(outLogPath).mkdirs();
            }
            if (!ip.contains("[") && !ip.contains("]")) {
                outLogPath = outLogPath + ip + "downLog.zip";
            } else {
                // Brackets and colons become underscores so an IPv6 literal fits in a file name;
                // "[a::b]" gives "_a__b_downLog.zip".
                outLogPath = outLogPath + ip.replace("[", "_").replace("]", "_").replace(":", "_") + "downLog.zip";
            }

            // needCheck becomes true for a one-day "Resin" range and false again when the start
            // and end strings are equal. So only a range such as 08:00:00 to 12:00:00 on the same
            // day turns on time cutting. getDateList reads only the leading date, so both strings
            // yield one day.
            if (dates.get("Resin") != null && dates.get("Resin").size() == 1) {
                needCheck = true;
            }
            CreateLogDTO resin = logListMap.get("Resin");
            if (resin != null && resin.getStartDate().equals(resin.getEndDate())) {
                needCheck = false;
            }

            if (logListMap.containsKey("monitor")) {
                logger.info("createLog:monitor" + logListMap);
                File system = new File(MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip);
                if (system.exists()) {
                    try {
                        FileUtils.deleteDirectory(system);
                    } catch (IOException e) {
                    }
                }

                // Unlike the agent branch, files here sit flat under system/<ip> as
                // <TABLE>_<yyyyMMdd>.log. These match the paths transitionE10 builds for the CPU,
                // IO, LOADAVG, MEM, PORT and THREAD keys.
                List<String> monitorDates = dates.get("monitor");
                if (monitorDates != null) {
                    monitorDates.forEach(s -> {
                        FileUtil.writeDBToFile("select * from CPU_INFO where IP = ? and INFO_TIME LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "CPU_" + getDateStr(s) + ".log");
                        FileUtil.writeDBToFile("select * from IO_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "IO_" + getDateStr(s) + ".log");
                        FileUtil.writeDBToFile("select * from LOADAVG_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "LOADAVG_" + getDateStr(s) + ".log");
                        FileUtil.writeDBToFile("select * from MEM_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "MEM_" + getDateStr(s) + ".log");
                        FileUtil.writeDBToFile("select * from PORT_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "PORT_" + getDateStr(s) + ".log");
                        FileUtil.writeDBToFile("select * from THREAD_INFO  where IP = ? and INFO_TIME  LIKE ?", new Object[]{ip, s + "%"}, MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + ip + File.separator + "PROCESS_" + getDateStr(s) + ".log");
                    });
                }

            }

			// Expands the requested types into the concrete keys transitionE10 understands; the
			// same key list drives both loops below.
			List<String> logList1 = getLogType(logList);
			FileOutputStream fos = null;
			try {
                fos = new FileOutputStream(outLogPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                sendCollectFailure();
                return null;
            }
            // One stream serves all servers and keys, and level 1 favours speed over size. Entries
            // are written under the lock in compressbyType, so parallel tasks never interleave
            // inside one entry.
            ZipOutputStream zos = new ZipOutputStream(fos);
            zos.setLevel(1);

            //线程列表收集结果集
            List<CompletableFuture<Object>> result = new ArrayList<>();


            int len=serverInfoList.size();
            for (int n = 0; n < len; n++) {
                ServerInfo serverInfo = serverInfoList.get(n);
                try {
                        if (dates.get("monitor") != null) {
                            for (String key : logList1) {
                                // Files are gathered per server, key and monitor day in turn.
                                // transitionE10 runs on this thread and may itself write files,
                                // such as the event export or an AI report, before the tasks
                                // start.
                                for (int i = 0; i < dates.get("monitor").size(); i++) {
                                    String date = dates.get("monitor").get(i);
									boolean isToDay = isToDay(date);
									List<String> fileNames = transitionE10(key, serverInfo.getId(), date,isToDay);
                                    //线程列表 循环处理多线程
                                    for (String fileName : fileNames) {
                                        // 多线程
                                        CompletableFuture<Object> objectCompletableFuture = CompletableFuture.supplyAsync(() -> {
                                            // Path lists can hold empty names or the literal
                                            // "null", built from a null lookup result; such tasks
                                            // do nothing.
                                            if (StringUtils.isEmpty(fileName) || fileName.equals("null")) {
                                                return null;
                                            }

                                            // The zip folder defaults to
                                            // <server>-<port>/applog/<day>/. The checks below
                                            // override or extend it per key: system keys go to
                                            // system/<day>/, AI files go to their own top-level
                                            // folder, and some monitor keys get a subfolder. For
                                            // example, "monitorlog" gives
                                            // <server>-<port>/applog/<day>/monitorlog/.
                                            String basePath = serverInfo.getServerName() + "-"
                                                    + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                            if ("thread".equals(key)) {
                                                basePath = serverInfo.getServerName() + "-"
                                                        + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "thread" + File.separator;
                                            }
                                            if ("mem".equals(key)) {
                                                basePath = serverInfo.getServerName() + "-"
                                                        + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                            }
                                            if ("memlog".equals(key)) {
                                                basePath = serverInfo.getServerName() + "-"
                                                        + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                            }
                                            if ("cpu".equals(key)) {
                                                basePath = serverInfo.getServerName() + "-"
                                                        + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                            }
                                            if ("warnAiAnalyse".equals(key)) {
                                                basePath = "告警AI分析报告和数据" + File.separator;
                                            }
                                            if ("monitorevent".equals(key)) {
                                                basePath = basePath + "event" + File.separator;
                                            }
                                            if ("monitorlog".equals(key)) {
                                                basePath = basePath + "monitorlog" + File.separator;
                                            }
                                            if ("monitorThread".equals(key)) {
                                                basePath = serverInfo.getServerName() + "-"
                                                        + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator + "monitorThread" + File.separator;
                                            }
                                            if ("monitorsqlana".equals(key)) {
                                                basePath = basePath + "monitorSqlAna" + File.separator;
                                            }
                                            if ("monitornetstat".equals(key)) {
                                                basePath = basePath + "monitorNetStat" + File.separator;
                                            }
                                            if ("monitorRedis".equals(key)) {
                                                basePath = basePath + "monitorRedis" + File.separator;
                                            }
                                            if ("systemLog".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                                basePath = basePath + "systemLog" + File.separator;
                                            }
                                            if ("app".equals(key)) {
                                                basePath = basePath + "app" + File.separator;
                                            }
                                            if ("mysql".equals(key)) {
                                                basePath = basePath + "mysql" + File.separator;
                                            }
                                            if ("redis".equals(key)) {
                                                basePath = basePath + "redis" + File.separator;
                                            }
                                            if ("CPU".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("FILEHANDLER".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("IO".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("LOADAVG".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("MEM".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("NET".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("PORT".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            if ("THREAD".equals(key)) {
                                                basePath = "system" + File.separator + date + File.separator;
                                            }
                                            // "Resin" files are skipped here and written later by
                                            // the serial loop.
                                            if ("Resin".equals(key)) {
                                                return null;
                                            }

                                            try {
                                                // Passes the monitor entry's start and end strings.
                                                // They only affect the "Resin" time cut in
                                                // compressFile, which keys of this loop never reach.
                                                compressbyType(fileName, zos, basePath, logListMap.get("monitor").getStartDate(), logListMap.get("monitor").getEndDate(), key);
                                            } catch (final Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        },logDownloadExecutor);


                                        // 收集线程返回结果
                                        result.add(objectCompletableFuture);
                                    }
                                    // join waits for every task submitted so far, and joining
                                    // finished ones returns at once. Because this runs after each
                                    // key and day, only one key-day batch is in flight at a time.
                                    result.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList());
                                }
                            }
                        }
                } catch (Exception e) {
                    // An error for one server, such as an app id with no server in transitionE10,
                    // skips the rest of that server's keys and moves on to the next server.
                    e.printStackTrace();
                    continue;
                }
            }
            // 中间件日志单独串行处理
            int len1=serverInfoList.size();
            // "Resin" logs are written one by one on this thread under
            // <server>-<port>/middleware/<day>/. They use the "Resin" entry's own start and end
            // strings so compressFile can cut by time.
            for (int n = 0; n < len1; n++) {
                ServerInfo serverInfo = serverInfoList.get(n);
                try {
                    if (dates.get("Resin") != null) {
                        for (String key : logList1) {
                            for (int i = 0; i < dates.get("Resin").size(); i++) {
                                String date = dates.get("Resin").get(i);
                                boolean isToDay = isToDay(date);
                                List fileNames = transitionE10(key, serverInfo.getId(), date,isToDay);
                                for (int j = 0; j < fileNames.size(); j++) {
                                    String fileName = (String) fileNames.get(j);
                                    if (StringUtils.isEmpty(fileName) || fileName.equals("null")) {
                                        continue;
                                    }
                                    String basePath = serverInfo.getServerName() + "-"
                                            + serverInfo.getServerport() + File.separator + "applog" + File.separator + date + File.separator;
                                    // Only files of the "Resin" key are written in this loop.
                                    if ("Resin".equals(key)) {
                                        basePath = serverInfo.getServerName() + "-"
                                                + serverInfo.getServerport() + File.separator + "middleware" + File.separator + date + File.separator;
                                        try {
                                            compressbyType(fileName, zos, basePath, logListMap.get("Resin").getStartDate(), logListMap.get("Resin").getEndDate(), key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    continue;
                }
            }


			try {
				// Closing writes the zip's central directory. If that fails the file is unusable,
				// so the raw stream is closed and a failure is reported.
				zos.close();
			} catch (Exception e) {
				e.printStackTrace();
				IOUtils.closeQuietly(fos);
				sendCollectFailure();
				return null;
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
            File outLog = new File(outLogPath);
            // Size label for the message; for example, 512000 bytes shows as "500.0KB".
            String fileSize = getFileSize(outLog);
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("msg", ip + "downLog.zip(" + fileSize + ") ");
            resultMap.put("downurl", ip + "downLog.zip");
            resultMap.put("finish", 1);
            resultMap.put("progress", 1);
            if (SystemUtils.IS_OS_WINDOWS) {
                // The page path is the part after app/download, so outLogPath must contain that
                // segment. ".../app/download/sub/<ip>downLog.zip" gives
                // "downLog/sub/<ip>downLog.zip", and Windows paths are split on the backslash
                // form, then switched to slashes.
                resultMap.put("filePath", "downLog/" + outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\","/"));
            } else {
                resultMap.put("filePath", "downLog/" + outLogPath.split("/app/download/")[1]);
            }
            new WebSocketSender().send(resultMap, targetPage);
        }
        return null;
    }

    /**
     * Generic failure notice. Like the unreachable-agent case, it carries no finish or progress
     * keys.
     */
    private void sendCollectFailure() {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("msg", ip + "日志收集失败请联系管理员");
        resultMap.put("downurl", ip + "日志收集失败");
        new WebSocketSender().send(resultMap, targetPage);
    }

    /**
     * Fetches the archive the agent built by posting its filePath with action COLLECTLOAD to the
     * agent's /robot endpoint, saving the reply at monitorappdata plus fileName. Returns false if
     * that name fails resolveDownloadPath, and otherwise whatever postDownLoadSecurity returns.
     * map passes the page, host and reported size along with the request.
     */
    private boolean downlog(Map<String, Object> resmap, Map<String, Object> req, String ip, String targetPage) {
        MonitorAgentService service = new MonitorAgentService();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("filePath", ((Map<String, Object>) resmap.get("data")).get("filePath") + "");
        data.put("action", "COLLECTLOAD");
        data.put("pluginId", "e-monitor-robot-e10");
        // The agent's port comes from MonitorAgentService's record for this host.
        Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
        String url = "http://" + ip + ":" + monitoragent.get("port") + "/robot";
        String filepath;
        try {
            filepath = resolveDownloadPath(((Map<String, Object>) resmap.get("data")).get("fileName") + "");
        } catch (IOException e) {
            logger.error("日志下载路径无效", e);
            return false;
        }
        logger.info("日志下载开始downlog" + filepath);
        HashMap<String, String> map = new HashMap<>();
        map.put("targetPage", targetPage);
        map.put("ip", ip);
        map.put("msg", ((Map<String, Object>) resmap.get("data")).get("fileSize") + "");
		return HttpClient.postDownLoadSecurity(url, data, filepath, 30 * 1000 * 60, 60 * 1000, map);
	}

    /**
     * Joins fileName to monitorappdata and accepts it only if its canonical form lies strictly
     * inside the canonical base, comparing whole path segments. For base "/d/", "a.zip" passes,
     * while "../a.zip", "x/../../a.zip" or an empty name (equal to the base) throw IOException. An
     * empty base stands for the working folder. The joined path is returned, not the canonical
     * one.
     */
    private String resolveDownloadPath(String fileName) throws IOException {
        String path = monitorappdata + fileName;
        File base = new File(monitorappdata.isEmpty() ? "." : monitorappdata).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("文件路径不在下载目录内: " + fileName);
        }
        return path;
    }

    /**
     * 获取文件大小
     *
     * @param file
     * @return
     */
    public String getFileSize(File file) {
        // Converts bytes to KB with two decimals, rounding half up, and to MB once the KB value
        // exceeds 1024. For example, 3145728 bytes gives 3072.00 KB, then 3.00 MB, printed as
        // "3.0M"; 512000 bytes gives "500.0KB". A missing file gives "0KB".
        if (!file.exists()) {
            return "0KB";
        }
        long length = file.length();
        BigDecimal bytes = new BigDecimal(Double.toString(length));
        BigDecimal unit = new BigDecimal(Double.toString(1024));
        BigDecimal kilobytes = bytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP);
        if (kilobytes.floatValue() > 1024.0f) {
            return kilobytes.divide(unit, 2, BigDecimal.ROUND_HALF_UP).floatValue() + "M";
        }
        return kilobytes.floatValue() + "KB";
    }

    /**
     * 压缩文件和文件夹
     *
     * @param src     要压缩的文件或文件夹
     * @param zos     zip输出流
     * @param baseDir 所压缩的文件在压缩包中的指定路径
     */
    private void compressbyType(String src, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) {
        // Locking the shared stream lets each call write its entries without other tasks cutting
        // in. A name containing "*" is a pattern handled by compressFuzzy. Otherwise a missing
        // path is skipped, a file is copied, and a folder has its direct children copied.
        synchronized (zos) {
            if (src.contains("*")) {
                compressFuzzy(src, zos, baseDir, startStr, endStr, key);
            } else {
                File srcFile = new File(src);
                if (!srcFile.exists()) {
                    return;
                }
                if (srcFile.isFile()) {
                    compressFile(null, srcFile, zos, baseDir, startStr, endStr, key);
                } else if (srcFile.isDirectory()) {
                    compressDir(srcFile, zos, baseDir, startStr, endStr, key);
                }
            }
        }
    }

    /**
     * 处理拆分日志 模糊匹配
     *
     * @param dir
     * @param zos
     * @param baseDir
     * @param startStr
     * @param endStr
     * @param key
     */
    private void compressFuzzy(String dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) {

        // Splits the path at the last separator into folder and pattern, then splits the pattern
        // on "*". For "sys-D-*.log.gz" the parts are "sys-D-" and ".log.gz". A file matches when
        // its name contains every part and ends with the second, as "sys-D-3.log.gz" does. The
        // pattern therefore needs text after its "*", because the second part is read during
        // matching.
        File file = null;
        String filesname = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            file = new File(dir.substring(0, dir.lastIndexOf("\\")));
            filesname = dir.substring(dir.lastIndexOf("\\") + 1);
        } else {
            file = new File(dir.substring(0, dir.lastIndexOf("/")));
            filesname = dir.substring(dir.lastIndexOf("/") + 1);
        }
        List<String> fS = Arrays.asList(filesname.split("\\*"));
        // A missing folder yields no entries.
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        // Sorting by path first makes numbered pieces go into the zip in name order.
        paiXu1(files);
        for (int i = 0; i < files.length; i++) {
                File f = files[i];
                boolean fp = true;
                // For a match, oldFile ends up as the name with the pattern parts removed, which
                // is the piece number: "sys-D-3.log.gz" loses "sys-D-", then ".log.gz", and
                // becomes "3". compressFile reads it when naming time-cut entries, so it must be
                // set right before that call.
                oldFile = f.getName();
                for (String s : fS) {
                    if (!f.getName().contains(s)) {
                        fp = false;
                        break;
                    }
                    if (!f.getName().endsWith(fS.get(1))) {
                        fp = false;
                        break;
                    }
                }
                if (fp) {
                    merge = true;
                    for (String s : fS) {
                        oldFile = trimStr(oldFile, s);
                    }
                    if (filesname.contains(".gz")) {
                        compressFile(fS, f, zos, baseDir, startStr, endStr, key);
                    } else {
                        compressFile(fS, f, zos, baseDir, startStr, endStr, key);
                    }
                }
            }
            merge = false;
    }

    /**
     * 去除字符串自定义的字符
     *
     * @param str
     * @param indexStr
     * @return
     */
    public static String trimStr(String str, String indexStr) {
        // Removes one occurrence of indexStr: a leading one is dropped, otherwise one sitting
        // exactly at the end is dropped, otherwise everything from its first occurrence on is cut.
        // ("3.log.gz", ".log.gz") gives "3", and ("a-X-b", "X") gives "a-". An empty indexStr
        // leaves the string unchanged, and null input returns null. compressFuzzy passes only
        // parts already found in the name.
        if (str == null) {
            return null;
        }
        StringBuilder newStr = new StringBuilder(str);
        if (newStr.indexOf(indexStr) == 0) {
            newStr = new StringBuilder(newStr.substring(indexStr.length()));
        } else if (newStr.indexOf(indexStr) == (newStr.length() - indexStr.length())) {
            newStr = new StringBuilder(newStr.substring(0, newStr.lastIndexOf(indexStr)));
        } else if (newStr.indexOf(indexStr) < (newStr.length() - indexStr.length())) {
            newStr = new StringBuilder(newStr.substring(0, newStr.indexOf(indexStr)));
        }
        return newStr.toString();
    }

    /**
     * 将File文件从前往后检下顺序排列
     *
     * @param ll
     */
    public void paiXu1(File[] ll) {

        // In-place exchange sort in ascending File.compareTo order, which compares abstract paths.
        // For files of one folder this is name order, so "x-10" comes before "x-2".
        for (int i = 0; i < ll.length; i++) {
            for (int j = i + 1; j < ll.length; j++) {
                if (ll[i].compareTo(ll[j]) > 0) {
                    File fe = ll[i];
                    ll[i] = ll[j];
                    ll[j] = fe;
                }
            }
        }
    }

    private void compressDir(File dir, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) {
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        // 加入zip包
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            compressFile(null, file, zos, baseDir + dir.getName() + File.separator, startStr, endStr, key);
        }
    }

    /**
     * Collects the names of .log files cut to their tail, each preceded by "、"; it keeps growing
     * across calls on this instance.
     */
    private StringBuilder messageStr = new StringBuilder("");

    /**
     * 压缩文件可以清理 合并多层压缩包 单个文件拷贝 zos由上层输出流下发
     *
     * @param fs 待处理文件如果为空值则按照普通文件进行处理
     * @param file
     * @param zos
     * @param baseDir
     * @param startStr
     * @param endStr
     * @param key
     */
    private void compressFile(List<String> fs, File file, ZipOutputStream zos, String baseDir, String startStr, String endStr, String key) {

        if (!file.exists()) {
            return;
        }
        // Time cutting applies only to "Resin" files and only while needCheck is on. Every other
        // case falls through to the whole-file copy at the end.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (needCheck && key.equals("Resin")) {
            // 需要根据时间截取中间件日志的
            String oldFileName = file.getName();
            // Names not ending in log.gz or out.gz, including plain .log files and pieces matched
            // by the "-*.log" pattern, go to UncompressFileGZIP to make a temporary .log with a
            // random name beside the original. When that returns an empty name, the original is
            // searched instead. Rotated .log.gz and .out.gz files take the modification-time check
            // further down.
            if (!file.getName().endsWith("log.gz") && !file.getName().endsWith("out.gz")) {
                // 自定义功能拆分文件 不需要判断文件生成时间范围
                String newFile = UncompressFileGZIP.doUncompressFile(file.getPath(), file.getParentFile() + File.separator +
                        UUID.randomUUID().toString() + ".log");
                ZipEntry entry = null;
                if (!StringUtils.isEmpty(newFile)) {
                    file = new File(newFile);

                    // For pattern pieces, the entry name is the first part, the digit 1, then the
                    // second part minus its last three characters. When the piece number in
                    // oldFile is "1", the original name minus its last three characters is used
                    // instead. Single files just lose a ".gz" ending.
                    if (fs != null) {
                        StringBuilder fileNames = new StringBuilder();
                        fileNames.append(fs.get(0));
                        fileNames.append(1);
                        fileNames.append(fs.get(1).substring(0, (fs.get(1).length() - 3)));
                        if (!"1".equals(oldFile)) {
                            entry = new ZipEntry(baseDir + fileNames.toString());
                        } else {
                            entry = new ZipEntry(baseDir + oldFileName.substring(0, (oldFileName.length() - 3)));
                        }
                    } else {
                        entry = new ZipEntry(baseDir + StringUtils.removeEnd(oldFileName, ".gz"));
                    }
                } else {
                    entry = new ZipEntry(baseDir + oldFileName);
                }

                try {
                    // getIndexFindTime returns the start position to copy from, with -1 meaning
                    // not found. A single file with no match gets no entry at all, but a pattern
                    // piece still gets an empty entry, because its entry is opened before the
                    // second -1 check.
                    Long indexStartTime = GetLogFileUtils.getIndexFindTime(startStr, endStr, file, "");
                    zos.setLevel(1);
                    if (fs == null && indexStartTime == -1) {
                        if (!StringUtils.isEmpty(newFile)) {
                            file.delete();
                        }
                        return;
                    }
                    zos.putNextEntry(entry);

                    if (indexStartTime == -1) {
                        if (!StringUtils.isEmpty(newFile)) {
                            file.delete();
                        }
                        return;
                    }
                    // Hands the start position, endStr, file and open entry to
                    // GetLogFileUtils.getIndexListByKeys, which fills the entry.
                    GetLogFileUtils.getIndexListByKeys(indexStartTime, endStr, file, zos, startStr);
                } catch (Exception e) {
                }

                // file was replaced by the temporary copy only when newFile is set, so this
                // deletes the temporary copy and never the source log. Errors above are swallowed
                // and leave the entry open until the next putNextEntry or close.
                if (!StringUtils.isEmpty(newFile)) {
                    file.delete();
                }
                return;
            }
            // Rotated .log.gz and .out.gz files are copied whole when their last-modified time
            // lies strictly between start and end, in either order. With 08:00:00 to 12:00:00 on
            // one day, a file modified at 10:00 is copied, while one modified at 13:00 or exactly
            // 12:00:00 is not. Times that fail to parse skip the file silently.
            long creationTime = file.lastModified();
            Date date = new Date(creationTime);
            try {
                int startResult = date.compareTo(dateFormat.parse(startStr));
                int endResult = date.compareTo(dateFormat.parse(endStr));
                if ((startResult > 0 && endResult < 0) || (startResult < 0 && endResult > 0)) {
                try (FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath())) {
                zos.putNextEntry(new ZipEntry(baseDir + file.getName()));
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                }
                zos.closeEntry();
            }
            } catch (Exception e) {

            }
            return;
        }

        RandomAccessFile fileRead = null;
        try {
            fileRead = new RandomAccessFile(file, "r");
            long fileLength = fileRead.length();
            // A .log longer than 1024*1024*1024-4 = 1073741820 bytes is cut to its last 1073741820
            // bytes, so a 1500000000-byte log seeks to 426258180. Its name is recorded in
            // messageStr; other files and smaller logs are read from the start.
            if (file.getName().endsWith(".log") && fileLength > 1024 * 1024 * 1024 - 4) {
                messageStr.append("、").append(file.getName());
                fileRead.seek(fileLength - (1024 * 1024 * 1024 - 4));
            } else {
                fileRead.seek(0);
            }

            ZipEntry entry = new ZipEntry(baseDir + file.getName());
            logger.debug("downlog-zip:{}",file.getAbsolutePath());
            zos.putNextEntry(entry);

            int hasRead = 0;
            byte[] buf = new byte[1024];
            // Copied in 1024-byte chunks. The entry is not closed here; the next putNextEntry or
            // zos.close ends it, and read or zip errors drop the file silently.
            while ((hasRead = fileRead.read(buf)) != -1) {
                zos.write(buf, 0, hasRead);
            }
        } catch (Exception e) {
        } finally {
            // The reader is closed on every path, and a failed close is only printed.
            try {
                if (fileRead != null) {
                    fileRead.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取日期范围内日期列表
     *
     * @param startDate
     * @param endDate
     * @return
     */
    private List getDateList(String startDate, String endDate) {
        // Expands a start and end into every yyyy-MM-dd day between them, both ends included.
        // parse reads only the leading date, so time parts are ignored. Start and end two days
        // apart give three strings. An end before the start, or a value that fails to parse, gives
        // an empty list, which makes the loops in createLog skip that type.
        ArrayList list = new ArrayList();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date start = sdf.parse(startDate);

            Date end = sdf.parse(endDate);
            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);

            while (start.getTime() <= end.getTime()) {
                list.add(sdf.format(tempStart.getTime()));
                // Stepping with Calendar handles month and year rollovers. start is refreshed so
                // the loop test sees the new day.
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
                start = tempStart.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Maps requested types to keys in a fixed order: "Resin" maps to itself, and "monitor" maps to
     * 26 keys covering system data, host logs and monitor data. Any other type adds nothing. This
     * order is the order in which createLog processes keys.
     */
    private List getLogType(List<CreateLogDTO> logList) {
        List<String> resultList = new ArrayList<String>();
        for (CreateLogDTO createLogDTO : logList) {
            String str = createLogDTO.getLogType();
            if (str.equals("Resin")) {
                resultList.add("Resin");
            }
            if (str.equals("monitor")) {
                resultList.add("systemLog");
                resultList.add("CPU");
                resultList.add("FILEHANDLER");
                resultList.add("IO");
                resultList.add("LOADAVG");
                resultList.add("MEM");
                resultList.add("NET");
                resultList.add("PORT");
                resultList.add("THREAD");
                resultList.add("thread");
                resultList.add("mem");
                resultList.add("memlog");
                resultList.add("cpu");
                resultList.add("system_mem");
                resultList.add("monitorPool");
                resultList.add("monitorevent");
                resultList.add("monitorconcurrent");
                resultList.add("monitorconnetwork");
                resultList.add("monitoruserexp");
                resultList.add("monitoruserexpbase");
                resultList.add("monitorsqlana");
                resultList.add("monitornetstat");
                resultList.add("monitorneEnv");
                resultList.add("monitorlog");
                resultList.add("monitorThread");
                resultList.add("warnAiAnalyse");

            }
        }
        return resultList;
    }

    /**
     * Returns candidate paths for one key, app and day. Entries may not exist and may contain "*"
     * patterns, and compressbyType skips the missing ones. An appId with no server makes it throw.
     * Some keys also write files first: "monitorevent" exports events, and "warnAiAnalyse" may
     * generate a report.
     */
    public List<String> transitionE10(String key, String appId, String date,boolean isToDay) {
        List<String> list = new ArrayList<String>();
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
        String dockerEnv = SystemSetting.getProperty("dockerEnv");

        Boolean docker = false;
        // Docker mode is on only when dockerEnv is exactly "1".
        if (!StringUtils.isEmpty(dockerEnv) && "1".equals(dockerEnv)) {
            docker = true;
        }
        // For "thread", the server-folder path is listed in both modes, and docker mode adds the
        // robot download copy ahead of it.
        if ("thread".equals(key)) {
            if (docker) {
                list.add(robotDownloadPath + serverInfo.getServerName() + File.separator + "applog" + File.separator + "thread" + File.separator + date);
            } else {
                list.add(serverInfo.getServerDir() + File.separator + "applog" + File.separator + "thread" + File.separator + date);
            }
            list.add(serverInfo.getServerDir() + File.separator + "applog" + File.separator + "thread" + File.separator + date);
        } else if ("mem".equals(key)) {
            if (docker) {
                list.add(robotDownloadPath + serverInfo.getServerName() + File.separator + "applog" + File.separator + "mem" + File.separator + "mem_" + date + ".log");
            } else {
                list.add(serverInfo.getServerDir() + File.separator + "applog" + File.separator + "memlog" + File.separator + "mem_" + date + ".log");
            }
        } else if ("warnAiAnalyse".equals(key)) {
            try {
                // AI files are gathered only when the feature and its download option are both on.
                // The report for the day is generated first when generation is enabled.
                if (!WarnAIContent.isEnable() || !WarnAIContent.isEnableForDownlog()) {
                    // 功能未开启或者不支持下载日志
                } else {
                    // 先检查生成当天日志
                    if (WarnAIContent.isEnableForDownlogGen()) {
                        WarnAIService warnAIService = WarnAIService.getInstance();
                        warnAIService.generateTodayReport(date, appId, ip);
                    }
                    File[] allDownloadFiles = new File(MonitorPath, "app/download").listFiles();
                    if (allDownloadFiles != null) {
                        for (File downloadFile : allDownloadFiles) {
                            // Looks for the folder "<ip>-<day>" under app/download. Files naming
                            // this host are kept only when they also name the server, while files
                            // that do not name the host are kept as shared data. The scan stops at
                            // the first matching folder, and any error is logged with the paths
                            // found so far returned.
                            if (downloadFile.isDirectory() && downloadFile.getName().equals(ip + "-" + date)) {
                                File[] ipFiles = downloadFile.listFiles();
                                if (ipFiles != null) {
                                    for (File ipFile : ipFiles) {
                                        if (ipFile.getName().contains(ip)) {
                                            if (ipFile.getName().contains(serverInfo.getServerName())) {
                                                list.add(ipFile.getAbsolutePath());
                                            }
                                        } else {
                                            list.add(ipFile.getAbsolutePath());
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("收集ai日志异常", ex);
            }
        } else if ("Resin".equals(key)) {
            // On the current day the live logs are listed; on other days only the rotated patterns
            // added below are used.
            if (isToDay){
                if (serverInfo.getServerName().contains("weaver-im")) {
                    // Servers with "weaver-im" in their name keep many services in one log folder.
                    // A missing folder aborts this server with BaseException.
                    File[] files = new File(serverInfo.getServerDir() + File.separator + "log").listFiles();
                    if (files == null) {
                        throw new BaseException("500", "服务路径不存在，请联系管理员");
                    }
                    // For each service name, rotated .gz files must contain the day, while active
                    // .log files are taken whatever date their name holds. The result is sorted in
                    // reverse path order, so later names come first.
                    List<File> collect = Arrays.stream(files).filter(x ->
                            (x.getName().contains("api-connector-http") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("api-connector-http") && x.getName().endsWith("log"))
                                    || (x.getName().contains("ai-server-") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("ai-server-") && x.getName().endsWith("log"))
                                    || (x.getName().contains("apns-push") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("apns-push") && x.getName().endsWith("log"))
                                    || (x.getName().contains("connect") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("connect") && x.getName().endsWith("log"))
                                    || (x.getName().contains("connect-ws") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("connect-ws") && x.getName().endsWith("log"))
                                    || (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("log"))
                                    || (x.getName().contains("data-server") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("data-server") && x.getName().endsWith("go.log"))
                                    || (x.getName().contains("db-proxy") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("db-proxy") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("group-server-") && x.getName().contains(date) && x.getName().endsWith("log"))
                                    || (x.getName().contains("group-server") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("group-server") && x.getName().endsWith("-go.log"))
                                    || (x.getName().contains("helper-server-") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("helper-server-") && x.getName().endsWith("-go.log"))
                                    || (x.getName().contains("hook-server") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("hook-server") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("im-async") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("im-async") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("login-server") && x.getName().contains(date) && x.getName().endsWith(".log"))
                                    || (x.getName().contains("login-server-") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("login-server-") && x.getName().endsWith("-go.log"))
                                    || (x.getName().contains("msg-handle") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("msg-handle") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("nosql-middle") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("nosql-middle") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".log"))
                                    || (x.getName().contains("ppchat-server") && x.getName().endsWith("-go.log"))
                                    || (x.getName().contains("ppchat-server") && x.getName().contains(date) && x.getName().endsWith(".gz"))
                                    || (x.getName().contains("proxy") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("proxy") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("push-server") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("push-server") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("sql-middle") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("sql-middle") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("state-server") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("state-server") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("log"))
                                    || (x.getName().contains("sysmsg-server-") && x.getName().endsWith("go.log"))
                                    || (x.getName().contains("sysmsg-server-") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("third-party") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("third-party") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("user-center") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("user-center") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("weaver-im-leveldb-master-g") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("weaver-im-leveldb-master-g") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("weaver-im-leveldb-master-p") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("weaver-im-leveldb-master-p") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("weaver-im-leveldb-slave-g") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("weaver-im-leveldb-slave-p") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("weaver-im") && x.getName().contains(date) && x.getName().endsWith("gz"))
                                    || (x.getName().contains("weaver-im") && x.getName().endsWith(".log"))
                                    || (x.getName().contains("wrap-server-") && x.getName().endsWith(".log"))
                    ).collect(Collectors.toList());

                    List<File> collect1 = collect.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                    for (File file : collect1) {
                        list.add(serverInfo.getServerDir() + File.separator + "log" + File.separator + file.getName());
                    }
                } else {
                    // Other servers take six fixed active logs from the logs folder.
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "server.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-err.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-common.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-sharding.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-seconddev-err.log");
                    list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + "sys-http.log");

                }
            }
            // Gateway servers also add <serverDir>/<serverName>.log on every day.
            if (serverInfo.getServerName().contains("gateway")) {
                list.add(serverInfo.getServerDir() + File.separator + serverInfo.getServerName() + ".log");
            }

            // Patterns for the eight rotated log families, each handled later by compressFuzzy;
            // "sys" with day D gives ".../logs/sys-D-*.log.gz".
            addFileNameLogAndGz(date, list, serverInfo, "sys",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-seconddev",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-err",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "catalina",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-sharding",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-seconddev-err",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-common",isToDay);
            addFileNameLogAndGz(date, list, serverInfo, "sys-http",isToDay);
        } else if ("systemLog".equals(key)) {
            list.add(File.separator + "var" + File.separator + "log" + File.separator + "messages");
        } else if ("CPU".equals(key)) {
            // System keys point at per-host files under app/data/system/<ip>, with the day in
            // yyyyMMdd form; THREAD maps to the PROCESS_ file.
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "CPU_" + getDateStr(date) + ".log");
        } else if ("cpu".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date) + ".log");
        } else if ("FILEHANDLER".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "FILEHANDLER_" + getDateStr(date) + ".log");
        } else if ("IO".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "IO_" + getDateStr(date) + ".log");
        } else if ("LOADAVG".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "LOADAVG_" + getDateStr(date) + ".log");
        } else if ("MEM".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "MEM_" + getDateStr(date) + ".log");
        } else if ("NET".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "NET_" + getDateStr(date) + ".log");
        } else if ("PORT".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "PORT_" + getDateStr(date) + ".log");
        } else if ("THREAD".equals(key)) {
            list.add(this.MonitorPath + "app" + File.separator + "data" + File.separator + "system" + File.separator + this.ip + File.separator + "PROCESS_" + getDateStr(date) + ".log");
        } else if ("monitorevent".equals(key)) {
            // Builds the event export for the day and returns it together with other event files
            // whose names hold the compact day.
            list.addAll(eventLog(this.MonitorPath + "app" + File.separator + "data" + File.separator + "event", date));
        } else if ("monitorPool".equals(key)) {
            File logpath = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "data" + File.separator + "pool" + File.separator + this.ip + File.separator + serverInfo.getServerName());
            if (logpath.listFiles() != null) {
                for (File ecology : logpath.listFiles()) {
                    if ((ecology.getName().endsWith(".log") || (ecology.getName().endsWith(".zip"))) && ecology.getName().contains(getDateStr(date))) {
                        list.add(ecology.getAbsolutePath());
                    }
                }
            }
        } else if ("monitorlog".equals(key)) {
            // Today's monitor output is the live stdout and stderr; older days use the gzipped
            // rotated copies.
            if (isToDay) {
                list.add(MonitorPath + "log" + File.separator + "stdout.log");
                list.add(MonitorPath + "log" + File.separator + "stderr.log");
            } else {
                list.add(MonitorPath + "log" + File.separator + "stdout-" + getDateStr(date) + ".log.gz");
                list.add(MonitorPath + "log" + File.separator + "stderr-" + getDateStr(date) + ".log.gz");
            }
        } else if ("monitorconcurrent".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "concurrent" + File.separator + "concurrent_" + getDateStr(date) + ".log");
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "concurrent" + File.separator + "concurrent_" + getDateStr(date) + ".zip");
        } else if ("monitorcpu".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date) + ".log");
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "cpu" + File.separator + "cpu_" + getDateStr(date) + ".zip");
        } else if ("system_mem".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "system_mem" + File.separator + "system_mem_" + getDateStr(date) + ".log");
        }
        // These checks stand outside the chain above, but none of their keys match an earlier
        // branch, so each key still yields one kind of path. monitorThread, monitorsqlana and
        // monitornetstat point at per-day folders, which are zipped through compressDir.
        if ("monitorThread".equals(key)) {
            String serverNamePort = serverInfo.getServerName() + "-" + serverInfo.getServerport();
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "thread" + File.separator + serverNamePort + File.separator + getDateStr(date));
        }
        if ("monitorsqlana".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "sqlana" + File.separator + getDateStr(date));
        }
        if ("monitornetstat".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "autoNetstat" + File.separator + getDateStr(date));
        } else if ("monitorneEnv".equals(key)) {
            logger.info("---env.properties中包含敏感信息,不进行日志收集");
        }
        if ("monitorconnetwork".equals(key)) {
            // This file name keeps the dashed date, unlike the compact yyyyMMdd used elsewhere.
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "network" + File.separator + "network_" + date + ".log");
        }
        if ("monitoruserexp".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "userexp" + File.separator + "userexp_" + getDateStr(date) + ".log");
        }
        if ("monitoruserexpbase".equals(key)) {
            list.add(MonitorPath + "app" + File.separator + "data" + File.separator + "userexpbase" + File.separator + "userexp_" + getDateStr(date) + ".log");
        }
        return list;
    }

    /**
     * For today: the live <name>.log plus today's rotated .log.gz and .out.gz pieces. For other
     * days: rotated .log.gz, plain .log and .out.gz pieces. Every pattern has text on both sides
     * of "*", as compressFuzzy requires.
     */
    private void addFileNameLogAndGz(String date, List list, ServerInfo serverInfo, String fileName,Boolean isToDay) {
        if (isToDay) {
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName + ".log");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log.gz");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.out.gz");
        }else {
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log.gz");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.log");
            list.add(serverInfo.getServerDir() + File.separator + "logs" + File.separator + fileName +  "-" + date + "-*.out.gz");
        }
    }

    /**
     * Builds one tab-separated line per event in a fixed field order; the result column read by
     * the row mapper is not part of it.
     */
    public static String eventToString(EventInfo e) {
        String split = "\t";
        return e.getId() + split + Const.SIMPLE_DATE_FORMAT.format(e.getInfoTime()) + split + e.getClusterId() + split + e.getVersion() + split + e.getEventName() + split + e.getEventType() + split + e.getProblemGroup() + split + e.getEventDesc() + split + e.getEventClientDesc() + split + e.getEventFilePath() + split + e.getSignature();
    }

    /**
     * Reads twelve columns by position, matching the SELECT order in eventLog. If a value fails to
     * convert, such as an INFO_TIME that Const.SIMPLE_DATE_FORMAT cannot parse, it logs a warning
     * and returns null for that row.
     */
    private RowMapper<EventInfo> eventInfoRowMapper = new RowMapper<EventInfo>() {
        @Override
        public EventInfo mapRow(ResultSet rs, int i) throws SQLException {
            try {
                EventInfo e = new EventInfo();
                e.setId(rs.getLong(1));
                e.setInfoTime(Const.SIMPLE_DATE_FORMAT.parse(rs.getString(2)));
                e.setClusterId(rs.getString(3));
                e.setVersion(rs.getString(4));
                e.setEventName(rs.getString(5));
                e.setResult(rs.getInt(6));
                e.setEventType(rs.getInt(7));
                e.setEventDesc(rs.getString(8));
                e.setSignature(rs.getString(9));
                e.setProblemGroup(rs.getInt(10));
                e.setEventClientDesc(rs.getString(11));
                e.setEventFilePath(rs.getString(12));
                return e;
            } catch (Exception e) {
                logger.warn("EventInfo row mapper error, {}", e.getMessage());
            }
            return null;
        }
    };


    /**
     * Rewrites event_<day>.log (dashed day) in the event folder with up to 1000 type-1 events
     * ordered by ID. It then returns every file there whose name holds the compact day, plus that
     * export. The export is added separately because its dashed name does not contain the compact
     * form. Export errors are printed and the listing still runs, while a missing folder gives an
     * empty list.
     */
    private List eventLog(String path, String date) {
        SimpleDateFormat sdfa = new SimpleDateFormat("yyyyMMddHHmmss");
        BufferedWriter bw = null;
        File ef = new File(path, "event_" + date + ".log");
        try {
            if (!ef.exists()) {
                ef.createNewFile();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date startTime = sdf.parse(date);
            // The window runs from the day's 00:00 to the next day's 00:00, 86400000 ms later,
            // with both ends included by the query. format accepts the millisecond count directly.
            long endTimeLogn = startTime.getTime() + (1000 * 60 * 60 * 24);
            String startStr = date + " 00:00";
            String endStr = sdf.format(endTimeLogn) + " 00:00";
            String sqlQuery = "SELECT ID, INFO_TIME, CLUSTER_ID, VERSION, EVENT_NAME, RESULT, EVENT_TYPE, EVENT_DESC,SIGNATURE,PROBLEM_GROUP,EVENT_CLIENT_DESC,EVENT_FILE_PATH FROM EVENT_INFO WHERE EVENT_TYPE=1 AND INFO_TIME>=? AND INFO_TIME<=? ORDER BY ID ASC LIMIT 1000";
            List<EventInfo> es = jdbcTemplate.query(sqlQuery, new Object[]{startStr, endStr}, eventInfoRowMapper);
            // FileOutputStream opens without append, so each call replaces the previous export for
            // that day.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ef), Const.UTF8_CHARSET));
            for (EventInfo e : es) {
                bw.write(eventToString(e));
                bw.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bw);
        }
        List list = new ArrayList<>();
        File file = new File(path);
        if (!file.exists()) {
            return list;
        }

        File[] filelists = new File(path).listFiles();
        date = getDateStr(date);
        for (int i = 0; i < filelists.length; i++) {
            File filelist = filelists[i];
            if (filelist.getName().indexOf(date) != -1) {
                list.add(filelist.getAbsolutePath());
            }
        }
        list.add(ef.getAbsolutePath());
        return list;
    }

    /**
     * Strips every "-", turning yyyy-MM-dd into yyyyMMdd; the two-argument form puts another
     * string in its place.
     */
    private String getDateStr(String date) {
        return getDateStr(date, "");
    }

    private String getDateStr(String date, String rp) {
        date = date.replaceAll("-", rp);
        return date;
    }
    /**
     * 判断日志是否为当天日志
     *
     * @param date
     * @return true false
     */
    private boolean isToDay(String date) {
        // True only when the string equals today's yyyy-MM-dd exactly, so a date carrying a time
        // part never counts as today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String toDay = sdf.format(new Date());
        if (date.equals(toDay)) {
            return true;
        } else {
            return false;
        }
    }


}
