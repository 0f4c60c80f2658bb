package weaver.monitor.rule.common.ui.systemMigration.services;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.services.InstallBaseService;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * Steps run while migrating a system: rewriting environment property files, placing the front-end
 * package, repointing connection_db rows and installing the surrounding services. jdbcTemplate is
 * looked up once, when the class loads.
 */
public class StartMigrationService {

    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
	public MigrationWsUtil wsUtil = null;	
	
	/**
	 * Only keys already in the file whose value does not contain "null" are overwritten, so absent
	 * keys are never added. Each rabbitmq row rewrites and saves the file, so the last row's
	 * values are the ones kept. A missing column turns into the text "null" through the + ""
	 * concatenation, and that key is then skipped on every later run.
	 */
	public void handleEnvFileRabbitMq(File filePath) {
		Properties properties = PropUtil.getProperties(filePath);
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("rabbitmq");
		if(null != mapList && mapList.size()>0) {
			for(Map<String, Object> mapObj:mapList) {
				String ip = mapObj.get("ip")+"";
				String port = mapObj.get("port")+"";
				String username = mapObj.get("username")+"";
				String password = mapObj.get("password")+"";
				if(null != properties.getProperty("env.spring.rabbitmq.host") && !properties.getProperty("env.spring.rabbitmq.host").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.host", ip);
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.host") && !properties.getProperty("env.weaver.rabbitmq.host").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.host", ip);	
				}
				
				if(null != properties.getProperty("env.spring.rabbitmq.password") && !properties.getProperty("env.spring.rabbitmq.password").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.password", password);
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.pwd") && !properties.getProperty("env.weaver.rabbitmq.pwd").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.pwd", password);
				}
				
				if(null != properties.getProperty("env.spring.rabbitmq.port") && !properties.getProperty("env.spring.rabbitmq.port").contains("null")) {
					properties.setProperty("env.spring.rabbitmq.port", port);	
				}
				
				if(null != properties.getProperty("env.weaver.rabbitmq.port") && !properties.getProperty("env.weaver.rabbitmq.port").contains("null")) {
					properties.setProperty("env.weaver.rabbitmq.port", port);
				}
				SystemMigrationLogger.info("处理rrabbitmq配置文件完成，保存文件");
				PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<Object, Object>(properties));
			}
		}
	}
	
	/**
	 * Same rules as handleEnvFileRabbitMq: only present keys without "null" are replaced, the file
	 * is saved once per mongodb row, and the last row wins.
	 */
	public void handleEnvFileMomgo(File filePath) {
		Properties properties = PropUtil.getProperties(filePath);
		List<Map<String, Object>> mapList = AroundServerManager.getInstance().queryByType("mongodb");
		if(null != mapList && mapList.size()>0) {
			for(Map<String, Object> mapObj:mapList) {
				String ip = mapObj.get("ip")+"";
				String port = mapObj.get("port")+"";
				String username = mapObj.get("username")+"";
				String password = mapObj.get("password")+"";
				
				if(null != properties.getProperty("env.weaver.im.mongodb.pwd") && !properties.getProperty("env.weaver.im.mongodb.pwd").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.pwd", password);
				}
				if(null != properties.getProperty("env.weaver.im.mongodb.ip") && !properties.getProperty("env.weaver.im.mongodb.ip").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.ip", ip);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.host") && !properties.getProperty("env.spring.data.mongodb.host").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.host", ip);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.addrs") && !properties.getProperty("env.spring.data.mongodb.addrs").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.addrs", ip+":"+port);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.password") && !properties.getProperty("env.spring.data.mongodb.password").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.password", password);
				}
				if(null != properties.getProperty("env.spring.data.mongodb.port") && !properties.getProperty("env.spring.data.mongodb.port").contains("null")) {
					properties.setProperty("env.spring.data.mongodb.port", port);
				}
				if(null != properties.getProperty("env.weaver.im.mongodb.port") && !properties.getProperty("env.weaver.im.mongodb.port").contains("null")) {
					properties.setProperty("env.weaver.im.mongodb.port", port);
				}
				SystemMigrationLogger.info("处理mongodb配置文件完成，保存文件");
				PropUtil.putSafeObjectProperties(filePath.getAbsolutePath(), new HashMap<Object, Object>(properties));
			}
		}
	}
	
	/**
	 * Copies the first entry whose name contains "e10-front" or equals "build.zip" to
	 * <emonitorRootPath>/ecology/project/build.zip and returns the copy result. Returns false if
	 * migrationPath is not a readable directory, is empty, or holds no matching entry.
	 */
	public boolean moveE10frontToBuild(String migrationPath) {
	    File[] files = new File(migrationPath).listFiles();	    
    	if(null != files && files.length>0) {
    		for(File fi : files) {
    			if(fi.getName().contains("e10-front")) {
    				String dir = EnvCheck.emonitorRootPath+File.separator+"ecology";
    				String projectPath = dir+File.separator+"project";  				
    				if(!new File(dir).exists() || !new File(dir).isDirectory()) {
    					new File(dir).mkdirs();
    					new File(projectPath).mkdirs();
    				}
    				if(!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
    					new File(projectPath).mkdirs();
    				}
    				boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath+File.separator+"build.zip");
    				SystemMigrationLogger.info("拷贝前端包到王刚容器路径下ecology/project下结果:"+flag);
    				return flag;
    			}else if(fi.getName().equals("build.zip")) {
    				String dir = EnvCheck.emonitorRootPath+File.separator+"ecology";
    				String projectPath = dir+File.separator+"project";  				
    				if(!new File(dir).exists() || !new File(dir).isDirectory()) {
    					new File(dir).mkdirs();
    					new File(projectPath).mkdirs();
    				}
    				if(!new File(projectPath).exists() || !new File(projectPath).isDirectory()) {
    					new File(projectPath).mkdirs();
    				}
    				boolean flag = FileUtil.copyFileUsingFileChannels(fi.getAbsolutePath(), projectPath+File.separator+"build.zip");
    				SystemMigrationLogger.info("拷贝前端包到王刚容器路径下ecology/project下结果:"+flag);
    				return flag;
    			}
    		}
    	}
		return false;
	}
	
	/**
	 * Repoints every connection_db row whose ip equals the source database host to the new host
	 * and port.
	 */
	public String handlerConnectionDBAuto(String migration_uuid) {
		String sourceDatabaseIpMsg = ZipFolderService.MIGRATION_DIR+File.separator+migration_uuid+File.separator+"sourceDatabaseIpMsg.txt";
		File file = new File(sourceDatabaseIpMsg);
		if(!file.exists() || !file.isFile()) {
			SystemMigrationLogger.info("获取不到打包时产生的sourceDatabaseIpMsg.txt文件，无法自动完成connection_db数据更新");
			writeStringToFile("127.0.0.1:3306",sourceDatabaseIpMsg);			
			SystemMigrationLogger.info("默认给出127.0.0.1:3306作为默认值");
		}
		String sourceDBIpMsg = ZookeeperService.readFileToString(sourceDatabaseIpMsg);
		if(null !=sourceDBIpMsg && sourceDBIpMsg.length()>=1) {
			// newDbIp and newDbPort are static, so once they are filled, later calls reuse them
			// instead of reading them again.
			if(StringUtils.isBlank(newDbIp) || StringUtils.isBlank(newDbPort)) {
				Map<String, String> newIpPortMap = migrationNewIpMsg(migration_uuid);
				if(newIpPortMap != null) {
					String ip = newIpPortMap.get("ip");
					String port = newIpPortMap.get("port");
					newDbIp = ip;
					newDbPort = port;					
				}				
			}
			if(newDbIp !=null && newDbIp.length()>=1 && newDbPort !=null && newDbPort.length()>=1) {						
				String sourceIp = sourceDBIpMsg.split(":")[0];
				String updateSql = "update connection_db set ip = ?,port = ? where ip = ?";
				jdbcTemplate.update(updateSql, newDbIp, newDbPort, sourceIp);
				return "success";
			}else {
				SystemMigrationLogger.info("获取不到新数据库地址，无法自动完成connection_db数据更新");
				return "获取不到新数据库地址，无法自动完成connection_db数据更新";
			}				
		}else {
			SystemMigrationLogger.info("获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新");
			return "获取不到sourceDatabaseIpMsg.txt文件内容，无法自动完成connection_db数据更新";
		}						
	}
	
	/**
	 * Deletes any existing file, then writes the whole string. Failures are only logged, and the
	 * caller cannot tell whether the write worked.
	 */
	private static void writeStringToFile(String messageDb,String sourceIpFilePath) {
		if(new File(sourceIpFilePath).exists()) {
			new File(sourceIpFilePath).delete();
		}
        try {
        	File file = new File(sourceIpFilePath);
        	FileWriter fw = new FileWriter(file);
        	BufferedWriter bw = new BufferedWriter(fw);             
            bw.write(messageDb);
            bw.close();
            SystemMigrationLogger.info("持久化"+messageDb+"成功");
        } catch (Exception e) {
        	e.printStackTrace();
        	SystemMigrationLogger.info("持久化"+messageDb+"到"+sourceIpFilePath+"文件失败："+e.toString());
        }
	}
	
	
	public void fixUserJdk() {
		String installProperties = EnvCheck.emonitorRootPath+File.separator+"package"+File.separator+"config"+File.separator+"install.properties";
		File file = new File(installProperties);
		if(file.exists() && file.isFile()) {
			String content = ZookeeperService.readFileToString(installProperties);
			if(content.contains("userJdk")) {
				// "userJdk" has no regex metacharacters, so replaceAll replaces it literally,
				// every occurrence in the file.
				content = content.replaceAll("userJdk", "usejdk");
				writeStringToFile(content,installProperties);
				SystemMigrationLogger.info("install.properties文件userJdk替换为usejdk成功");
			}
		}else {
			SystemMigrationLogger.info("install.properties文件不存在，无法进行userJdk替换");
			showMsg("核心文件e-monitor/package/config/install.properties文件不存在,暂停迁移", 4);
		}
	}
	
	/**
	 * 开始安装docker版e-monitor的周边
	 */
	public boolean dockerMonitorMigrationInstallAround(String taskId) {
		try {			
			wsUtil.sendWsMessage("开始安装周边服务", 0);									
			SystemMigrationLogger.info("调用周边安装时传入的taskId:"+taskId);
			Thread.sleep(2000);
			wsUtil.sendWsMessage("正在安装周边服务请等待，大约需要5-30分钟....", 0);													
			boolean aroundFlag = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);													
			
			if(aroundFlag) {				
				wsUtil.sendWsMessage("周边服务安装完成", 2);
			}else {
				wsUtil.sendWsMessage("周边服务安装失败，请联系李明，王刚处理周边安装失败的问题后继续", 4);
			}
		}catch(Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("dockerMonitorMigrationInstallAround异常:"+e.toString());
		}
		return false;
	}
	
	/**
	 * 周边安装失败时，修改ansible和周边容器配置后重试安装周边
	 */
	public boolean retryDockerMonitorMigrationInstallAround(String taskId) {
		// A failed config change is reported, but the retry still goes ahead.
		String res = fixAnsibleConfig();
		if(!res.equals("success")) {
			wsUtil.sendWsMessage(res, 4);
		}
		String updateServerMachine_sql = "update server_machine set status = 0 where task_id ='"+taskId+"' and status = 5";
		// Rows for this task left at status 5 are put back to status 0 before the install is run
		// again.
		jdbcTemplate.update("update server_machine set status = 0 where task_id = ? and status = 5", taskId);
		SystemMigrationLogger.info("updateServerMachine_sql:"+updateServerMachine_sql);
		wsUtil.sendWsMessage("开始尝试重新安装周边服务，请等待，大约需要5-30分钟.....", 0);
		boolean flagRetry = new MigrationAroundService().inserIntoBasicDataByInstallAPI(taskId);
		if(flagRetry) {
			wsUtil.sendWsMessage("周边服务安装完成", 2);
		}else {
			wsUtil.sendWsMessage("周边服务安装失败，请联系李明，王刚处理周边安装失败的问题后继续", 4);
		}	
		return false;
	}
	private static String appProperties;
	private static String installProperties;
	/**
	 * Sets withAnsible=0 in the app file, then aroundContainer=1 in the install file. It stops at
	 * the first missing file, so if the app file is missing, the install file is left unchanged.
	 */
	public static String fixAnsibleConfig() {
			File appPropertiesFile = new File(appProperties);
			if(appPropertiesFile.exists() && appPropertiesFile.isFile()) {
				Properties appProperties = PropUtil.getProperties(appPropertiesFile);
				appProperties.setProperty("withAnsible", "0");
				PropUtil.putSafeObjectProperties(appPropertiesFile.getAbsolutePath(), new HashMap<Object, Object>(appProperties));
				SystemMigrationLogger.info("app.properties文件ansbile配置修改成功");
			}else {
				SystemMigrationLogger.info("app.properties文件不存在，无法进行ansbile配置修改，请联系管理员");
				return "app.properties文件不存在，无法进行ansbile配置修改，请联系管理员";
			}
			
			File installFile = new File(installProperties);
			if(installFile.exists() && installFile.isFile()) {
				Properties installProperties = PropUtil.getProperties(installFile);
				installProperties.setProperty("aroundContainer", "1");
				PropUtil.putSafeObjectProperties(installFile.getAbsolutePath(), new HashMap<Object, Object>(installProperties));
				SystemMigrationLogger.info("install.properties文件aroundContainer配置修改成功");
			}else {
				SystemMigrationLogger.info("install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员");
				return "install.properties文件不存在，无法进行aroundContainer配置修改，请联系管理员";
			}
			return "success";
	}
	
	public static String newDbIp;
	public static String newDbPort;
	
	private static boolean flag;
	private static String taskIdSql;
	public String fixAroundAfterInstallForMongoIndex() {
		List<Map<String, Object>> taskIdList = jdbcTemplate.queryForList(taskIdSql);
		if(taskIdList.size()<1) {
			SystemMigrationLogger.info("获取不到task_id信息,无法进行mongodb索引修复，请联系周平");
			return "获取不到task_id信息,无法进行mongodb索引修复，请联系周平";
		}
		// Only the first row's task_id is used.
		String taskId =  (String)taskIdList.get(0).get("task_id");
		if(null != taskId && taskId.length()>=1) {
			// The result of afterAroundInstall is only logged. Any non-empty task id makes this
			// return "success".
			boolean flag = new InstallBaseService().afterAroundInstall(taskId);
			SystemMigrationLogger.info("调用安装接口，处理20600端口问题以及mongodb索引创建是否成功:"+flag);
			return "success";
		}else {			
			SystemMigrationLogger.info("获取不到task_id信息taskId:"+taskId);
			return "获取不到task_id信息,无法进行mongodb索引修复，请联系周平";
		}		
	}
}
