/*
 * Packs server log files into zip archives for download and keeps a table of user-defined log
 * paths. In container deployments createLog matches app ids to folders under a shared log root,
 * picks dated pod folders near the requested window, filters their files by time through getLog,
 * getResinLog and getJstackLog, zips them with compressFilesToZip and reports over WebSocket.
 * Otherwise it groups apps by machine IP and runs one CreateLogTask per IP into a shared folder.
 * Custom paths in DOWNLOAD_LOGTYPE are checked locally or through the node's agent, then inserted,
 * listed, soft-deleted and looked up by id. One shared instance serves all callers.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.CollectionUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.ThreadPoolTaskConfig;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.dto.LogListDTO;
import weaver.monitor.rule.common.ui.task.CreateLogTask;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.DateUtil;
import weaver.monitor.util.JsonUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.vo.dto.CreateLogDTO;
import weaver.monitor.vo.input.CreateLogIptVO;
import weaver.monitor.websocket.WebSocketSender;

/**
 * Only one instance exists, created by SystemLogServerHolder on the first getInstance call. By
 * then the static initializers below have already set ip, monitorappdata and createLogThreadPool,
 * which the instance code relies on.
 */
public class SystemLogServer {
	private static Logger logger = Logger.getLogger(SystemLogServer.class);
	private static final AppClusterConfig appClusterConfig = AppClusterConfig.getInstance();
	/**
	 * Executor bean named createLog, taken from a Spring context built in the static block. It
	 * stays null if that context fails to start, because the exception is only printed.
	 */
	private static ThreadPoolTaskExecutor  createLogThreadPool;
	private Map<String, List<File>> podList;
	
	/**
	 * The JVM initializes this holder class lazily and only once, so the instance is built on the
	 * first getInstance call without explicit locking.
	 */
	private static class SystemLogServerHolder {
		private final static SystemLogServer monitor_interface = new SystemLogServer();
	}

	public static SystemLogServer getInstance() {
		return SystemLogServerHolder.monitor_interface;
	}
	/**
	 * ResinPath and MonitorPath hold the same value: the monitor root followed by one separator.
	 * Instance field initializers run before the constructor body, so both are set by the time
	 * logtype is filled.
	 */
	final String ResinPath =String.format("%s%s",RuntimeUtil.E_MONITOR_ROOT_PATH,File.separator);
	final String MonitorPath = String.format("%s%s", RuntimeUtil.E_MONITOR_ROOT_PATH,File.separator)  ;
	/**
	 * Local intranet IP, read once at class initialization. The system metric entries of logtype
	 * put it in their folder path, so every metric type of this host shares one folder.
	 */
	private static String ip = appClusterConfig.getLOCAL_INTRANET_IP_USE();
	private static String monitorappdata = null;
	
	Map logtype = new HashMap();
	static{
		// Download root under the web application folder. createLog and downlog write archives and
		// fetched files beneath it. createLog builds the client filePath by splitting the output
		// path on app/download and taking the part after it.
		monitorappdata = String.format("%s%s%s%s", RuntimeUtil.getWebAppRootPath(),File.separator,"download",File.separator);
		try {
			// A separate annotation context is started only to obtain the executor. A failure is
			// printed and leaves createLogThreadPool null.
			AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ThreadPoolTaskConfig.class);
			createLogThreadPool = (ThreadPoolTaskExecutor) context.getBean("createLog");
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	

	private SystemLogServer() {

		// The server list is fetched once here and the result is discarded before logtype is
		// built.
		ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
		try {
			// Double-brace initialization: an anonymous HashMap subclass whose initializer block
			// runs the put calls, reading the already-set ResinPath, MonitorPath and static ip.
			// Keys are log type names and values are folder or file paths. CPU through THREAD all
			// map to the same per-IP folder.
			logtype = new HashMap() {
				{	
					put("Resin", ResinPath+File.separator+"logs");
					
					put("sqlStat", MonitorPath+"app" +File.separator+"data "+File.separator+"database");
					put("sqlText", MonitorPath+"app" +File.separator+"data"+File.separator+"database");
					put("monitorevent", MonitorPath+"app" +File.separator+"data"+File.separator+"event");
					put("monitorPool", MonitorPath+"app" +File.separator+"data"+File.separator+"pool");
					put("monitorcpu", MonitorPath+"app" +File.separator+"data"+File.separator+"cpu");
					put("monitorconcurrent", MonitorPath+"app" +File.separator+"data"+File.separator+"concurrent");
					put("monitorconnetwork", MonitorPath+"app" +File.separator+"data"+File.separator+"network");
					put("monitorThread", MonitorPath+"app" +File.separator+"data"+File.separator+"thread");
					
					put("monitoruserexp", MonitorPath+"app" +File.separator+"data"+File.separator+"userexp");
					put("monitoruserexpbase", MonitorPath+"app" +File.separator+"data"+File.separator+"userexpbase");
					put("monitorsqlana", MonitorPath+"app" +File.separator+"data"+File.separator+"sqlana");
					put("monitornetstat", MonitorPath+"app" +File.separator+"data"+File.separator+"autoNetstat");

					put("monitorRedis", MonitorPath+"app" +File.separator+"data"+File.separator+"redisMonitor");

					put("monitorneEnv", MonitorPath+"app" +File.separator+"config"+File.separator+"env.properties");
					put("monitorlog", MonitorPath+"log");
					// Unlike the other entries, this one is an absolute path that does not depend
					// on the monitor root.
					put("systemLog", File.separator+"var" +File.separator+"log"+File.separator+"messages");
					put("CPU", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("FILEHANDLER", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("IO", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("LOADAVG", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("MEM", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("NET", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("PORT", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);
					put("THREAD", MonitorPath+"app" +File.separator+"data"+File.separator+"system"+File.separator+ip);

				
					
				}};
		} catch (Exception e) {
			e.printStackTrace();
		}
	

		
	}
	

	/**
	 * 获得所有的类型
	 * @param logTypeStr
	 * @return
	 */
	private Map getLogType(String logTypeStr,Map logtype){
		// Expands a comma-separated list of category names into a map of key to path, looked up in
		// the passed map, which shadows the field. Grouped names add many keys: server,Resin adds
		// the nine system keys plus Resin, ten entries in all. Unknown names add nothing, and
		// repeated names overwrite the same key. A key absent from the passed map is stored with a
		// null value. catalinaEb, host-managerEb, localhostEb and managerEb store the same
		// ebridgeApp value under four different result keys.
		Map resultmap = new HashMap();
		String[] strs = logTypeStr.split(",");
		for(int i=0;i<strs.length;i++){
			String str = strs[i];

			
			if(str.equals("monitor")){
				resultmap.put("thread", logtype.get("thread"));
				resultmap.put("mem", logtype.get("mem"));
				resultmap.put("sql", logtype.get("sql"));
				resultmap.put("conn", logtype.get("conn"));
				resultmap.put("status", logtype.get("status"));
				resultmap.put("monitorevent", logtype.get("monitorevent"));
				resultmap.put("monitorPool", logtype.get("monitorPool"));
				resultmap.put("monitorcpu", logtype.get("monitorcpu"));
				resultmap.put("resinconf", logtype.get("resinconf"));
				resultmap.put("resinprop", logtype.get("resinprop"));
				resultmap.put("resinxml", logtype.get("resinxml"));
				resultmap.put("webxml", logtype.get("webxml"));
				resultmap.put("monitorconcurrent", logtype.get("monitorconcurrent"));
				resultmap.put("monitorconnetwork", logtype.get("monitorconnetwork"));
				resultmap.put("monitoruserexp", logtype.get("monitoruserexp"));
				resultmap.put("monitoruserexpbase", logtype.get("monitoruserexpbase"));
				resultmap.put("monitorsqlana", logtype.get("monitorsqlana"));
				resultmap.put("monitornetstat", logtype.get("monitornetstat"));
				resultmap.put("monitorneEnv", logtype.get("monitorneEnv"));
				resultmap.put("sqlCache", logtype.get("sqlCache"));
				resultmap.put("sqlMem", logtype.get("sqlMem"));
				resultmap.put("monitorRedis", logtype.get("monitorRedis"));
				resultmap.put("ecoloyweaver", logtype.get("ecoloyweaver"));
				resultmap.put("monitorlog", logtype.get("monitorlog"));
				resultmap.put("ebridgeMem", logtype.get("ebridgeMem"));
				resultmap.put("ebridgeThread", logtype.get("ebridgeThread"));
				resultmap.put("esearchMem", logtype.get("esearchMem"));
				resultmap.put("esearchThread", logtype.get("esearchThread"));
				resultmap.put("emobileMem", logtype.get("emobileMem"));
				resultmap.put("emobileThread", logtype.get("emobileThread"));
				resultmap.put("runtime", logtype.get("runtime"));
				resultmap.put("workflow", logtype.get("workflow"));
			}
			if(str.equals("server")){
				resultmap.put("systemLog", logtype.get("systemLog"));
				resultmap.put("CPU", logtype.get("CPU"));
				resultmap.put("FILEHANDLER", logtype.get("FILEHANDLER"));
				resultmap.put("IO", logtype.get("IO"));
				resultmap.put("LOADAVG", logtype.get("LOADAVG"));
				resultmap.put("MEM", logtype.get("MEM"));
				resultmap.put("NET", logtype.get("NET"));
				resultmap.put("PORT", logtype.get("PORT"));
				resultmap.put("THREAD", logtype.get("THREAD"));
			}
			if(str.equals("monitorThread")){
				resultmap.put("monitorThread", logtype.get("monitorThread"));
			}
			if(str.equals("Resin")){
				resultmap.put("Resin", logtype.get("Resin"));
			}
			if(str.equals("security")){
				resultmap.put("security", logtype.get("security"));
			}
			if(str.equals("ecology")){
				resultmap.put("ecology", logtype.get("ecology"));
			}
			if(str.equals("hrmkq")){
				resultmap.put("hrmkq", logtype.get("hrmkq"));
			}
			if(str.equals("sql")){
				resultmap.put("sql", logtype.get("sql"));
				resultmap.put("sqllog", logtype.get("sqllog"));
			}
			if(str.equals("integration")){
				resultmap.put("integration", logtype.get("integration"));
			}
			
			if(str.equals("monitorem7")){
				resultmap.put("em7Mem", logtype.get("em7Mem"));
				resultmap.put("em7Thread", logtype.get("em7Thread"));
			}
			if(str.equals("app")){
				resultmap.put("app", logtype.get("app"));
			}
			if(str.equals("sqlStat")){
				resultmap.put("sqlStat", logtype.get("sqlStat"));
			}
			if(str.equals("sqlTest")){
				resultmap.put("sqlTest", logtype.get("sqlTest"));
			}
			if(str.equals("mysql")){
				resultmap.put("mysql", logtype.get("mysql"));
			}	
			if(str.equals("openfile")){
				resultmap.put("openfile", logtype.get("openfile"));
			}
			if(str.equals("redis")){
				resultmap.put("redis", logtype.get("redis"));
			}	
			if(str.equals("tomcat")){
				resultmap.put("tomcat", logtype.get("tomcat"));
			}
			if(str.equals("monitorEs")){
				resultmap.put("esearchMem", logtype.get("esearchMem"));
				resultmap.put("esearchThread", logtype.get("esearchThread"));
			}	
			if(str.equals("resinEs")){
				resultmap.put("esearchResin", logtype.get("esearchResin"));
			}	
			if(str.equals("accessEs")){
				resultmap.put("esearchAccess", logtype.get("esearchAccess"));
			}	
			if(str.equals("monitorEb")){
				resultmap.put("ebridgeMem", logtype.get("ebridgeMem"));
				resultmap.put("ebridgeThread", logtype.get("ebridgeThread"));
			}	
			if(str.equals("catalinaEb")){
				resultmap.put("ebridgeCatalina", logtype.get("ebridgeApp"));
			}	
			if(str.equals("host-managerEb")){
				resultmap.put("ebridgeH-m", logtype.get("ebridgeApp"));
			}	
			if(str.equals("localhostEb")){
				resultmap.put("ebridgeLocalhost", logtype.get("ebridgeApp"));
			}	
			if(str.equals("managerEb")){
				resultmap.put("ebridgeManager", logtype.get("ebridgeApp"));
			}	
			if(str.equals("monitorEm")){
				resultmap.put("emobileMem", logtype.get("emobileMem"));
				resultmap.put("emobileThread", logtype.get("emobileThread"));
			}	
			if(str.equals("resinEm")){
				resultmap.put("emobileResin", logtype.get("emobileResin"));
			}
			if(str.equals("sqllog")){
				resultmap.put("sqllog", logtype.get("sqllog"));
			}
		}
		return  resultmap;
	}


	/**
	 * Walks dir depth-first, adding every regular file to fileNames and recursing into anything
	 * else. Entries accumulate in the caller's list. A missing or non-directory dir adds nothing.
	 */
	public static void findFileList(File dir,List<File> fileNames) {
		 if (!dir.exists() || !dir.isDirectory()) {// 判断是否存在目录
             return ;
     }
     String[] files = dir.list();// 读取目录下的所有目录文件信息
     for (int i = 0; i < files.length; i++) {// 循环，添加文件名或回调自身
             File file = new File(dir, files[i]);
             if (file.isFile()) {// 如果是文件，则添加文件名
             	fileNames.add(file);
             } else {// 如果是目录，则递归查找
                     findFileList(file, fileNames);// 递归
             }
     } 

	
	}
	
	

	/**
	 * Returns absolute paths of plain files directly in path whose names contain gchlog, dateStr
	 * followed by an underscore, and .log. Subfolders are not searched. A missing folder or an
	 * empty listing gives an empty list.
	 */
	private List startadminLog(String gchlog, String path,final String dateStr) {
		File pathfile = new File(path);
		if(pathfile.exists()&&pathfile.isDirectory()){
			File[] logs = pathfile.listFiles();
			List<String> result = new ArrayList<String>();
			if(logs!=null&&logs.length>0){
			for(File f:logs){
				if(!f.isDirectory()&&f.getName().contains(gchlog)&&f.getName().contains(dateStr+"_")&&f.getName().contains(".log")){
					result.add(f.getAbsolutePath());
					
				}
			}	
			}
			return result;
		}
		return new ArrayList();
		
	}

	/**
	 * Writes a copy of the properties file at path to outFile, with the ecology.password value
	 * replaced by asterisks; a missing source writes nothing. Properties.store rewrites the
	 * content, so the source's comments and key order are not kept, and a header comment with a
	 * timestamp is added. Both streams are closed in the body and again in finally, where close
	 * errors are ignored.
	 */
	private void dealWidthWeaverProp(String path, File outFile) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		InputStreamReader reader = null;
		Writer outWriter = null;
		try {
			if (!file.exists()) {
				// 本地文件不存在则创建
				file.createNewFile();
			}
			Properties registerProp = new Properties();
			reader = new InputStreamReader(new FileInputStream(file));
			registerProp.load(reader);
			reader.close();

			outWriter = new FileWriter(outFile);
			// 对密码进行脱敏
			registerProp.put("ecology.password", "***********");

			registerProp.store(outWriter, "");
			outWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
				if (null != outWriter) {
					outWriter.close();
				}
			} catch (Exception e) {
			}
		}
	}

	
	

	private String getDateStr(String date) {
		return getDateStr(date, "");
	}

	/**
	 * rp is regex replacement text, so yyyy-MM-dd with an empty rp becomes yyyyMMdd. A dollar sign
	 * or backslash in rp would be read as replacement syntax.
	 */
	private String getDateStr(String date, String rp) {
		date = date.replaceAll("-", rp);
		return date;
	}
	
	/**
	 * Turns yyyy-MM-dd into yyyy, MM and dd folder levels joined by the platform separator.
	 */
	private String getSqlPathByDate(String date){
		return date.replace("-",File.separator) ;
	}

	/**
	 * 日志大小
	 * 
	 * @param file
	 * @return
	 */
	public String getFileSize(File file){
		// A missing file reports 0KB. Otherwise sizes are computed in BigDecimal with half-up
		// rounding to two decimals: bytes divided by 1024 give kilobytes, and above 1024 KB a
		// second division gives megabytes. For example, 1,572,864 bytes is 1536.00 KB, then 1.5M.
		// 2048 bytes prints as 2.0KB because the float text drops the trailing zero. Exactly
		// 1024.00 KB stays in KB.
		if (!file.exists()){
			return "0KB";
		}
		long len = file.length();
		
		 BigDecimal bytes = new BigDecimal(Double.toString(len));
		 BigDecimal unit = new BigDecimal(Double.toString(1024));  
		 BigDecimal kilobytes = bytes.divide(unit,2,BigDecimal.ROUND_HALF_UP);
		 if(kilobytes.floatValue()>1024){
			// 单位是M
				
			 return kilobytes.divide(unit,2,BigDecimal.ROUND_HALF_UP).floatValue()+"M";
			  
		}
  	   // 单位是k
  	   return kilobytes.floatValue()+"KB";
 
  }
	
/**
 * 判断ip是不是内网ip
 * @param ip
 * @return
 */
   public static boolean innerIP(String ip)  
    {  
        String pattern = "((192\\.168|172\\.([1][6-9]|[2]\\d|3[01]))(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){2}|^(\\D)*10(\\.([2][0-4]\\d|[2][5][0-5]|[01]?\\d?\\d)){3})";  
        Pattern reg = Pattern.compile(pattern);
        Matcher match = reg.matcher(ip);
        return match.find() ||  ip.equals("127.0.0.1");   
    } 
	



    /**
     * Groups the servers of the given app ids by machine IP, using the first ServerInfo returned
     * for each id, so every id must resolve to at least one server or get(0) throws. A repeated id
     * adds the same server twice to its IP's list. HashMap order means IP groups are later visited
     * in no fixed order.
     */
    private Map<String, List<ServerInfo>> getServersMap(String appIds){
    	Map<String, List<ServerInfo>> serversInfoMap = new HashMap<>();
		String[] appIdArr = appIds.split(",");
		for(int k=0,len = appIdArr.length;k<len;k++){
			String appId = appIdArr[k];
			ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(appId).get(0);
			String ip =serverInfo.getMachineInfo().getIp();
			if(serversInfoMap.containsKey(ip)){
				List<ServerInfo> serverInfoList = serversInfoMap.get(ip);
				serverInfoList.add(serverInfo);
				serversInfoMap.put(ip, serverInfoList);
			}else{
				List<ServerInfo> serverInfoList = new ArrayList<>();
				serverInfoList.add(serverInfo);
				serversInfoMap.put(ip, serverInfoList);
			}
		}
		return serversInfoMap;
    }

	public void health() {
	}
	//删除定义的日志类型
	public Object deleteCustomizeLog(Map<String, Object> req) {
		Map<String,String> result = new HashMap<>();
		// Concatenation turns the value into text. Only an empty string is rejected here; any
		// other value goes to the UPDATE.
		String logId = req.get("logId")+"";
		if(logId.length()<1){
			result.put("status","0");
			result.put("message","删除失败");
			return  result;
		}
		// Soft delete: the row stays, and ISDELETE='y' hides it from getCustomizeLogInfos and
		// handleDefineLogId, which both filter on 'n'.
		final String deleteSql = "update DOWNLOAD_LOGTYPE set ISDELETE ='y' where ID=?";
		Integer respon = null;
		try {
			respon = jdbcTemplate.update(deleteSql, logId);
		}catch (Exception e){
			logger.error(">>>>执行删除自定义日志语句异常阻断，查询sql为："+deleteSql+"//异常信息为："+e.getMessage());
		}
		// A thrown update leaves respon null, and zero affected rows means no row had that ID.
		// Both cases report status 0.
		if(null==respon||respon<1){
			result.put("status","0");
			result.put("message","删除失败");
		}else {
			result.put("status","1");
			result.put("message","删除成功");
		}
		return result;
	}

	/**
	 * Only rows not soft-deleted are returned.
	 */
	private final String QUERY_DEFINE_LOGSQL = "select ID ,LOGTYPE ,SERVERIP,LOGPATH from DOWNLOAD_LOGTYPE where ISDELETE='n' ";
	//获取自定义日志描述信息
	public List<Map<String, String>> getCustomizeLogInfos(Map<String, Object> req) {
		// Reads every non-deleted custom log row and renames its columns to logId, logType,
		// serverIp and logPath. A failed query yields an empty list. A null column becomes the
		// text null through concatenation and so passes the length check, while an empty column
		// skips the row.
		List<Map<String, String>> listResult = new ArrayList<>();
		List<Map<String,Object>> list = null;
		try {
			list = jdbcTemplate.queryForList(QUERY_DEFINE_LOGSQL);
		}catch (Exception e){
			logger.error(new StringBuilder(">>>>>获取已保存的日志信息异常阻断，阻断信息为").append(e.getMessage()).append("////查询语句为：").append(QUERY_DEFINE_LOGSQL).toString());
		}
		if(null!=list&&list.size()>0&&null!=list.get(0)){
			for(Map<String , Object> map : list){
				try {
					String ID = map.get("ID")+"";
					String LOGTYPE = map.get("LOGTYPE")+"";
					String SERVERIP = map.get("SERVERIP")+"";
					String LOGPATH = map.get("LOGPATH")+"";
					if(ID.length()>0&&LOGTYPE.length()>0&&SERVERIP.length()>0&&LOGPATH.length()>0){
						Map<String, String> mapRes = new HashMap<>();
						mapRes.put("logId",ID);
						mapRes.put("logType",LOGTYPE);
						mapRes.put("serverIp",SERVERIP);
						mapRes.put("logPath",LOGPATH);
						listResult.add(mapRes);
					}
				}catch (Exception e){
					logger.error(">>>解析sql结果集获取字段值失败："+e.getMessage());
				}
			}
		}
		return listResult;
	}
	//保存自定义日志数据
	public Object customizeLogSave(Map<String, Object> req) {
		// Validation runs in this order and stops at the first failure with status 0: IP given, IP
		// known, log type given, path given, path present on that server, then the insert.
		// Concatenation maps a missing field to the text null, which is why values containing null
		// are rejected.
		final String serviceIp = req.get("serviceIp")+"";
		Map<String,String> result = new HashMap<>();
		if(null==serviceIp||serviceIp.length()<1||serviceIp.contains("null")){
			result.put("status","0");
			result.put("message","请输入服务器IP信息");
			return result;
		}
		//只能选择一个服务器设置自定义日志
		Map<String, Boolean> mapCheck = checkServiceIp(serviceIp);
		if(!mapCheck.get("serviceExists")){
			result.put("status","0");
			result.put("message","没有该IP对应的服务器");
			return result;
		}
		final String logtypeSave = req.get("logtype")+"";
		if(null==logtypeSave||logtypeSave.length()<1||logtypeSave.contains("null")){
			result.put("status","0");
			result.put("message","请输入自定义日志类型");
			return result;
		}
		final String logpath = req.get("logpath")+"";
		if(null==logpath||logpath.length()<1||logpath.contains("null")){
			result.put("status","0");
			result.put("message","请输入需要收集日志的路径");
			return result;
		}
		// The master-node flag decides whether checkLogPath inspects the local file system or asks
		// the agent on serviceIp.
		boolean isMasterNode = mapCheck.get("isMasterNode");
		boolean checkLogPath = checkLogPath(logpath,isMasterNode,serviceIp);
		if(!checkLogPath){
			result.put("status","0");
			result.put("message","输入的路径信息有无，请输入正确路径信息");
			return result;
		}
		result = saveLogMsg(serviceIp,logtypeSave,logpath);
		return result;
	}

	//日志时间
	private final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH:mm:ss");
	private final String INSERT_DOWNLOG_SQL = "INSERT INTO DOWNLOAD_LOGTYPE(LOGTYPE, LOGFLAG, SERVERIP, LOGPATH, FIRST_STORAGE_TIME, MODIFY_TIME,STATUS,ISDELETE) VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * Taken from the Spring context when the singleton is constructed, so that context must be
	 * available before the first getInstance call.
	 */
	private final JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

	//保存日志数据
	private Map<String,String> saveLogMsg(String serverIp, String logtypeSave, String logPath) {
		// Inserts one row with the current time as first storage time, no modify time, status 0
		// and ISDELETE n. A path ending in * is stored with LOGFLAG 1 for prefix matching; any
		// other path gets 0. Failure is reported only when the insert threw and respon stayed
		// null.
		Map<String ,String > result = new HashMap<>();
		final String FIRST_STORAGE_TIME = ((DateFormat) SIMPLE_DATE_FORMAT.clone()).format(new Date());
		String logFlag = "0";
		if(logPath.endsWith("*")){
			//0 单一文件下载 1 前缀匹配多个文件下载
			logFlag = "1";
		}
		final String MODIFY_TIME = null;
		String status = "0";
		String isDelete = "n";
		Integer respon = null;
		try {
			respon = jdbcTemplate.update(INSERT_DOWNLOG_SQL, logtypeSave, logFlag, serverIp, logPath, FIRST_STORAGE_TIME, MODIFY_TIME,status,isDelete);
		} catch (Exception e) {
			logger.error(">>>>>>执行插入自定义日志语句异常阻断,异常信息为："+e.getMessage());
		}
		if(null==respon){
			result.put("status","0");
			result.put("message","保存自定义数据入库失败");
		}else{
			result.put("status","1");
			result.put("message","保存成功");
		}
		return result; 
	}

	/**
	 * On the master node the path is checked on the local disk. A path ending in * that contains a
	 * separator is split into folder and name prefix: /data/logs/app* gives folder /data/logs and
	 * prefix app. It passes when some entry's name contains the prefix, with both longer than one
	 * character. Other paths pass when they exist. For other nodes the check goes to that node's
	 * agent as a type 4 COLLECT request, and the answer's data.fileExists decides.
	 */
	private boolean checkLogPath(String logpath, boolean isMasterNode, String serviceIp) {
		if(isMasterNode){
			File file = new File(logpath);
			//判断路径的合法性
			if(logpath.endsWith("*")&&logpath.contains(File.separator)){
				//获取前缀路径
				String prefixPath = logpath.substring(0, logpath.lastIndexOf(File.separator));
				File prefixFile = new File(prefixPath);
				if(!prefixFile.exists()){
					logger.info("前缀匹配日志下载无法获取对应路径信息，"+logpath);
					return false;
				}else{
					//获取前缀匹配的数据
					 if(prefixFile.isDirectory()){
						File[] files = prefixFile.listFiles();
						// The prefix drops the leading separator and the trailing *. A prefix
						// folder that is not a directory falls through to the final return false.
						String prefixName = logpath.substring(logpath.lastIndexOf(File.separator)+1, logpath.length()-1);
						if(null==files||files.length<1){
							logger.info("前缀匹配的路径下没有文件");
							return false;
						}else{
							for(File fi:files){
								String filename = fi.getName();
								if(null!=prefixName&&prefixName.length()>1&&null!=filename&&filename.length()>1&&filename.contains(prefixName)){
									return true;
								}
							}
						}
					 }
				}
			}else if(file.exists()){
				logger.info(">>>本机节点日志，存在对应路径的,路径信息为："+logpath);
				return true;
			}else{
				logger.info(">>>>本机节点日志下载，不存在对应路径，路径信息为："+logpath);
				return  false;
			}
		}else{//非主节点情况直接把该请求转发给对应的代理处理
			Map<String, Object> req = new HashMap<>();
			req.put("type","4");
			req.put("ipStr",serviceIp);
			req.put("logpath",logpath);
			String respon = HttpClient.doPostSecurityByIp("COLLECT",serviceIp,req, 6000000, 60000);
			Map<String, Object> resmap = null;
			try {
				resmap = JsonUtil.toObjectMap(respon);
			} catch (IOException e) {
				logger.error(">>>>解析代理自定义日志下载返回信息异常："+e.getMessage());
				e.printStackTrace();
			}
			// Only status 1 with a parseable body is read. A missing fileExists unboxes to a
			// NullPointerException inside the try, so it ends as false.
			if(null!=resmap&& (int)resmap.get("status") == 1){
				try{
					Map data = (Map)resmap.get("data");
					Boolean fileExists = (Boolean) data.get("fileExists");
					logger.info(">>>获取代理节点是否有用户输入的自定义日志信息："+fileExists);
					return fileExists;
				}catch (Exception e){
					logger.error(">>>解析代理resmap获取信息失败："+e.getMessage());
					return  false;
				}
			}
		}
		return false;
	}

	//看服务器IP是否对
	private Map<String, Boolean> checkServiceIp(String serviceIp) {
		// Returns both keys in every case, so callers can unbox them directly. The first server
		// whose trimmed machine IP equals serviceIp decides isMasterNode; serviceIp itself is
		// compared untrimmed.
		Map<String , Boolean > booleanMap = new HashMap<>(); 
		List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
		if(null!=serverInfos&&serverInfos.size()>0){
			for(ServerInfo info :serverInfos){
				if(null!=info.getMachineInfo()&&null!=info.getMachineInfo().getIp()){
					String machineIp = info.getMachineInfo().getIp().trim();
					if(serviceIp.equals(machineIp)){
						booleanMap.put("serviceExists",true);
						booleanMap.put("isMasterNode",info.isMasterNode() );
						return booleanMap;
					}
				}
			}
		}
		booleanMap.put("serviceExists",false);
		booleanMap.put("isMasterNode",false);
		return booleanMap;
	}

	/**
	 * 处理自定义日志,返回对应的路径ip信息
	 * @param logIds
	 * @return
	 */
	public Map<String,List<String>> handleDefineLogId(String logIds){
		//将 logIds 转换为字符串数组
		String[] logIdArr = null;
		// Builds one placeholder per id so ids are bound rather than spliced into the SQL. For
		// example, 3,7 gives ID in (?,?) with parameters 3 and 7, and a value without a comma gets
		// a single placeholder.
		if(logIds.contains(",")){
			logIdArr = logIds.split(",");
		}
		String queryDefineLogSql = " select SERVERIP,LOGPATH from DOWNLOAD_LOGTYPE where ID in (";
		Object[] params;
		if(null==logIdArr){
			queryDefineLogSql = queryDefineLogSql+"?)  and ISDELETE='n'";
			params = new Object[]{logIds};
		}else{
			StringBuffer sb = new StringBuffer();
			for(String logId:logIdArr){
				sb.append("?,");
			}
			String endPrefix = sb.toString();
			if(endPrefix.length()>0){
				endPrefix = endPrefix.substring(0, endPrefix.length()-1);
				 endPrefix = endPrefix+")  and ISDELETE='n'";
			}
			queryDefineLogSql = queryDefineLogSql+endPrefix;
			params = logIdArr;
		}
		logger.info(">>>>开始根据前台页面传入的logId信息查询已保存的自定义日志信息queryDefineLogSql:"+queryDefineLogSql);
		List<Map<String, Object>> list = null;
		try {
			list = jdbcTemplate.queryForList(queryDefineLogSql, params);
		}catch (Exception e){
			logger.error(">>>>>-根据logId查询自定义日志信息失败："+e.getMessage()+"////查询语句为："+queryDefineLogSql);
		}
		Map<String, List<String>> resultMap = null;
		// Paths are grouped by trimmed server IP. The result is null when the query failed,
		// returned no rows, or any row could not be read, so callers must handle null as well as a
		// map.
		if(null!=list&&list.size()>0&&null!=list.get(0)){
			resultMap = new HashMap<>();
			for(Map<String,Object> map:list){
				try {
					String serverIp = map.get("SERVERIP")+"";
					String logPath = map.get("LOGPATH")+"";
					if(null!=resultMap.get(serverIp.trim())){
						List<String> oldServerPathList = resultMap.get(serverIp.trim());
						oldServerPathList.add(logPath);
						resultMap.put(serverIp.trim(), oldServerPathList);
					}else{
						List<String> newServerPathList = new ArrayList<>();
						newServerPathList.add(logPath);
						resultMap.put(serverIp.trim(), newServerPathList);
					}
				}catch (Exception e){
					logger.error("<<>>解析查询自定义日志结果失败"+e.getMessage());
					return  null;
				}
			}
		}
		if(null!=resultMap){
			logger.info("获取到需要下载的自定义日志数量为："+resultMap.size());
		}
		return  resultMap;
	}

	/**
	 * Returns nothing in container deployments. For each IP group the install paths are collected.
	 * When the first server's machine name equals the fixed master-node label, files directly
	 * under each installPath/logs are listed here, with size in whole KB by integer division (1023
	 * bytes gives 0kb) and the last-modified time. Other IPs are asked through a GETDISHLIST
	 * request carrying the install paths as JSON and the IP.
	 */
	public List<LogListDTO> getLogFileList(CreateLogIptVO req) {
		List<LogListDTO> result = new ArrayList<>();
		// 检查是否在容器环境中
		if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {
			return result;
		}
		//入参
		String appIds = req.getAppIds();
		String[] appIdArr = appIds.split(",");
		//构造其他节点与入参的app对应关系
		Map<String, List<ServerInfo>> serversInfoMap = getServersMap(appIds);
		serversInfoMap.forEach((x,y)->{
			List<String> installPath = y.stream().map(ServerInfo::getInstallPath).collect(Collectors.toList());
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("installPath",JSONObject.toJSONString(installPath));
			paramMap.put("ip",x);
			String response = "";
			if("运维平台主节点".equals(y.get(0).getMachineInfo().getMachineName())){
				List<LogListDTO> fileList = new ArrayList<>();
				for (String folderPath : installPath) {
					File folder = new File(folderPath+ File.separator +"logs");
					// 判断文件夹是否存在
					if (folder.isDirectory()) {
						// 获取文件夹下所有文件和子文件夹的路径
						File[] files = folder.listFiles();
						if (files != null) {
							// 遍历所有文件，收集路径、大小和最后修改日期
							for (File file : files) {
								long fileSize = file.length() / 1024;
								long lastModified = file.lastModified();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String lastModifiedStr = sdf.format(lastModified);
								fileList.add(LogListDTO.builder().fileName(file.getPath()).ip(y.get(0).getMachineInfo().getIp()).fileSize(fileSize+"kb").lastModifiedStr(lastModifiedStr).build());
							}
						}
					}
				}
				result.addAll(fileList);
			}else{
				response = HttpClient.doPostSecurityByIp("GETDISHLIST",x,paramMap, 6000000, 60000);
			}
			boolean isMoved = false;
			// The master branch leaves response empty, so only agent replies reach this parse.
			// With status 1, the data field is a JSON string holding the list.
			if(StringUtils.isNotEmpty(response)){
				JSONObject responseJson = JSON.parseObject(response);
				Integer status = (Integer)responseJson.get("status");
				if(status==1){
					String data = (String)responseJson.get("data");
					List<LogListDTO> logListDTO = JSONObject.parseObject(data, List.class);
					result.addAll(logListDTO);
				}

			}
		});
		return result;
	}
	/**
	 * Sets the JVM-wide property createlogSocket to the target page before anything else.
	 * Container deployments are handled entirely in the first branch, which returns the number of
	 * matched server folders. Otherwise each IP group gets a CreateLogTask and the number of
	 * groups is returned.
	 */
	public Integer createLog(CreateLogIptVO req) {
		//	非运营中心的返回
		System.setProperty("createlogSocket",req.getTargetPage());
		if (ContainerUtil.isContainerEm() || ContainerUtil.isContainerDeploy()) {
			String appIds = req.getAppIds();
			String[] serverName = appIds.split(",");
			List<File> searchFile = new ArrayList<>();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			// 遍历列表并修改每个对象的endDate属性
			List<CreateLogDTO> logList = req.getLogList();
			// Each request entry's end time is moved five minutes later in place, so 10:00:00
			// becomes 10:05:00 and the caller's DTOs see the change. An end date not in yyyy-MM-dd
			// HH:mm:ss makes parse throw.
			for (CreateLogDTO createLogDTO : logList) {
				String endDate = createLogDTO.getEndDate();
				// 将字符串转换为LocalDateTime对象
				LocalDateTime dateTime = LocalDateTime.parse(endDate, formatter);
				// 增加五分钟
				LocalDateTime newDateTime = dateTime.plusMinutes(5);
				// 将LocalDateTime对象转换回所需的字符串格式
				String newTimeStr = newDateTime.format(formatter);
				// 更新对象的endDate属性
				createLogDTO.setEndDate(newTimeStr);
			}
			// Only the first entry supplies the log type and the day window for pod selection,
			// while the full list reaches getLog.
			CreateLogDTO createLogDTO = req.getLogList().get(0);
			String logType = createLogDTO.getLogType();
			// Root of the shared log folder, read from SystemSetting with /nfs/data/logs as the
			// default. The server folders beneath it are matched by exact name against the
			// requested app ids.
			String logPath = SystemSetting.getProperty("logPath");
			if(org.apache.commons.lang3.StringUtils.isEmpty(logPath)){
				logPath = "/nfs/data/logs";
			}
			List<String> serverNameList = Arrays.stream(serverName).collect(Collectors.toList());
			File file = new File(logPath);
			File[] files = file.listFiles();
			for (File x : files == null ? new File[0] : files) {
				if(serverNameList.contains(x.getName())){
					searchFile.add(x);
				}
			}
			for (File fileServer : searchFile) {
				List<String> download = new ArrayList<>();
				// Each server gets its own output folder: download root, minute timestamp, and a
				// number from Math.round((random+1)*1000), which lies between 1000 and 2000.
				String outLogPath = monitorappdata + DateUtil.formateDate(
						System.currentTimeMillis(), "yyyyMMddHHmm") + ""
						+ Math.round((Math.random() + 1) * 1000) + File.separator;
				// 获取待打包的日志文件
				List<File> files1 = Arrays.stream(fileServer.listFiles()).filter(x -> {
					String[] nameParts = x.getName().split("_");
					if (nameParts.length >= 2) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());
				// With nothing to pack, a message with size 0.00 is still sent so the page can
				// finish. String.join on a single name returns it unchanged.
				if(CollectionUtils.isEmpty(files1)){
					Map<String, Object> resultMap = new HashMap<>();
					resultMap.put("msg",
							String.join("_ ",fileServer.getName()) + "downLog.zip(0.00) ");
					resultMap.put("downurl",
							String.join("_ ",fileServer.getName()) + "downLog.zip");
					resultMap.put("finish", 1);
					resultMap.put("progress", 1);
					if(SystemUtils.IS_OS_WINDOWS){
						resultMap.put("filePath",
								outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\", "/"));
					}else{
						resultMap.put("filePath",
								outLogPath.split("/app/download/")[1]);
					}
					new WebSocketSender().send(resultMap, req.getTargetPage());
				}else{
					// 对文件数组进行排序
					Collections.sort(files1, new Comparator<File>() {
						@Override
						public int compare(File file1, File file2) {
							try {
								// 从文件名中提取日期部分并转换成 LocalDate 对象
								String dateStr1 = extractDate(file1.getName());
								String dateStr2 = extractDate(file2.getName());
								LocalDate date1 = LocalDate.parse(dateStr1);
								LocalDate date2 = LocalDate.parse(dateStr2);
								// 将日期从近到远排列
								return date2.compareTo(date1);
							} catch (Exception e) {
								e.printStackTrace();
								return 0;
							}
						}
					});
					// Groups entries by the part before the first underscore, the pod name, so
					// podA_yyyy-MM-dd lands under podA. This local map shadows the podList field.
					Map<String, List<File>> podList = files1.stream().collect(Collectors.groupingBy(podFile -> {
						String[] nameParts = podFile.getName().split("_");
						return nameParts[0];
					}));
					//定义日期格式化器
					DateTimeFormatter logDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
					//提取目标时间范围（前端传入的startDate/endDate格式为"yyyy-MM-dd HH:mm:ss"，取前10位日期部分）
					LocalDate startDate = LocalDate.parse(createLogDTO.getStartDate().substring(0, 10), logDateFormatter);
					LocalDate endDate = LocalDate.parse(createLogDTO.getEndDate().substring(0, 10), logDateFormatter);
					Iterator<Map.Entry<String, List<File>>> iterator = podList.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, List<File>> next = iterator.next();
						List<File> value = next.getValue();
						// 1. 首先尝试查找时间范围内的文件
						List<File> resultFile = value.stream()
								.filter(podFile -> {
									// 从文件名提取日期（文件名格式：xxx_yyyy-MM-dd）
									String[] nameParts = podFile.getName().split("_");
									if (nameParts.length < 2) {
										return false; // 文件名格式不符合要求，过滤
									}
									try {
										// 解析文件日志日期
										LocalDate fileDate = LocalDate.parse(nameParts[1], logDateFormatter);
										// 闭区间判断
										return !fileDate.isBefore(startDate) && !fileDate.isAfter(endDate);
									} catch (Exception e) {
										e.printStackTrace();
										return false; // 日期解析失败，过滤
									}
								})
								.collect(Collectors.toList());
						// 2. 若查找结果不为空，额外加入开始时间之前最近的1个文件
						if (!resultFile.isEmpty()) {
							File beforeStart = value.stream()
									.map(podFile -> {
										String[] nameParts = podFile.getName().split("_");
										if (nameParts.length < 2) {
											return null;
										}
										try {
											LocalDate fileDate = LocalDate.parse(nameParts[1], logDateFormatter);
											return new AbstractMap.SimpleEntry<File, LocalDate>(podFile, fileDate);
										} catch (Exception e) {
											return null;
										}
									})
									.filter(Objects::nonNull)
									// 筛选日志时间 < 开始时间的文件
									.filter(entry -> entry.getValue().isBefore(startDate))
									// 取离startDate最近的前一个文件
									.max(Comparator.comparing(Map.Entry::getValue))
									.map(Map.Entry::getKey)
									.orElse(null);
							if (beforeStart != null) {
								// 避免重复添加
								if (!resultFile.contains(beforeStart)) {
									resultFile.add(0, beforeStart);
								}
							}
						} else {
							// 3. 范围内完全没有文件，取离整个目标区间最近的1个文件（无论在区间前后）
							File nearest = value.stream()
									.map(podFile -> {
										String[] nameParts = podFile.getName().split("_");
										if (nameParts.length < 2) {
											return null;
										}
										try {
											LocalDate fileDate = LocalDate.parse(nameParts[1], logDateFormatter);
											return new AbstractMap.SimpleEntry<File, LocalDate>(podFile, fileDate);
										} catch (Exception e) {
											return null;
										}
									})
									.filter(Objects::nonNull)
									// 计算与目标区间起始/结束日期的最小天数差
									.min(Comparator.comparingLong(entry -> {
										long toStart = Math.abs(ChronoUnit.DAYS.between(entry.getValue(), startDate));
										long toEnd = Math.abs(ChronoUnit.DAYS.between(entry.getValue(), endDate));
										return Math.min(toStart, toEnd);
									}))
									.map(Map.Entry::getKey)
									.orElse(null);
							if (nearest != null) {
								resultFile = Collections.singletonList(nearest);
							}
						}
						// setValue replaces the pod's list in place while iterating, which
						// Map.Entry allows because it is not a structural change.
						next.setValue(resultFile);
					}

					// For every selected pod entry, getLog adds the matching paths into download.
					Iterator<Map.Entry<String, List<File>>> iteratorResult = podList.entrySet().iterator();
					while (iteratorResult.hasNext()) {
						Map.Entry<String, List<File>> next = iteratorResult.next();
						List<File> value = next.getValue();
						for (File filesub : value) {
							getLog(download, logList, logType, filesub);

						}
					}
					outLogPath = outLogPath + String.join("_ ",fileServer.getName()) + "downLog.zip";
					// getLog can add the same path more than once, so duplicates are removed
					// before zipping, where a repeated entry name would fail the archive.
					download = download.stream().distinct().collect(Collectors.toList());
					try {
						// Entry names are relative to logPath, so the archive keeps the server and
						// pod folder layout.
						compressFilesToZip(download, outLogPath, logPath);
					}catch (Exception e){
						e.printStackTrace();
					}
					File outLog = new File(outLogPath);
					String fileSize = getFileSize(outLog);

					Map<String, Object> resultMap = new HashMap<>();
					resultMap.put("msg",
							String.join("_ ",fileServer.getName()) + "downLog.zip(" + fileSize + ") ");
					resultMap.put("downurl",
							String.join("_ ",fileServer.getName()) + "downLog.zip");
					resultMap.put("finish", 1);
					resultMap.put("progress", 1);
					if(SystemUtils.IS_OS_WINDOWS){
						resultMap.put("filePath",
								outLogPath.split("\\\\app\\\\download\\\\")[1].replace("\\", "/"));
					}else{
						resultMap.put("filePath",
								outLogPath.split("/app/download/")[1]);
					}
					new WebSocketSender().send(resultMap, req.getTargetPage());
				}
			}
			return searchFile.size();
		}
		//运营中心逻辑
		String targetPage = req.getTargetPage();
		String appIds = req.getAppIds();
		String[] appIdArr = appIds.split(",");
		// The custom log ids are fixed to 1 and 2, so handleDefineLogId always looks up those two
		// rows.
		String logIds = "1,2";
		Map<String, List<String>> defineLogMap = null;
		if(logIds.length()>0&&!logIds.contains("null")){
			//处理自定义日志类型
			 defineLogMap = handleDefineLogId(logIds);
		}
		//构造其他节点与入参的app对应关系
		Map<String, List<ServerInfo>> serversInfoMap = getServersMap(appIds);
		Iterator<Map.Entry<String, List<ServerInfo>>> it = serversInfoMap.entrySet().iterator();
		// One output folder is created for the whole request and shared by every per-IP task.
		String uuidPath = monitorappdata + DateUtil.formateDate(System.currentTimeMillis(), "yyyyMMddHHmm") + ""
				+ Math.round((Math.random() + 1) * 1000) + File.separator;
		while(it.hasNext()){//所有的服务器
			//k=服务器IP，value服务器IP中所有的APP
			Map<String, String> map = new HashMap<String, String>();
		    Map.Entry<String,List<ServerInfo>> entry  = it.next();
		    String ip = entry.getKey();
		    List<ServerInfo> serverInfoList = entry.getValue();
			// Each task is built with the target page, monitor root, shared folder, request, IP,
			// that IP's servers and the custom path map. createLog is then called on each task in
			// turn in this loop.
			CreateLogTask createLogTask = new CreateLogTask(targetPage,MonitorPath,uuidPath,req,ip,serverInfoList,defineLogMap);
			createLogTask.createLog();

		}
		return  serversInfoMap.size();
	}


	/**
	 * Expects timeQueue ordered oldest first by the date in each name's second underscore part. It
	 * keeps the last file dated on or before targetTime and stops at the first later one: for
	 * files dated day 1, day 3 and day 5 and a target of day 4, day 3 is returned. Null means the
	 * first file is already later or the list is empty. A name without an underscore, or with an
	 * unparseable date, throws.
	 */
	public static File findClosestTime(List<File> timeQueue, String targetTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date targetDate = sdf.parse(targetTime);
		File closestTime = null;

		for (File timeStr : timeQueue) {
			// 解析时间字符串为Date对象
			Date currentDate = sdf.parse(timeStr.getName().split("_")[1]);

			// 比较时间
			if (currentDate.before(targetDate) || currentDate.equals(targetDate)) {
				// 当前时间在目标时间之前或等于目标时间，记为最近的时间
				closestTime = timeStr;
			} else {
				// 如果当前时间已经大于目标时间，就可以退出循环了
				break;
			}
		}
		return closestTime;
	}

	/**
	 * filesub is a pod folder. With more than one request entry, plain files go through
	 * getResinLog. For each subfolder met, the pod's jstack-logs folder is scanned through
	 * getJstackLog, so with several subfolders the same jstack files are offered again and rely on
	 * the later dedupe. With one entry, Resin selects plain files only, and any other type selects
	 * the jstack-logs folder only.
	 */
	private void getLog(List<String> download, List<CreateLogDTO> logList, String logType, File filesub) {
		if(logList.size()>1){
			File[] files2 = filesub.listFiles();
			for(File file1:files2){
				if(!file1.isDirectory()){
					this.getResinLog(download, logList, file1);
				}else{
					String jstackLog = filesub.getAbsolutePath() + File.separator+ "jstack-logs";
					File file3 = new File(jstackLog);
					File[] files4 = file3.listFiles();
					if(files4!=null){
						for(File file2:files4){
							this.getJstackLog(download, logList, file2);
						}
					}

				}
			}
		}else{
			if("Resin".equals(logType)){
				File[] files2 = filesub.listFiles();
				if(files2!=null){
					for(File file1:files2){
						if(!file1.isDirectory()){
							this.getResinLog(download, logList, file1);
						}
					}
				}

			}else{
				String jstackLog = filesub.getAbsolutePath() + File.separator+ "jstack-logs";
				File file1 = new File(jstackLog);
				File[] files2 = file1.listFiles();
				if(files2!=null){
					for(File file2:files2){
						this.getJstackLog(download, logList, file2);
					}
				}

			}
		}
	}

	/**
	 * Runs two independent tests on the name. A 14-digit run read as yyyyMMddHHmmss is kept when
	 * strictly after the start and strictly before the end of the first request entry. A name
	 * containing jstat is also tested with its first 8-digit run as a day, inclusive of both
	 * bounds. For a name holding a 14-digit run, that 8-digit run is its day part, so one file can
	 * be added twice.
	 */
	private void getJstackLog(List<String> download, List<CreateLogDTO> lastTime, File file2) {
			String regex = "\\d{14}"; // 匹配14个数字的正则表达式
		    Pattern pattern = Pattern.compile(regex);
		    Matcher matcher = pattern.matcher(file2.getName());
		    String timeString = null;
		    if (matcher.find()) {
		        timeString = matcher.group();
		        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		        Date fileTime = null;
				try {
					fileTime = dateFormat.parse(timeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				    SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    Date compareDate = null;
					try {
						compareDate = compareDateFormat.parse(lastTime.get(0).getStartDate());
					} catch (ParseException e) {
							e.printStackTrace();
					}
				    SimpleDateFormat compareDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    Date compareDate2 = null;
					try {
						compareDate2 = compareDateFormat2.parse(lastTime.get(0).getEndDate());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (fileTime.after(compareDate) && fileTime.before(compareDate2)) {
				        // 文件时间在区间内，下载它
						download.add(file2.getPath());
				    }
		    }
		    String regex2 = "\\d{8}"; // 匹配8个数字的正则表达式
		    Pattern patternJstat = Pattern.compile(regex2);
		    Matcher matcherJstat = patternJstat.matcher(file2.getName());
		    String matcherJstattimeString = null;
			if (matcherJstat.find()&&file2.getName().contains("jstat")) {
				matcherJstattimeString = matcherJstat.group();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date fileTime = null;
				try {
					fileTime = dateFormat.parse(matcherJstattimeString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Parsing the full yyyy-MM-dd HH:mm:ss text with a yyyy-MM-dd pattern reads only
				// the leading date. Both bounds therefore become midnight of their days, and files
				// dated on the end day still match.
				SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date compareDatestart = null;
				try {
					compareDatestart = compareDateFormat.parse(lastTime.get(0).getStartDate());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Date compareDateend = null;
				try {
					compareDateend = compareDateFormat.parse(lastTime.get(0).getEndDate());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// assert only acts when assertions are enabled. Otherwise a null fileTime surfaces
				// as a NullPointerException in compareTo.
				assert fileTime != null;
				if (fileTime.compareTo(compareDatestart) >= 0 && fileTime.compareTo(compareDateend) <= 0) {
					// 文件日期在区间内，下载它
					download.add(file2.getPath());
				}

			}
	}
	/**
	 * Files whose names contain .nfs are skipped. Both branches compare the file's creation time,
	 * not the date in its name, with the first request entry's start and end. A name with a
	 * yyyy-MM-dd date uses exclusive bounds; any other name uses inclusive ones. Attributes that
	 * cannot be read skip the file.
	 */
	private void getResinLog(List<String> download, List<CreateLogDTO> lastTime, File file1) {
		if(file1.getName().contains(".nfs")){
			return;
		}
		String regex = "(\\d{4}-\\d{2}-\\d{2})";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(file1.getName());
		String dateString = null;
		if (matcher.find()) {
			dateString = matcher.group(1);
			BasicFileAttributes attributes = null;
			try {
				attributes = Files.readAttributes(Paths.get(file1.getPath()), BasicFileAttributes.class);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			FileTime fileTime = attributes.creationTime();
			Date fileUpdateTime = new Date(fileTime.toMillis());
			SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date compareDate = null;
			try {
				compareDate = compareDateFormat.parse(lastTime.get(0).getStartDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat compareDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date compareDate2 = null;
			try {
				compareDate2 = compareDateFormat2.parse(lastTime.get(0).getEndDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (fileUpdateTime.after(compareDate) && fileUpdateTime.before(compareDate2)) {
				// 文件创建时间在区间内，下载它
				download.add(file1.getPath());
			}
		} else {
			BasicFileAttributes attributes = null;
			try {
				attributes = Files.readAttributes(Paths.get(file1.getPath()), BasicFileAttributes.class);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			FileTime fileTime = attributes.creationTime();
			long millis = fileTime.toMillis();
			 Date fileUpdateTime = new Date(millis);
			 SimpleDateFormat compareDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 Date compareDatestart = null;
			try {
				compareDatestart = compareDateFormat.parse(lastTime.get(0).getStartDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Date compareDateend = null;
			try {
				compareDateend = compareDateFormat.parse(lastTime.get(0).getEndDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (fileUpdateTime.compareTo(compareDatestart) >= 0 && fileUpdateTime.compareTo(compareDateend) <= 0) {
				// 文件创建时间在区间内，下载它
				download.add(file1.getPath());
			}
		}
	}
	/**
	 * Returns the text after the last underscore, or the whole name when there is none.
	 */
	private static String extractDate(String str) {
		// 假设日期部分在文件名的最后
		String[] parts = str.split("_");
		return parts[parts.length - 1];
	}

	/**
	 * Lists every day from start to end inclusive as yyyy-MM-dd, using only the first 10
	 * characters of each time. A window from day 1 to day 3 gives three entries. An end before the
	 * start still yields the start day alone.
	 */
	private List<String> getTimeList(CreateLogDTO createLogDTO) {
		// 开始和结束时间
		String startDateTimeStr = createLogDTO.getStartDate();
		String endDateTimeStr = createLogDTO.getEndDate();

		// 取日期部分解析为 LocalDate
		LocalDate startDate = LocalDate.parse(startDateTimeStr.substring(0, 10), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		LocalDate endDate = LocalDate.parse(endDateTimeStr.substring(0, 10), DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// 创建一个日期列表
		List<LocalDate> dateList = new ArrayList<>();
		List<String> dateListStr = new ArrayList<>();
		dateList.add(startDate);
		LocalDate currentDate = startDate.plusDays(1);
		while (currentDate.isBefore(endDate) || currentDate.isEqual(endDate)) {
			dateList.add(currentDate);
			currentDate = currentDate.plusDays(1);
		}
		// 输出日期列表
		System.out.println("包含开始和结束日期的间隔日期列表:");
		for (LocalDate date : dateList) {
			dateListStr.add(date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
		}
		return dateListStr;
	}

	/**
	 * Creates the parent folder, then writes each path as one entry named relative to baseDir; a
	 * path outside baseDir gets .. segments. Any IOException, including a missing file or a
	 * repeated entry name, stops the loop and leaves a partial archive. relativize throws
	 * IllegalArgumentException when only one of the two paths is absolute, and that exception is
	 * not caught here.
	 */
	public static void compressFilesToZip(List<String> filePaths, String outputZipFile, String baseDir) {
		try {
			// 确保目标文件夹存在
			Files.createDirectories(Paths.get(outputZipFile).getParent());

			try (FileOutputStream fos = new FileOutputStream(outputZipFile);
				 ZipOutputStream zipOut = new ZipOutputStream(fos)) {
				for (String filePath : filePaths) {
					// 获取文件相对于基准目录的路径
					String relativePath = Paths.get(baseDir).relativize(Paths.get(filePath)).toString();
					// 创建 ZipEntry，并指定相对路径
					File fileToZip = new File(filePath);
					try (FileInputStream fis = new FileInputStream(fileToZip)) {
						ZipEntry zipEntry = new ZipEntry(relativePath);
						zipOut.putNextEntry(zipEntry);

						byte[] bytes = new byte[1024];
						int length;
						// read returns -1 at end of file, and 0 only for an empty buffer, so the
						// loop ends after the last chunk.
						while ((length = fis.read(bytes)) >= 0) {
							zipOut.write(bytes, 0, length);
						}
					}
					zipOut.closeEntry();
				}
			}
			System.out.println("Files compressed successfully into " + outputZipFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 从代理节点下载文件
	private boolean downlog(Map<String, Object> resmap, Map<String, Object> req ,String ip) {
		// Asks the agent on ip for the file named in resmap's data, posting action COLLECTLOAD to
		// its /robot endpoint on the port from the agent record. The file is saved under the
		// download root with that same name.
		MonitorAgentService service = new MonitorAgentService();
		Map<String,Object> data  = new HashMap<>();
		data.put("fileName", ((Map) resmap.get("data")).get("fileName") + "");
		data.put("action", "COLLECTLOAD");
		data.put("pluginId", "e-monitor-robot-e10");
		Map<String, Object> monitoragent = service.getAgentDataByIp(ip);
		String url = "http://" + ip +":"+ monitoragent.get("port") + "/robot";

		String filepath = monitorappdata  +data.get("fileName")+"";
		return  HttpClient.postDownLoadSecurity(url, data,filepath, 1800000, 60000,null);
	}
	/**
	 * A * anywhere sends src to compressFuzzy. Otherwise a missing path adds nothing, a file
	 * becomes one entry, and a folder is handed to compressDir.
	 */
	private void compressbyType(String src, ZipOutputStream zos, String baseDir) {
		if(src.contains("*")){
			this.compressFuzzy(src, zos, baseDir);
		}else{
			File srcFile = new File(src);
			if (!srcFile.exists()) {
				return;
			}
			if(srcFile.isFile()){
				this.compressFile(srcFile, zos, baseDir);
			}else if(srcFile.isDirectory()){
				this.compressDir(srcFile, zos, baseDir);
			}

		}
	}
	/**
	 * Splits at the last forward slash into a folder and a name pattern, then keeps folder entries
	 * whose names contain every piece between the stars. For example, /logs/app*.log gives pieces
	 * app and .log, matching app1.log. split drops trailing empty pieces, so app* gives just app.
	 * Matches are stored under baseDir plus the pattern as a folder.
	 */
	private void compressFuzzy(String dir, ZipOutputStream zos, String baseDir) {
		File file = new File(dir.substring(0, dir.lastIndexOf("/")));

		String filesname = dir.substring(dir.lastIndexOf("/")+1);
		List<String> fS = Arrays.asList(filesname.split("\\*"));
		if (!file.exists()) {
			return;
		}
		File[] files = file.listFiles();

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			boolean flag = true;
			for(String s:fS){
				if(!f.getName().contains(s)){
					flag = false;
					break;
				}
			}
			if(flag){
				compressFile(f, zos, baseDir+filesname+File.separator);
			}
			

	

		}
		
	}



	/**
	 * Each child is passed to compressFile under baseDir plus this folder's name. A child folder
	 * cannot be opened as a file, so compressFile adds no entry for it and nested folders are not
	 * descended.
	 */
	private void compressDir(File dir, ZipOutputStream zos, String baseDir) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			compressFile(file, zos, baseDir + dir.getName()+File.separator);
			

		}
		

	}
	/**
	 * Names of truncated files are appended here across calls. As an instance field of the
	 * singleton, it collects names over all requests.
	 */
	private StringBuilder messageStr = new StringBuilder("");
	/**
	 * A .log file larger than 1073741820 bytes is cut to its last 1073741820 bytes, so a file of
	 * 1073741830 bytes skips its first 10. The entry is left open; the next putNextEntry or
	 * closing the stream finishes it. Any error, such as trying to open a folder, is ignored and
	 * the file is left out.
	 */
	private void compressFile(File file, ZipOutputStream zos, String baseDir) {
		if (!file.exists()) { // 是否存在
			return;
		}

			try (RandomAccessFile fileRead=new RandomAccessFile(file,"r")) {
				long fileLength=fileRead.length();
				// 过大的日志文件只打包末尾部分
				if(file.getName().endsWith(".log")&&fileLength>1073741820L){
					messageStr.append("、").append(file.getName());
					fileRead.seek(fileLength-1073741820L);
				}else{
					fileRead.seek(0);
				}
				 // 创建Zip实体
				ZipEntry entry = new ZipEntry(baseDir + file.getName());// Zip实体命名
				zos.putNextEntry(entry);// 添加Zip实体
				 byte[] buf=new byte[1024];
				 int hasRead=0;
				 while((hasRead=fileRead.read(buf))!=-1){
					 zos.write(buf, 0, hasRead);
				 }

			} catch (Exception e) {

			}

	}
	
	




	/**
	 * Keeps entries modified within the last num minutes. num 30 gives a 1,800,000 ms limit, and
	 * an entry exactly at the limit is kept.
	 */
	private List<String>  getTimeFile(File threadPath, final int num){
		List<String> list = new ArrayList<String>();
		File[] files = threadPath.listFiles(new FileFilter (){

			@Override
			public boolean accept(File pathname) {
				if(System.currentTimeMillis()-pathname.lastModified()>num*1000*60L){
					return false;
				}
				return true;
			}
			
		});
		for(File f:files){
			list.add(f.getPath());
		}
		
		return list;
		
	}
	/**
	 * Keeps entries whose modification time lies strictly between start and end, both in epoch
	 * milliseconds.
	 */
	private List<String>  getTimeFile(File threadPath,final long start, final long end){
		List<String> list = new ArrayList<String>();
		File[] files = threadPath.listFiles(new FileFilter (){

			@Override
			public boolean accept(File pathname) {
				if(pathname.lastModified()<end&&pathname.lastModified()>start){
					return true;
				}
				return false;
			}
			
		});
		for(File f:files){
			list.add(f.getPath());
		}
		
		return list;
		
	}
	/**
	 * Sorts the folder's entries newest first by modification time. The overridden equals does not
	 * affect Arrays.sort.
	 */
	private File[]  sortFile(File file)   {
		File[] files = file.listFiles();
	     Arrays.sort(files, new Comparator<File>() {
	          public int compare(File f1, File f2) {
	        	  long diff = f1.lastModified() - f2.lastModified();
	        	  if(diff>0)
	                   return -1;
	              else if(diff==0)
	                   return 0;
	              else
	                   return 1;//按修改时间递减排序
	          }
	          public boolean equals(Object obj){
	              return true;
	          }
	      }
	     
	     );
	   
	    return files;
  
}
	
}
