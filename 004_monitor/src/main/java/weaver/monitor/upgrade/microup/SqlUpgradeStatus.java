package weaver.monitor.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.infracore.util.TimeUtil;
import weaver.monitor.rule.common.constant.DBTypeEnum;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.mapper.UpBaseMapper;
import weaver.monitor.rule.common.upgrade.util.UpDBHelper;
import weaver.monitor.rule.common.upgrade.util.UpDBUtils;
import weaver.monitor.upgrade.adapter.repository.impl.UpgradeRepositoryImpl;
import weaver.monitor.upgrade.domain.Upgrade;
import weaver.monitor.upgrade.domain.repository.UpgradeRepository;
import weaver.monitor.upgrade.entity.PropertiesBean;
import weaver.monitor.upgrade.infrastructure.mapper.UpSqlExcludeMapper;
import weaver.monitor.upgrade.infrastructure.mapper.UpgradeMapper;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

public class SqlUpgradeStatus {
	private static Logger logger = LogManager.getLogger(SqlUpgradeStatus.class);
	public int continueFlag=0;
	private int runFileCount=0;
	private int runFile=0;
	private int errorCountAll;
	private int totalSqlFileCount=0;
	private int runnedSqlFileCount=0;
	private String taskId = "";
	private StringBuffer errorbuffer=null;
	private String filename="";
	private int rownum=0;
    private int execedLinenum=0;
    private StringBuffer executesqlShow=null;
	private StringBuffer executesql=null;
    private HashMap<String,Object> connectMagager=new HashMap<String,Object>();
    private String orgindbtype;

    public LinkedHashMap<String, String> dbTypeEnumMap = DBTypeEnum.getDbTypeEnumMap();
    
    public int errorcount=0;	
    
    public int errSkiptimes=0;	
    private boolean upgradeFinished=false;
    
    public boolean isloaderrParam=false;
    public List<String> isNotSkipTable=new ArrayList<String>();
    public List<String> isNotSkiperr=new ArrayList<String>();
    public boolean isopenSkipErrCheck=true;

    
    public int status;
    public String logpath;
    public int pagestatus;
    public int errorline;
    public String errorfile;
    public String operationTime;
    
    private Map<String,String> currentExecuteProcess;
    
    private  String serverId;


	/**
	 * A blank main database leaves every field at its default. The table is created when absent. A
	 * server with no stored row is reset through initStatus, and a stored row is loaded back into
	 * memory. Any failure is logged and not rethrown, so the object may be only half set up.
	 */
	public SqlUpgradeStatus(UpServerInfo upServerInfo) {
		this.serverId = upServerInfo.getServerId();
		String dbname = upServerInfo.getMainDb();
		this.currentExecuteProcess = new HashMap<>();
		try{
            if(!Util.isBlank(dbname)){
				logger.info("获取服务"+serverId+"--"+upServerInfo.getServerName()+"的Orgindbtype："+new UpDBUtils().getOrgindbtype(serverId)+"=======dataId:"+upServerInfo.getDataId()+"========mainDb:"+upServerInfo.getMainDb());
				orgindbtype= DBTypeEnum.nameOf(new UpDBUtils().getOrgindbtype(serverId)).orgindbType();
				logger.info("获取服务"+serverId+"--"+upServerInfo.getServerName()+"的数据库类型名称："+orgindbtype);

				boolean tableExsit = new UpDBHelper().judgeExsitTableInEm(UpgradeMapper.tableName);
				if (!tableExsit) {
					new UpBaseMapper().createTableInEm(UpgradeMapper.class);
					this.initStatus();
				}else{
					List<Upgrade> list = new UpgradeMapper().getListInEM(serverId);
					if (Util.isEmpty(list)) {
						this.initStatus();
					}else{
						Upgrade u = list.get(0);
						this.status = u.getStatus();
						this.changeUpgradeStatus(u.getStatus(),u.getLogpath(),u.getPagestatus(),u.getErrorline(),u.getErrorfile(),u.getOperateTime());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error("",e);
		}
	}

	/**
	 * The in-memory fields are updated even when the database write fails. A blank time is
	 * replaced by the current time, so a reset row still gets a timestamp.
	 */
	public void changeUpgradeStatus(int status,String logpath, int pagestatus,int errorline,String errorfile,String operationTime){
		UpgradeRepository uri = new UpgradeRepositoryImpl();
		if(Util.isBlank(operationTime)){
            operationTime = TimeUtil.getCurrentTimeString();
        }
		Upgrade upgrade = Upgrade.Builder()
				.serverId(serverId)
				.status(status)
				.logpath(logpath)
				.pagestatus(pagestatus)
				.errorfile(errorfile)
				.errorline(errorline)
				.operateTime(operationTime)
				.build();
		try {
			uri.insertOrUpdate2Em(upgrade);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("",e);
		}
		this.status = status;
		this.logpath = logpath;
		this.pagestatus = pagestatus;
		this.errorline = errorline;
		this.errorfile = errorfile;
		this.operationTime = operationTime;
	}

	/**
	 * The type is looked up lowercased. Returns null on any exception; when no folder is mapped,
	 * the result is null or "" and only an error is logged.
	 */
	public String getDbDirName() {
		String filename = "";
		try {
			if (Util.isBlank(orgindbtype)){
				orgindbtype = DBTypeEnum.nameOf(new UpDBUtils().getOrgindbtype(serverId)).orgindbType();
			}
			filename = dbTypeEnumMap.get(orgindbtype.toLowerCase());
			if(filename==null||"".equals(filename)){
				logger.error("初始化数据库失败.....");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("获得数据库对应的脚本文件夹名称出现异常：dbTypeEnumMap:"+dbTypeEnumMap.keySet()+"  orgindbtype:"+orgindbtype+" Exception:"+e);
			return null;
		}
		return filename;
	}
	/**
	 * Resolves the type lazily on first use. If that fails, blank or null is returned and the
	 * error is only logged.
	 */
	public String getOrgindbtype() {
		try {
			if (Util.isBlank(orgindbtype)){
				orgindbtype = DBTypeEnum.nameOf(new UpDBUtils().getOrgindbtype(serverId)).orgindbType();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("获得数据库对应的脚本文件夹名称出现异常：dbTypeEnumMap:"+dbTypeEnumMap.keySet()+"  orgindbtype:"+orgindbtype+" Exception:"+e);
		}
		return orgindbtype;
	}
	public void setOrgindbtype(String orgindbtype) {
		this.orgindbtype = orgindbtype;
	}
	public String getScriptbreak(){
		return DBTypeEnum.getScriptbreak(orgindbtype);
	}



	/**
	 * Returns the script folder of every mapped type except this server's own, with keys compared
	 * ignoring case, in the map's iteration order.
	 */
	public ArrayList<String> getOtherDbtypeList(String serverId) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		Iterator itor = dbTypeEnumMap.entrySet().iterator();
		while( itor.hasNext()){  
            Map.Entry<String, String> entry = (Map.Entry<String, String>)itor.next();  
            String db = entry.getKey();
            if (new UpDBUtils().getOrgindbtype(serverId).equalsIgnoreCase(db)) {
                continue;
            }
            list.add(entry.getValue());
        }
		return list;
	}
	

	
	/**
	 * runFileCount, runFile, rownum, execedLinenum and the error counters are kept as they are.
	 * The stored row is rewritten with status 0 and empty fields.
	 */
	public void initStatus(){
		continueFlag	=	0;
		totalSqlFileCount=0;
		runnedSqlFileCount=0;
		errorbuffer=null;
		filename="";
		upgradeFinished=false;
		this.changeUpgradeStatus(0,"",0,0,"","");
		closeConnect();
	}
	public void closeConnect(){
		// Acts only when the map holds exactly two entries; with one or three nothing is closed.
		// "jdbc" must hold a Connection and "stream" a BufferedReader, or the casts throw.
		if(connectMagager.size()==2){				
			if(connectMagager.get("jdbc")!=null){		
				Connection jdbcConnect=(Connection)connectMagager.get("jdbc");
				try {
					if(!jdbcConnect.isClosed()){
						jdbcConnect.close();
					}				
				} catch (SQLException e) {
                    logger.error("",e);
                }
			}
			if(connectMagager.get("stream")!=null){
				BufferedReader bufferReader=(BufferedReader)connectMagager.get("stream");
				try {
					bufferReader.close();
				} catch (Exception e) {
					e.printStackTrace();
                    logger.error("",e);
                }
			}

		}
	}
	
	/**
	 * Returns null for a blank key, a missing row or a null column value. Only the first row for
	 * the server is read.
	 */
	public String getKeyValue(String key){
		if(key==null||"".equals(key)){
			return null;
		}
		JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
		List<Map<String,Object>> upgradelist=jdbcTemplate.queryForList("select * from UP_Upgrade where server_id=?",serverId);
		if(upgradelist.size()>0){
			Map<String,Object> map = upgradelist.get(0);
			Object obj=map.get(key);
			if(obj!=null){
				return String.valueOf(obj);
			}
		}

		
		return null;
	}
	
	/**
	 * Returns null, not an empty map, when the server has no row.
	 */
	public Map<String,Object> getMapValue(){
		JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
		List<Map<String,Object>> upgradelist=jdbcTemplate.queryForList("select * from UP_Upgrade where server_id=?",serverId);
		Map<String,Object> map=null;
		if(upgradelist.size()>0){
			 map = upgradelist.get(0);
		}
		
		return map;
	}
	

	/**
	 * Matching is case-insensitive on both sides, so "Connection reset" also matches. The first
	 * keyword in array order wins, and "wec_" gets its own message. A successed result means the
	 * upgrade must stop for confirmation; failed means it may go on. A null message throws.
	 */
	public JSONObject checkErrorNeedConfirm(String sqlExecuteErrorMsg,String sqlfilename,String orgindbType,String sqlcontent) {
		String error=sqlExecuteErrorMsg.toLowerCase();
		String message="";
		String[] keywords = new String[]{"wec_","is full", "lost connection to mysql", "too many", "out of memory","has gone away","query is too large",
											"can't create/write to file","can't initialize character","can't open file",
									"table overflow", "resource temporarily unavailable", "上限","内存","不足","已满","communications link failure",
									"out of disk space", "Connection reset", "连接已关闭"
		}; 
		for(String keyword:keywords){
			if(error.contains(keyword.toLowerCase())){
				if(keyword.equals("wec_")){
					message="当前服务执行脚本过程中，被其他浏览器页面接回了，请关闭当前页面，在接回页面中继续升级！";
				}else{
					message="当前服务执行脚本报错信息触发了阻断关键字："+keyword+" ！请联系示例科技技术排查此次升级是否有风险！";
				}
				return UpHelper.successed(message);
			}
		}
		return UpHelper.failed("无需阻断");
    }
	
	
	/**
	 * Static and synchronized, so calls from all instances run one at a time. Returns true when
	 * the lowercased error matches a stored exclusion keyword, or when the statement starts with
	 * "drop" and the error says the object does not exist.
	 */
	public static synchronized boolean checkCanSkipError(String error,String sqlcontent) {
		//跳过错误执行
		UpSqlExcludeMapper upSqlExcludeMapper = new UpSqlExcludeMapper();
		error=error.toLowerCase();
		boolean canSkipError=false;
		//查库，看错误能不能跳过
		if(upSqlExcludeMapper.isExistByKeyword(error)){
			canSkipError=true;
		}

		if (!canSkipError) {
			// 增加drop脚本错误处理
			if (sqlcontent.toLowerCase().trim().startsWith("drop")) {
				error=error.toLowerCase();
				if (error.indexOf("不存在") >= 0 || error.indexOf("does not exist") >= 0 
						|| error.indexOf("not exist") >= 0 || error.indexOf("doesn't exist") >= 0) {
					logger.info("执行删除语句，并且报不存在的报错，执行自动跳过");
					canSkipError = true;
				}
			}
		}
		return canSkipError;
	}
	    	
	public void loadSqlConfig(ArrayList<HashMap<String,String>> skipSqlList){
	}
	public static String replaceAllBlank(String str){
		String s="";
		if (str != null) {
			// Removes every whitespace character, so "a b\tc\r\n" becomes "abc". A null input
			// returns "", never null.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			s = m.replaceAll("");
		}
		return s;
	}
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
	public boolean getUpgradeFinished() {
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
	public boolean getIsopenSkipErrCheck(){
		return isopenSkipErrCheck;

		
	}
	public int getErrorTimes(){
		return errSkiptimes;

		
	}
		public void InitNotSkipTable() {

			try {		
				String tablenotskip = "workflow_base,workflow_billfield,workflow_browdef_field,workflow_config,workflow_currentoperator,workflow_form,workflow_flownode,workflow_formdict,workflow_formdictdetail,workflow_requestbase,workflow_nodehtmllayout,workflowreportshare,workflow_trackdetail,workflow_docshareinfo,hrmresource,systemrightroles,hrmroles,hrmrolemembers,hrmdepartment,hrmsubcompany,matrixmaintinfo,hrmorggroup,sysrolesubcomright,hrmrolemembers_tri,license,hpelementtemplate,hpcustompagetabinfo,hpelementsettingtemplate,hpstyle,hplayout,hpbaselayout,hpinfo,shareinnerhp,extendhomepage,mainmenuconfig,extendhomepage,menucenter,hpelementsetting,pagelayout,mainmenuinfo,hpsetting_wfcenter,hpelement,docdetail,docshare,imagefile,docimagefile,shareinnerdoc,docseccategory,docmaincategory";			
				String notskiperrstr = "无效,找不到对象,不存在,invalid identifier,not exist,doesn't exist,Unknown column,does not exist";
				File proppath = new File(GCONSTUClient.upgradeCenterPath+"UpgradeErrorsetting.properties");
				// When the file exists, its values replace both defaults entirely, and an empty
				// property leaves that list empty.
				if (proppath.exists()) {
					PropertiesBean prop = new PropertiesBean();
					prop.load(proppath.getPath());
					tablenotskip = Util.null2String(prop.get("tablenotskip")).trim();
					notskiperrstr = Util.null2String(prop.get("notskiperr")).trim();
				}
				
				if (!tablenotskip.equals("")) {
					String[] tabliarray = tablenotskip.split(",");
					for (String s : tabliarray) {
						isNotSkipTable.add(s);
					}
				}
				if (!notskiperrstr.equals("")) {
					String[] tabliarray = notskiperrstr.split(",");
					for (String s : tabliarray) {
						isNotSkiperr.add(s);
					}
				}
				// These three are appended every time, even when already present, so the list can
				// hold duplicates.
				isNotSkiperr.add("无效");
				isNotSkiperr.add("不存在");
				isNotSkiperr.add("找不到");

				getErrorTimes();
				
			} catch (Exception e) {
				e.printStackTrace();
                logger.error("",e);
            }
		}
		
		/**
		 * At most one increment per call: a match breaks the inner loop, and the flag then breaks
		 * the outer loop. Table names are compared as given against lowercased text, so they must
		 * be lowercase to match. errsql is read only after a message keyword matches, so a null
		 * value throws only then.
		 */
		public void checkErrCanSkip(String errmessage, String errsql) {
			if (errmessage == null) return;
			
			for (String errmsg : isNotSkiperr) {
				boolean flag=false;
				if (errmessage.toLowerCase().indexOf(errmsg.toLowerCase()) >= 0) {
					for (String table : isNotSkipTable) {
						if ( errsql.toLowerCase().indexOf(table) >= 0  || errmessage.toLowerCase().indexOf(table) >= 0 ) {
							UpDBUtils rs = new UpDBUtils();
							errSkiptimes+=1;
							// Sets the counter on every row of UpgradeCheckInfo, since there is no
							// where clause.
							rs.executeSqlNew(serverId,"update UpgradeCheckInfo set errortimes=? ",true,new Object[]{errSkiptimes});
							flag=true;
							break;
						}
					}
				}
				if(flag){
					break;
				}
			}
		}

		
		public void initErrorRecord() {
		}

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

	public int getErrorCountAll() {
		return errorCountAll;
	}

	public void setErrorCountAll(int errorCountAll) {
		this.errorCountAll = errorCountAll;
	}
}
