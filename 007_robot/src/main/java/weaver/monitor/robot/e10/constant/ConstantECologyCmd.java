/*
 * Lists the commands sent to ecology, each with a name string and an int code. The name passed to
 * every constant is the same as its identifier, so getName returns the same text as name(). The
 * codes are not unique: 11, 12, 13, 28, 37, 44, 47, 48, 49 and 50 are each shared by two or more
 * constants. A code on its own therefore cannot be mapped back to one constant. The constants are
 * not listed in code order either, so ordinal() does not follow getValue().
 */
package weaver.monitor.robot.e10.constant;

public enum ConstantECologyCmd {
    /**
     * Code 28 is also used by saveURLProtectStatus.
     */
    LOADAGENT("LOADAGENT", 28),//启动agent
    /**
     * Code 37 is also used by getCodePath.
     */
    LOADAGENTSTATUS("LOADAGENTSTATUS", 37),//agent状态
	START("START" ,         1), //启动ecology
	STOP("STOP",          2), //停止ecology
	INFO("INFO",          3),   //请求web.xml文件
	RESINCHANGE("RESINCHANGE",       23),   //web.xml 上传操作
	STATUS("STATUS",        4),   //集群节点广播
    ACCESS("ACCESS",       13),   //集群节点状态
    
    //以下是配置Ecology访问地址相关操作
    saveURLProtectStatus("saveURLProtectStatus", 28),//保存URL保护状态设置
    delURLProtect("delURLProtect", 29),
    saveURLProtect("saveURLProtect", 30),
    getURlProtect("getURlProtect", 31),
    getURlProtectList("getURlProtectList", 32),
    HttpUrl("HttpUrl", 33),
    
    //添加获取监控数据的指令
    getApmMonitorList("getApmMonitorList", 34),
    getSqlList("getSqlList", 35),
    interceptMonitor("interceptMonitor", 36),//监控拦截地址
    	
    //获取代码详情指令
    getCodePath("getCodePath", 37),
    getCodeInfo("getCodeInfo", 38),
    getShowLogPath("getShowLogPath", 39),
    getLogInfo("getLogInfo", 40),
    
    //添加指令
    joinCluster("joinCluster",41),
    syncEcologyClusterState_queryLocalRealTime("syncEcologyClusterState_queryLocalRealTime",42),
    getResinPid("getResinPid", 43), 
    /**
     * Code 44 is also used by SQLCache.
     */
    attachAgent("attachAgent", 44),
	
	CONN("CONN",          14),   //tomcat连接状态
	ACCESSLOG("ACCESSLOG",     15), //访问统计
	EXP("EXP",           16),//sql注入请求
	DISKINFO("DISKINFO",      17), //服务器磁盘信息及内存信息 
	LOGS("LOGS",          18), //遍历log文件夹目录 
	LOGSDELETE("LOGSDELETE",    19),//删除log文件夹中的文件 
	DUMP("DUMP",             20),//dump 线程信息
	DUMPLOAD("DUMPLOAD",         21),//dump 线程内容
	COMMCACHE("COMMCACHE",       25),//java右侧移动菜单（全部清除、按日志、按用户、按模块）
	WEBXMLCHECK("WEBXMLCHECK",     26),//检查web.xml中是否存在扰乱类
	DISKCHECK("DISKCHECK",       27),//检查用户是否有权限操作目录
	
	
	
	WEAVERPROP("WEAVERPROP" ,5), //请求weaver.properties 文件
	MEM("MEM",           6), //获取ecology内存使用情况
	POOL("POOL",          7),  //获取ecology数据库连接池信息
	CPU("CPU",           8), //获取ecology java进程cpu占用情况
	KILLTHREADS("KILLTHREADS",  24),//杀死java线程指令；
	THREAD("THREAD",        9),//获取ecology运行线程信息
	TIME("TIME",          10),  //同步ecology java时间
	COLLECT("COLLECT",       11),//进行线程信息采集
	ATTACH("ATTACH",        12),   //ecology添加插件
	/**
	 * Code 11 is shared with COLLECT, GETFILELIST and ANALYSEASPROFLOG.
	 */
	GETDISHLIST("GETDISHLIST", 11),
	GETFILELIST("GETFILELIST", 11),
	ANALYSEASPROFLOG("ANALYSEASPROFLOG",11),//分析asp文件，并获取到asp文件日志信息
	COLLECTLOAD("COLLECTLOAD",     22),//进行线程信息采集
	DWONLOAD("DWONLOAD",       12),//下载某个应用
	CHECKFILE("CHECKFILE",       13),//检查ecology下载的应用的完整性和正确性
	SQLCache("SQLCache",       44),//检查sql缓存
	SQLCacheSet("SQLCacheSet",       46),//设置sql缓存的开关
	DELOG("DELOG",       45),//检查日志缓存
	UPDATE_LOG("UPDATE_LOG",       47),//修改log4j配置
	RESTART_STATUS("RESTART_STATUS",       47),//获取重启状态
	CREATE_LINUXSH("CREATE_LINUXSH",       48),//生成脚本文件
	SHCATALINA("SHCATALINA",       48),
	DO_LINUXSH("DO_LINUXSH",       48),//进行脚本命令行设定
	DO_fILE("DO_fILE",       48),//进行与ecology文件操作
	GET_JDK("GET_JDK",       48),//获取jdk信息
	DO_LINUXSHELL("DO_LINUXSHELL",       49),//运行shell语句
	CLEAR_LOG("CLEAR_LOG",       49),//清空日志
	DO_LINUXByDF("DO_LINUXByDF",       50),//执行命令运行获取服务器使用情况
	GETFREEMEM("GETFREEMEM",       50),//获取空闲内存
	DO_LINUXCPUTOP("DO_LINUXCPUTOP",       50),//linux下执行top
	NGINXSTATUS("NGINXSTATUS",       50),//查是否启动Nginx
	/**
	 * Code 47 is shared here with UPDATE_LOG, RESTART_STATUS, CHECK_SIZEFILE, DELETE_OS and
	 * GETSTARTTIME.
	 */
	CREATE_JSTACK("CREATE_JSTACK",       47),//执行jstack命令抓取堆栈信息并压缩
	CHECK_SIZEFILE("CHECK_SIZEFILE",       47),//判断ecology的日志文件大小
	DELETE_OS("DELETE_OS",       47),//删除os.jar
	GETSTARTTIME("GETSTARTTIME",       47);//获取机器启动时间


	private final String name;
	
	/**
	 * The code is not a key: a lookup by value returns whichever matching constant the search
	 * reaches first.
	 */
	private final int value;

	ConstantECologyCmd(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public int getValue() {
		return this.value;
	}
}
