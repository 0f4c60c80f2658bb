package weaver.monitor.cloudupgrade.services;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.cloudupgrade.constant.CloudConstant;
import weaver.monitor.cloudupgrade.mappertable.entity.Upgrade;
import weaver.monitor.cloudupgrade.mappertable.mapper.UpgradeMapper;
import weaver.monitor.cloudupgrade.mappertable.repository.UpgradeRepository;
import weaver.monitor.cloudupgrade.mappertable.repository.impl.UpgradeRepositoryImpl;
import weaver.monitor.cloudupgrade.util.CloudUpgradeLogger;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.systemMigration.services.ZookeeperService;
import weaver.monitor.rule.common.ui.util.CloudDBUtilsE10;
import weaver.monitor.rule.common.upgrade.manager.UpMicroServerManager;
import weaver.monitor.upgrade.entity.PropertiesBean;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class CloudSqlUpgradeStatus{
	
    private static Logger logger = Logger.getLogger(CloudSqlUpgradeStatus.class);
	
	public  int continueFlag = 0; //判断是否接着执行
	
	private int runFileCount  = 0;//当前执行文件索引
	private int runFile = 0;//当前执行文件

	private int totalSqlFileCount = 0;// 总的文件个数

	public int getRunFileCount() {
		return runFileCount;
	}
	public void setRunFileCount(int runFileCount) {
		this.runFileCount = runFileCount;
	}
	public int getRunFile() {
		return runFile;
	}
	public void setRunFile(int runFile) {
		this.runFile = runFile;
	}
	public boolean getUpgradeFinished(){
		return upgradeFinished;
	}
	public void setUpgradeFinished(boolean upgradeFinished) {
		this.upgradeFinished = upgradeFinished;
	}
	public int getTotalSqlFileCount() {
		return totalSqlFileCount;
	}
	public void setTotalSqlFileCount(int totalSqlFileCount) {
		this.totalSqlFileCount = totalSqlFileCount;
	}
	public int getRunnedSqlFileCount() {
		return runnedSqlFileCount;
	}
	public void setRunnedSqlFileCount(int runnedSqlFileCount) {
		this.runnedSqlFileCount = runnedSqlFileCount;
	}
	public StringBuffer getErrorbuffer() {
		return errorbuffer;
	}
	public void setErrorbuffer(StringBuffer errorbuffer) {
		this.errorbuffer = errorbuffer;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public int getRownum() {
		return rownum;
	}
	public void setRownum(int rownum) {
		this.rownum = rownum;
	}
	public int getExecedLinenum() {
		return execedLinenum;
	}
	public void setExecedLinenum(int execedLinenum) {
		this.execedLinenum = execedLinenum;
	}
	public HashMap<String, Object> getConnectMagager() {
		return connectMagager;
	}
	public void setConnectMagager(HashMap<String, Object> connectMagager) {
		this.connectMagager = connectMagager;
	}
	public StringBuffer getExecutesql() {
		return executesql;
	}
	public void setExecutesql(StringBuffer executesql) {
		this.executesql = executesql;
	}
	public StringBuffer getExecutesqlShow() {
		return executesqlShow;
	}
	public void setExecutesqlShow(StringBuffer executesqlShow) {
		this.executesqlShow = executesqlShow;
	}
	/**
	 * 已经运行成功的文件个数
	 */
	private int runnedSqlFileCount = 0;

	private String taskId = ""; 
	
	private StringBuffer errorbuffer = null; 
	
	private String filename = "";
	
	private int rownum = 0;
	private int execedLinenum = 0;

	private StringBuffer executesqlShow = null;

	private StringBuffer executesql = null;
	
	private HashMap<String, Object> connectMagager = new HashMap<String, Object>();
	
	
	public String orgindbtype;
	public LinkedHashMap<String, String> dbTypeEnumMap = DBTypeEnum.getDbTypeEnumMap();
	
	public int errorcount=0;//执行失败的语句数
	public int errSkiptimes=0; //跳过错误的次数
	
	public String serverId;
	public String servername;
	public int status;
	public String logpath;
	public int pagestatus;
	public int errorline;
	public String errorfile;
	public String operationdate;
	private boolean upgradeFinished = false;
	
	
	/*是否有检查到参数的配置表*/
	public boolean isloaderrParam=false;
	
	/*不能跳过的表，可在UpgradeErrorsetting.properties的tablenotskip中配置*/
	public List<String> isNotSkipTable=new ArrayList<String>();
	/*不能跳过的错误信息，可在UpgradeErrorsetting.properties的notskiperr中配置*/
	public List<String> isNotSkiperr=new ArrayList<String>();
	/*是否检查跳过失败语句的次数*/
	public boolean isopenSkipErrCheck=true;
	
	public boolean isopenautoskiperror=false;
	public CloudSqlUpgradeStatus upgradeStatus;
	

	public  CloudSqlUpgradeStatus(ServerInfo serverInfo) {
		serverId = serverInfo.getId();
		servername = serverInfo.getServerName();
		String dbname=new UpMicroServerManager().getDbNameByServerName(serverInfo.getServerName());
		currentExecuteProcess =new HashMap<String, String>();
		try {
			// With a blank dbname, orgindbtype stays null. getDbDirName and getScriptbreak depend
			// on it being set.
			if (!Util.isBlank(dbname)) {
				orgindbtype =  DBTypeEnum.nameOf(new CloudDBUtilsE10().getOrgindbtype(serverId)).orgindbType();
				UpgradeMapper um =new UpgradeMapper();
				um.createTableInEc(serverId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		initStatus();
	}


	/**
	 * operationdate is kept only in the field; the stored row always gets the current time.
	 */
	public void changeUpgradeStatus(int status, String logpath, int pagestatus, int errorline, String errorfile, String operationdate) {
		JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
		UpgradeRepository uri = new UpgradeRepositoryImpl();
		Upgrade upgrade = Upgrade.Builder()
				.serverId(serverId)
				.status(status)
				.logpath(logpath)
				.pagestatus(pagestatus)
				.errorfile(errorfile)
				.errorline(errorline)
				.operateTime(TimeUtil.getCurrentTimeString())
				.build();
		
		try {
			// Both writes share one try, so a failure in the first skips the second. The fields
			// below are set even when persisting fails.
			uri.insertOrUpdate2Em(upgrade);
			uri.insertOrUpdate2Ec(upgrade);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.status = status;
		this.logpath = logpath;
		this.pagestatus = pagestatus;
		this.errorline = errorline;
		this.errorfile = errorfile;
		this.operationdate = operationdate;
	}

	/**
	 * 获取当前数据库类型对应的目录名
	 */
	public String getDbDirName(){
		String filename = "";
		// The map is keyed by lowercase type names. An unknown type is logged and null is
		// returned.
		filename = dbTypeEnumMap.get(orgindbtype.toLowerCase());
		if(filename==null||"".equals(filename)) {
			CloudUpgradeLogger.info("初始化数据库失败.....");
		}
		return filename;
	}
	public String getScriptbreak() {
		return DBTypeEnum.getScriptbreak(orgindbtype);
	}
	
	public ArrayList<String> getOtherDbtypeList(String serverId) {
		ArrayList<String> list = new ArrayList<String>();
		Iterator itor = dbTypeEnumMap.entrySet().iterator();
		while (itor.hasNext()) {  
		             Map.Entry<String, String> entry = (Map.Entry<String, String>) itor.next();  
		             String db = entry.getKey();  
		             // Lists the directory names of every database type except this server's own,
		             // compared ignoring case.
		             if (!new CloudDBUtilsE10().getOrgindbtype(serverId).equalsIgnoreCase(db)) {  
				list.add(entry.getValue());
			}
		}

		return list;
	} 
	//重置升级状态
	public void initStatus() {
		this.continueFlag = 0; 

		this.totalSqlFileCount = 0;// 总的文件个数
		this.runnedSqlFileCount = 0;
		this.errorbuffer = null; 
		this.filename = "";
		this.upgradeFinished = false;
		// Writes a zeroed status row to both stores, so every construction resets the persisted
		// state for this server.
		changeUpgradeStatus(0,"",0,0,"","");
		closeConnect();
	}
	public void closeConnect() {
		//关闭数据连接
		if(connectMagager.size()==2) {
			if(connectMagager.get("jdbc")!=null) {
				Connection jdbcConnect = (Connection) connectMagager.get("jdbc");
				try {
					if (!jdbcConnect.isClosed()) {
						jdbcConnect.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(connectMagager.get("stream")!=null) {
				//关闭文件流
				BufferedReader br = (BufferedReader)connectMagager.get("stream");
			    try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//查询升级数据表中某个字段的数值
	public String getKeyValue(String key) {
		String result;
		if(key!=null&&!"".equals(key)) {
			JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
			// Only the first row is read. The column value must be a String, and null is returned
			// for a blank key, no row or a null value.
			List<Map<String, Object>> upgradelist=jdbcTemplate.queryForList("select * from UP_Upgrade where server_id=?", serverId);
			if(upgradelist.size()>0) {
				Map<String, Object> map = upgradelist.get(0);
				Object obj = map.get(key);
				if(obj!=null) {
					result = (String) obj;
				}else {
					return null;
				}
			}else {
				return null;
			}
		}else {
			return null;
		}
		return result;
	}
	public Map<String, Object> getMapValue() {
			JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
			List<Map<String, Object>> upgradelist=jdbcTemplate.queryForList("select * from UP_Upgrade where server_id=?", serverId);
			Map<String, Object> map = null; 
			if(upgradelist.size()>0) {
				// Returns null when the server has no row.
				map = upgradelist.get(0);
			}
			return map;
	}
	private static List<String> skipSqlStringList = new ArrayList<String>();
	private static Long queryTime = 0l;
	
	public static List<String> getSkipTxt() {//读取sqlSkilConfig.txt中配置的自动跳过的报错信息，逗号分割，缓存3分钟
		// The list is cached for 3 minutes (180000 ms). An empty list is never served from cache,
		// so the file is read again on every call while it yields nothing.
		if(skipSqlStringList.size() > 0 && System.currentTimeMillis() < (queryTime + 1000 * 60 *3)) {
			return skipSqlStringList;
		}
		String sqlSkilConfigFile = RuntimeUtil.E_MONITOR_ROOT_PATH + File.separatorChar + "cloudversionupgrade" + File.separator+"config"+File.separator+"sqlSkilConfig.txt";
		String skipString = ZookeeperService.readFileToString(sqlSkilConfigFile);
		skipSqlStringList = new ArrayList<String>();
		// Content of one character or less is ignored and leaves the list empty.
		if(null != skipString && skipString.length() > 1) {
			skipString = skipString.replaceAll(" ", "").toLowerCase();
			if(skipString.contains(",")) {
				String[] arr = skipString.split(",");
				for(String str :arr) {
					skipSqlStringList.add(str);
				}
			}else {
				skipSqlStringList.add(skipString);
			}
		}
		queryTime = System.currentTimeMillis();
		return skipSqlStringList;
	}
	public boolean checkSqlError(String error, String filename, String dbtype, String sqlcontent,ArrayList<HashMap<String, String>> skipSqlList) {//判断一条语句是否为跳过的语句
		boolean canSkipError = false;
		CloudUpgradeLogger.info("自动跳过报错，查看报错信息:" + error);
		List<String> skipConfigList = getSkipTxt();
		CloudUpgradeLogger.info("skipConfigList.size:" + skipConfigList.size());
		if (null != skipConfigList && skipConfigList.size() > 0) {
			for (String str : skipConfigList) {
				// The error is stripped of spaces and lowercased the same way the config entries
				// were at line 325, so matching ignores spaces and case. Two adjacent commas in
				// the file leave an empty entry, which matches every error.
				if (error.replaceAll(" ", "").toLowerCase().indexOf(str) >= 0) {
					canSkipError = true;
					CloudUpgradeLogger.info("--李华配置自动跳过的信息:" + canSkipError);
					return canSkipError;
				}
			}
		}
		// These are case-sensitive substring checks. "already" on its own covers any message
		// containing that word.
		if(error.indexOf("Duplicate entry")>=0||error.indexOf("Violation of UNIQUE KEY constraint")>=0
				|| error.indexOf("duplicate key")>=0
				|| error.indexOf("Duplicate key")>=0
				|| error.indexOf("唯一性约束")>=0
				|| error.indexOf("重复的列名")>=0
				|| error.indexOf("已索引")>=0
				|| error.indexOf("唯一约束")>=0
                || error.indexOf("已经存在")>=0
                || error.indexOf("已存在")>=0
				|| error.indexOf("多次指定了列名")>=0
				|| error.indexOf("已由现有对象使用")>=0
				|| error.indexOf("插入重复键")>=0
				|| error.indexOf("Duplicate column")>=0
				|| error.indexOf("already exists")>=0
                || error.indexOf("more than once")>=0
                || error.indexOf("already")>=0) { 
			canSkipError = true;
			CloudUpgradeLogger.info("--附和自动跳过条件canSkipError:" + canSkipError);
		}else {
			// A null list is replaced by one filled through loadSqlConfig. Passing a list skips
			// that load.
			if(skipSqlList==null) {
				skipSqlList = new ArrayList<HashMap<String,String>>();
				loadSqlConfig(skipSqlList);
			}
			for (int i = 0; skipSqlList != null && i < skipSqlList.size(); i++) {
	
				HashMap<String, String> map = skipSqlList.get(i);
				String c_sqlfilename = map.get("sqlfilename");
				String c_keyword = map.get("keyword");
				String c_dbtype = map.get("dbtype");
				String c_sqlcontent = map.get("sqlcontent");
	
				// A rule with no dbtype applies to every database. Within a rule, each later check
				// overwrites the result of the earlier one, and the loop stops at the first rule
				// that ends true.
				if (c_dbtype == null || "".equals(c_dbtype) || dbtype.toUpperCase().equals(c_dbtype.toString().toUpperCase())) {
					//checkfilename
					if (!"".equals(c_sqlfilename)) {
						if (filename.equals(c_sqlfilename)) {
							canSkipError = true;
						} else {
							canSkipError = false;
						}
					}
	
					//check sqlcontant
					boolean checkkeyword = false;
					// A keyword hit sets checkkeyword, which suppresses the whole-statement
					// comparison below for this rule.
					if (!"".equals(c_keyword) && (c_sqlfilename == null || "".equals(c_sqlfilename) || filename.equals(c_sqlfilename))) {
						if (sqlcontent.contains(c_keyword)) {
							canSkipError = true;
							checkkeyword = true;
						} else {
							canSkipError = false;
						}
					}
					if (!"".equals(c_sqlcontent) && checkkeyword == false && (c_sqlfilename == null || "".equals(c_sqlfilename) || filename.equals(c_sqlfilename))) {
						// Statements are compared with all whitespace removed, so differences in
						// line breaks or indentation do not matter.
						if(replaceAllBlank(sqlcontent).equals(replaceAllBlank(c_sqlcontent))){
							canSkipError = true;
						} else {
							canSkipError = false;
						}
					}
	
				}
	
				if (canSkipError) {
					break;
				}
			}
		}
		
		// Only reached when nothing above matched. A DROP that fails because its target is missing
		// is skipped. The error is lowercased first, so these checks ignore case.
		if(!canSkipError && sqlcontent.toLowerCase().trim().startsWith("drop")) {
			error = error.toLowerCase();
			if(error.indexOf("不存在")>=0 || error.indexOf("does not exist")>=0 || error.indexOf("not exist")>=0 || error.indexOf("doesn't exist")>=0) {
				logger.info("执行删除语句吗，并且报不存在的报错，执行自动跳过");
				canSkipError = true;
			}
		}
		
		//开启自动跳过且失败次数超过10次时，直接跳过
		if(!canSkipError &&isopenautoskiperror && errorcount>10) {
			//开启检查且跳过次数已超过10次时不再自动跳过
			if(getIsopenSkipErrCheck() && getErrorTimes()>10) {
			}else {
				logger.info("由于跳过的次数大于10次本次将执行自动跳过");
				canSkipError = true;
			}
		}
		return canSkipError;
	}
	public void loadSqlConfig(ArrayList<HashMap<String, String>> skipSqlList) {
		
	}
	
	/** 
     * 去掉字符串中的所有空白字符
     */  
    public static String replaceAllBlank(String str){  
       String s = "";
       if (str!=null) {
    	   // The pattern can also match the empty string, and empty matches remove nothing, so
    	   // every whitespace character is dropped: "a b\n\tc" becomes "abc". A null input gives
    	   // "".
    	   Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
           Matcher m = p.matcher(str);  
           s = m.replaceAll("");
	   }
       return s;
   } 
    
	public boolean getIsopenSkipErrCheck(){
		return isopenSkipErrCheck;
	}

	public int getErrorTimes() {
		return errSkiptimes;
	}
	
	public void InitNotSkipTable() {
		try {
			String tablenotskip = "workflow_base,workflow_billfield,workflow_browdef_field,workflow_config,workflow_currentoperator,workflow_form,workflow_flownode,"
					+ "workflow_formdict,workflow_formdictdetail,workflow_requestbase,workflow_nodehtmllayout,workflowreportshare,workflow_trackdetail,workflow_docshareinfo,"
					+ "hrmresource,systemrightroles,hrmroles,hrmrolemembers,hrmdepartment,hrmsubcompany,matrixmaintinfo,hrmorggroup,sysrolesubcomright,hrmrolemembers_tri,license,"
					+ "hpelementtemplate,hpcustompagetabinfo,hpelementsettingtemplate,hpstyle,hplayout,hpbaselayout,hpinfo,shareinnerhp,extendhomepage,mainmenuconfig,extendhomepage,"
					+ "menucenter,hpelementsetting,pagelayout,mainmenuinfo,hpsetting_wfcenter,hpelement,docdetail,docshare,imagefile,docimagefile,shareinnerdoc,docseccategory,"
					+ "docmaincategory";
						
			String notskiperrstr ="无效,找不到对象,不存在,invalid identifier,not exist,doesn't exist,Unknown column,does not exist";
			File proppath = new File(CloudConstant.configRootPath+"UpgradeErrorsetting.properties");
			if(proppath.exists()) {
				PropertiesBean prop = new PropertiesBean();
				prop.load(proppath.getPath());
				// An existing file replaces both defaults entirely. A missing key leaves that list
				// empty apart from the entries added below.
				tablenotskip = Util.null2String(prop.get("tablenotskip")).trim();
				notskiperrstr = Util.null2String(prop.get("notskiperr")).trim();
			}

			if(!tablenotskip.equals("")) {
				String[] tabliarray = tablenotskip.split(",");
				for(String s: tabliarray) {
					isNotSkipTable.add(s);
				}
			}
			if(!notskiperrstr.equals("")) {
				String[] tabliarray = notskiperrstr.split(",");
				for(String s: tabliarray) {
					isNotSkiperr.add(s);
				}
			}
			// These three are always appended, so they may duplicate configured entries.
			isNotSkiperr.add(Util.null2String("无效"));
			isNotSkiperr.add(Util.null2String("不存在"));
			isNotSkiperr.add(Util.null2String("找不到")); 
			getErrorTimes(); 
			
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	/**
	 * At most one skip is counted per call: the inner break and the flag check leave both loops.
	 */
	public void checkErrCanSkip(String errmessage,String errsql) {
		if(errmessage!=null) {
			boolean flag=false;
			for(String errmsg :isNotSkiperr) {
				flag=false;
				//判断错误信息包含字符
				if(errmessage.toLowerCase().indexOf(errmsg)>=0) {
					for(String table :isNotSkipTable) {
						//判断表名是否在指定的表中
						if(errsql.toLowerCase().indexOf(table)>=0||errmessage.toLowerCase().indexOf(table)>=0) {
							CloudDBUtilsE10 rs=new CloudDBUtilsE10(); 
							//记录跳过次数
							errSkiptimes=errSkiptimes+1;
							// The update has no condition, so it applies to every row of
							// UpgradeCheckInfo.
							rs.executeSqlNew(serverId,"update UpgradeCheckInfo set errortimes=? ",true,new Object[] {errSkiptimes});	
							flag=true;
							break;
						}
					}
				}else continue;
				if(flag) break;
			}
		}
	}
	public void initErrorRecord() {
		
	}
	public Map<String, String> currentExecuteProcess;
	public Map<String, String> getCurrentExecuteProcess() {
		return currentExecuteProcess;
	}
	public void setCurrentExecuteProcess(Map<String, String> currentExecuteProcess) {
		this.currentExecuteProcess = currentExecuteProcess;
	}
	public String getErrorfile() {
		return errorfile;
	}
	public void setErrorfile(String errorfile) {
		this.errorfile = errorfile;
	}
	public int getErrorline() {
		return errorline;
	}
	public void setErrorline(int errorline) {
		this.errorline = errorline;
	}
	
}
