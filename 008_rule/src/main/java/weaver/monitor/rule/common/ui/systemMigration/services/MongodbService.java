/*
 * Moves MongoDB data between environments during a migration. MangodbBak dumps the primary node
 * with mongodump into MIGRATION_DIR/<migration_uuid> and zips it, and importMongoDbData later
 * restores that same mongodumpfile.zip with mongorestore, so the folder and zip names in both must
 * stay in step. Both pick the target node through getMasterMongo and read the password from the
 * mongodb records of AroundServerManager. When the chosen node sits on the master monitor machine
 * the shell commands run locally; otherwise the command is posted to the node's agent over HTTP,
 * with the zip uploaded to it or downloaded from it.
 */
package weaver.monitor.rule.common.ui.systemMigration.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.ui.manage.AroundServerManager;
import weaver.monitor.rule.common.ui.systemMigration.util.EnvCheck;
import weaver.monitor.rule.common.ui.systemMigration.util.MigrationWsUtil;
import weaver.monitor.rule.common.ui.systemMigration.util.SystemMigrationLogger;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.util.UtilShell;
import weaver.monitor.util.ZipUtils;

public class MongodbService {
	/**
	 * Returns true only when the restore ran and reported exit code 0. Each failed precondition
	 * (no primary node, server status other than 6, missing zip, empty password) logs and returns
	 * false before any shell work starts.
	 */
	public static boolean importMongoDbData(String migration_uuid) {
		ServerInfo info=getMasterMongo();
		if(null==info){
			SystemMigrationLogger.info("获取不到mongo主节点信息,停止导入");
			return false;
		}
		int serverStatus=ServerAction.getInstance().getStatus(info).getServerstatus();
		if(serverStatus!=6){
			SystemMigrationLogger.info("mongo服务状态异常,停止导入");
			return false;
		}
		
		// This is the same path MangodbBak produces on export,
		// MIGRATION_DIR/<uuid>/mongodumpfile.zip.
		String sourceMongodumFile=ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid+File.separator+"mongodumpfile.zip";
		File sourceDataFile = new File(sourceMongodumFile);
		if (!sourceDataFile.exists()||!sourceDataFile.isFile()) {
			SystemMigrationLogger.info("mongo备份的数据源找不到，停止迁移"+sourceMongodumFile);
			return false;
		}
		String password=getMongoPassward();
		if(null==password||password.length()<1){
			SystemMigrationLogger.info("无法获取mongo的密码，暂停导入数据");
			return false;
		}


		// The commands below call installPath/bin/mongorestore, so when isXC reports true the tool
		// binaries are pushed to that bin folder first.
		if (PlatformConfigHelper.isXC()) {
			prepareMongodbTools(info);
		}


		String nowInstallPath=info.getInstallPath();
		if(MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())){
			String destMongodbDir=ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid+File.separator+"mongodumpfile";
		  	File destMongodbDirFile=new File(destMongodbDir);
		  	// A leftover folder from an earlier run is renamed with a _bak_<uuid> suffix so the
		  	// new unpack does not merge into an older dump.
		  	if(destMongodbDirFile.exists()){
		  		SystemMigrationLogger.info("已有"+destMongodbDir+"文件夹，重命名掉，然后创建新的文件夹进行mongo相关操作");
		  		destMongodbDirFile.renameTo(new File(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid+File.separator+"mongodumpfile"+"_bak_"+migration_uuid));
		  	}
				try {
					destMongodbDirFile.mkdirs();
					// The archive is unpacked into the uuid folder rather than into mongodumpfile,
					// while mongorestore reads uuid/mongodumpfile, so the zip must hold that
					// folder at its top level.
					ZipUtils.unpack(sourceDataFile, new File(ZipFolderService.MIGRATION_DIR + File.separator + migration_uuid));
					// Password and dump path pass through shellQuote so spaces or quotes in them
					// cannot split the command line; the log calls below mask the password by
					// replacing this exact quoted form.
					String importShell=nowInstallPath+ File.separator + "bin" + File.separator + "mongorestore  -h"+info.getMachineInfo().getIp()+"  --port "+info.getServerport()+ " -u admin -p "+shellQuote(password)+"  "+shellQuote(destMongodbDir);
					String res="";
					if(PlatformConfigHelper.isXC()){
						// &> sends both stdout and stderr to importResult.txt in the working
						// directory. cat then returns that text, followed by the exit code, as res.
						importShell=importShell+" &> importResult.txt;rc=$?;cat importResult.txt;echo mongorestoreExitCode=$rc";
						SystemMigrationLogger.info("开始导入mongo数据:"+importShell.replace(shellQuote(password), "'******'"));
						res=UtilShell.getInstance().doLinuxShellByJava(importShell, 0,null,null);
					}else{
						importShell=importShell+" &> importResult.txt;rc=$?;cat importResult.txt;echo mongorestoreExitCode=$rc";
						SystemMigrationLogger.info("开始导入mongo数据:"+importShell.replace(shellQuote(password), "'******'"));
						res=UtilShell.getInstance().doLinuxShellByJava(importShell, 0,null,null);
					}
					SystemMigrationLogger.info("执行导入monmgo数据的返回值:"+res);
			
					// True only when the trailing line reports a zero exit code from mongorestore.
					return null!=res&&res.trim().endsWith("mongorestoreExitCode=0");
				} catch (Exception e) {
					e.printStackTrace();
					SystemMigrationLogger.info("导入mongo数据抛出异常:"+e.toString());
					return false;
				}
		}
		//将数据包上传到mongo主节点所在机器，再由该节点执行导入
		try {
			// Remote branch: the primary runs on another machine, so the zip is sent there and
			// that node's agent performs the restore.
			SystemMigrationLogger.info("mongo主节点再robot服务器，开始传输文件");
			String ip = info.getMachineInfo().getIp();
			List<String> uploadList = new ArrayList<>();
			uploadList.add(sourceMongodumFile);
			String uploadDirPath=info.getInstallPath();
			// The zip lands directly in the node's install path; parseRs counts only a JSON status
			// of 1 as a successful upload.
			String resp = HttpClient.postUpdateSecurity(ip, false, uploadDirPath, uploadList);
			boolean result=parseRs(resp);
			if(!result){
				SystemMigrationLogger.info("传输mongo备份数据包失败sourceMongodumFile:"+sourceMongodumFile+"//uploadDirPath:"+uploadDirPath);
				return false;
			}
			SystemMigrationLogger.info("传输mongo备份数据包完成："+uploadDirPath);
			// On the remote node the restore reads installPath/mongodumpfile, and mongodbFileAbs
			// tells the agent where the uploaded installPath/mongodumpfile.zip sits.
			uploadDirPath=uploadDirPath+ File.separator +"mongodumpfile";
			String importShell=nowInstallPath+ File.separator + "bin" + File.separator +"mongorestore  -h"+info.getMachineInfo().getIp()+"  --port "+info.getServerport()+ " -u admin -p "+shellQuote(password)+"  "+shellQuote(uploadDirPath); 
            Map<String,Object> map=new HashMap<>();
            map.put("importShell", importShell);
            String mongodbFileAbs=uploadDirPath +".zip";
            map.put("mongodbFileAbs", mongodbFileAbs);
			String respon=HttpClient.doPostSecurity("importMongoData", "e-monitor-robot-e10", ip, map, 21600000, 15000);
			SystemMigrationLogger.info("导入数据返回值respon:"+respon);
			JSONObject jsonObject=JSON.parseObject(respon);
			// Only a status string of exactly "1" counts as success; a body that is not JSON
			// throws into the catch below, which also ends in false.
			if(null==jsonObject||null==jsonObject.getString("status")||!"1".equals(jsonObject.getString("status"))){
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			SystemMigrationLogger.info("代理节点导入数据逻辑抛出异常:"+e.toString());
		}
			
			return false;
       }


	 /**
	  * Returns true only for a JSON body whose integer status is 1, e.g. {"status":1};
	  * {"status":0} gives false. A null body returns false at once, and a body that fails to parse
	  * or has no status (unboxing a null Integer throws) falls into the catch and also returns
	  * false.
	  */
	 public static boolean parseRs(String resp){
	    	try {
	    		if(resp==null){
	    			return false;
	    		}
	    		JSONObject obj =JSON.parseObject(resp);
	    		if(obj.getInteger("status")==1){
	    			return true;
	    		}
			} catch (Exception e) {
				return false;
			}
	    	
	    	return false;
	    }

	 /**
	  * With exactly one mongodb node that node is returned without asking the replica set. With
	  * several, rs.status() is queried through the first node in the list, and the PRIMARY's IP is
	  * matched against the known nodes; null means no node, no password, bad output or no match.
	  */
	 public static ServerInfo getMasterMongo(){
			List<ServerInfo> mongodbInfoList=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mongodb");
			if(null==mongodbInfoList||mongodbInfoList.size()<1){
				SystemMigrationLogger.info("获取不到mongo信息");
				return null;
			}
			
			if(mongodbInfoList.size()==1){
				return mongodbInfoList.get(0);
			}
			SystemMigrationLogger.info("当前环境是集群环境，开始判断mongo主节点信息");
			ServerInfo info=mongodbInfoList.get(0);
			String passward=getMongoPassward();
			if(null==passward||passward.length()<1){
				SystemMigrationLogger.info("获取不到mongo登录的密码"+passward);
				return null;
			}
			// The password is built by concatenating a map value, so a missing value arrives as
			// the text "null" and is rejected here like an empty one.
			if(passward.equals("null")){
				SystemMigrationLogger.info("获取不到mongo登录的密码"+passward);
				return null;
			}
			
			
			String ip=info.getMachineInfo().getIp();
			String installPathMongo=info.getInstallPath();
	
			String powerShell=installPathMongo+ File.separator +"bin"+File.separator +"mongo 127.0.0.1:"+info.getServerport()+ " -uadmin -p "+shellQuote(passward)+" --authenticationDatabase admin --eval 'rs.status()'  | grep -B10 PRIMARY | grep name |awk -F \":\" '{print $2}' | tr -d \"\\\"\" ";
					
			SystemMigrationLogger.info("获取mongo主节点的shell脚本:"+powerShell.replace(shellQuote(passward), "'******'"));
			if(MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())){
				try {
				
					String res=UtilShell.getInstance().doLinuxShellByJava(powerShell,0,null,null);
					// The trimmed output must be a valid IP and equal one node's trimmed IP;
					// anything else, including a thrown exception, yields null.
					if(null==res||res.length()<=0||!EnvCheck.isValidIP(res.trim())){
						return null;
					}
					for(ServerInfo serverInfo:mongodbInfoList){
						if(res.trim().equals((serverInfo.getMachineInfo().getIp()).trim())){
							SystemMigrationLogger.info("mongo主节点IP为:"+res);
							return serverInfo;
						}
					}
					return null;
				} catch (Exception e) {
					e.printStackTrace();
					SystemMigrationLogger.info("解析获取mongoz主节点信息失败");
				}
				
				return null;
			}
			
			Map<String,Object> map=new HashMap<>();
	        map.put("powerShell", powerShell);
	        // The agent runs the same pipeline and returns its output in the data field.
	        String respon=HttpClient.doPostSecurity("acquireMongoMasterShell", "e-monitor-robot-e10", ip, map, 21600000, 15000);
	        SystemMigrationLogger.info("解析获取mongoz主节点信息:"+respon);
	        JSONObject jsonObject=JSON.parseObject(respon);
	        if(null==jsonObject||null==jsonObject.getString("data")){
	        	return null;
	        }
	        String resIp=jsonObject.getString("data").trim();
	        
	        for(ServerInfo serverInfo:mongodbInfoList){
				// Unlike the local branch, node IPs are not trimmed here, so they must match the
				// agent's trimmed answer exactly.
				if(resIp.equals(serverInfo.getMachineInfo().getIp())){
					SystemMigrationLogger.info("获取到mongo主节点："+resIp);
					return serverInfo;
				}
			}
			
						
			return null;
		}
		
		/**
		 * When several mongodb records exist the password of the last one wins; with none the
		 * result is null, and a record without a password yields the text "null".
		 */
		public static String getMongoPassward(){
			List<Map<String,Object>> mongoMap=AroundServerManager.getInstance().queryByType("mongodb");
			String passward=null;
			if(null!=mongoMap&&mongoMap.size()>0){
	            for(Map<String,Object> map:mongoMap){
	            	 passward=map.get("password")+"";
	            }
			}
	
			return passward;
		}
		
		/**
		 * Wraps the value in single quotes and turns each embedded ' into '"'"' (close quote, a
		 * double-quoted quote, reopen), so ab'c becomes 'ab'"'"'c' and the shell sees it as one
		 * literal word.
		 */
		private static String shellQuote(String value) {
			return "'" + value.replace("'", "'\"'\"'") + "'";
		}

		/**
		 * Clearing read and write for everyone and then granting them to the owner only leaves the
		 * script, which holds the password, readable by its owner alone. On an IOException the
		 * partly written file is deleted; the finally block only closes a writer still left open.
		 */
		private static void createShell(String path,String cont){ 

			File shell=new File(path);
			BufferedWriter bw=null;
			try{

				shell.createNewFile();
				shell.setReadable(false, false);
				shell.setReadable(true, true);
				shell.setWritable(false, false);
				shell.setWritable(true, true);
				bw=new BufferedWriter(new FileWriter(shell));

				bw.write(cont);

				bw.flush();

				bw.close();
			}catch(IOException e){
				SystemMigrationLogger.info("create shell failed:" + e.getMessage());
				if(bw!=null){
					try {
						bw.close();
					} catch (IOException ignored) {}
					bw=null;
				}
				shell.delete();
			}finally{

				if(bw!=null){
					try {
						bw.close();
					} catch (IOException e) {}
				}
			}
		}


		/**
		 * Any old file at shellPath is replaced, made owner-executable, run with sh, and deleted
		 * afterwards whatever the outcome; the return value is the shell output text. Writing the
		 * command to a script keeps the password out of the process arguments of this call.
		 */
		public static String doLinuxShellByMongoExport(String powerShell,String shellPath){
		
	  
		     if(!new File(shellPath).exists()){
      		   createShell(shellPath,powerShell);
      		   }else{
      			   new File(shellPath).delete();
      			   createShell(shellPath,powerShell);
      		   }
               UtilShell.getInstance().doLinuxShellByJava("chmod   700 "+shellQuote(shellPath), 0,null,null);
		      List<String> cmd=new ArrayList<String>();
			  cmd.add("sh");
			  cmd.add(shellPath);
		       SystemMigrationLogger.info("doLinuxShellByMongoExport--->shellPath:"+shellPath);
		       String result=UtilShell.getInstance().doLinuxShell(cmd, null, "", 2000L,"nongodump");
		       new File(shellPath).delete();
	           return result;
	     }
	     
	     /**
	      * Zips the whole install folder of the first mongodb node into MIGRATION_DIR/mongodb.zip
	      * and returns either the success text or a failure message meant for the user, rather
	      * than a flag.
	      */
	     public static String dockerMongoDataHandler(String MIGRATION_DIR, String migration_uuid,MigrationWsUtil wsUtil){
				String res="容器环境mongo数据打包成功";
				List<ServerInfo> infoList=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mongodb");
				if(null==infoList||infoList.size()<1){
					return "获取mongodb的ServerInfo失败，打包容器mongo数据异常，请联系管理员处理";
				}
				ServerInfo info=infoList.get(0);
				String install_path=info.getInstallPath();
				SystemMigrationLogger.info("容器环境将原installPath路径下的文件打包："+install_path+"//getIp:"+info.getMachineInfo().getIp());
				// When the node's machine id differs from this fixed id, the node's agent builds
				// the archive, returns its file name in data, and that file is downloaded;
				// otherwise the folder is zipped locally below.
				if(!info.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")){
					Map<String, Object> map = new HashMap<>();
					map.put("migration_uuid", migration_uuid);
					map.put("ip", info.getMachineInfo().getIp());
					map.put("installPath", install_path);
					try {
						String respon = HttpClient.doPostSecurity("dockerMongoDataHandler", "e-monitor-robot-e10", info.getMachineInfo().getIp(), map, 21600000, 15000);
						SystemMigrationLogger.info("调用文件打包返回值:"+respon);
						JSONObject jsonObject = JSON.parseObject(respon);
						if (null == jsonObject || null == jsonObject.getString("data")||jsonObject.getString("data").length()<=0) {
							return "mongodb打包失败，联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
						}

						String data = jsonObject.getString("data");
						String filepath = MIGRATION_DIR + File.separator + "mongodb.zip";
						SystemMigrationLogger.info("开始下载e-monitor-robot/package/下的fileName文件:"+data);

						HttpClient.postDownLoadSecurity(info.getMachineInfo().getIp(), data, filepath, 21600000, 60000);

						SystemMigrationLogger.info("mongodb数据备份传输完成");
						return  res;
					} catch (Exception e) {
						e.printStackTrace();
						return "mongodb打包失败，联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
					}
				}
				String sourceFile=install_path ;
				String zipName=MIGRATION_DIR + File.separator + "mongodb.zip";
				boolean zipMongoFlag=new ZipFolderService().zipForMigration(sourceFile, zipName,sourceFile);
				if(!zipMongoFlag){
					SystemMigrationLogger.info("mongodb打包失败,需要手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理");
					return "mongodb打包失败，联系管理员手动处理mongo数据。如果不需要聊天消息的历史记录，忽略该提示，无需处理";
				}
				
				return  res;
			}
			
			
		  /**
		   * Export counterpart of importMongoDbData. It returns nothing, so callers learn the
		   * outcome only from the wsUtil messages and the log; the password is checked before the
		   * primary lookup because getMasterMongo needs it in a cluster.
		   */
		  public static void MangodbBak(String migration_uuid,String MIGRATION_DIR,MigrationWsUtil wsUtil) {
				List<Map<String,Object>> mangodbMap=AroundServerManager.getInstance().queryByType("mongodb");
				String password=null;
				if(null!=mangodbMap&&mangodbMap.size()>0){
		            for(Map<String,Object> map:mangodbMap){
		            	  password=map.get("password")+"";
		            }
				}

				List<ServerInfo> mongoInfoList=ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("mongodb");
				if(null==mongoInfoList||mongoInfoList.size()<1){
					wsUtil.sendWsMessage("获取不到mongo信息，不进行mongodb数据备份...", 0);
					SystemMigrationLogger.info("获取不到mongo信息，不进行mongodb数据备份");
					return ;
				}
				if(null==password||password.length()<1){
					wsUtil.sendWsMessage("获取不到mongodb的密码，不进行mongodb数据备份", 0);
					SystemMigrationLogger.info("获取不到mongodb的密码，不进行mongodb数据备份");
					return;
				}
				
				ServerInfo info=getMasterMongo();
				if(null==info){
					wsUtil.sendWsMessage("获取不到mongo主节点，不进行mongodb数据备份", 0);
					SystemMigrationLogger.info("获取不到mongo主节点");
					return;
				}
				int serverStatus=ServerAction.getInstance().getStatus(info).getServerstatus();
				if(serverStatus!=6){
					wsUtil.sendWsMessage("mongo服务状态异常，不进行mongodb数据备份", 0);
					SystemMigrationLogger.info("mongo服务状态异常,停止导出");
					return ;
				}
				

				if (PlatformConfigHelper.isXC()) {
					prepareMongodbTools(info);
				}
				String ip=info.getMachineInfo().getIp();
				String port=info.getServerport();
				String installPath=info.getInstallPath();
				// The per-migration folder is created in both branches because the remote branch
				// downloads its zip into it as well.
				String rabbitMQDataDir=MIGRATION_DIR+ File.separator + migration_uuid;
				if(!new File(rabbitMQDataDir).exists()){
					new File(rabbitMQDataDir).mkdirs();
				} 
				// The command deliberately ends at "-o " so each branch appends its own output
				// location.
				String shellPower=installPath+ File.separator + "bin" + File.separator +"mongodump  -h "+ip +" --port "+port+"  -uadmin -p"+shellQuote(password)+" -o " ;
			if(MachineInfoManager.getInstance().isMasterMonitor(info.getMachineInfo().getId())){
				
				shellPower=shellPower+shellQuote(rabbitMQDataDir+ File.separator +"mongodumpfile");
				try {
					String shellPath=MIGRATION_DIR+ File.separator + migration_uuid+File.separator+"mongodumpfile.sh";
				
				  String result=	 doLinuxShellByMongoExport(shellPower,shellPath);
						// Success is judged by the dump folder existing, not by the script's
						// output text, which is only logged on failure.
						if(!new File(rabbitMQDataDir+ File.separator +"mongodumpfile").exists()){
							SystemMigrationLogger.info("mongodb数据备份失败"+result);
							return ;
						}
						
						SystemMigrationLogger.info("mongodb数据备份成功,文件夹目录,开始打成zip包");
						wsUtil.sendWsMessage("mongodb数据备份成功,文件夹目录,开始打成zip包", 0); 
						String sourceFile=rabbitMQDataDir+ File.separator +"mongodumpfile";
						String zipName=rabbitMQDataDir+ File.separator +"mongodumpfile.zip";
						// The zip gets the name mongodumpfile.zip in the uuid folder, the exact
						// path importMongoDbData expects.
						boolean zipMongoFlag=new ZipFolderService().zipForMigration(sourceFile, zipName,sourceFile);
						SystemMigrationLogger.info("压缩打包后的mongo数据文件夹是否成功:"+zipMongoFlag);
						if(!zipMongoFlag){
							wsUtil.sendWsMessage("mongodb数据压缩打包失败，mongodb数据备份未完成", 0); 
							return ;
						}
						wsUtil.sendWsMessage("mongodb数据备份成功", 0); 
				} catch (Exception e) {
					e.printStackTrace();
					wsUtil.sendWsMessage("备份mongodb数据抛出异常"+e.toString(), 0); 
					SystemMigrationLogger.info("备份mongodb数据抛出异常:"+e.toString());
				}
				
				
				return ;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("migration_uuid", migration_uuid);
			map.put("ip", ip);
			// The agent receives the command without an output folder and chooses its own; it must
			// answer with the name of the packaged file in data.
			map.put("shellPower", shellPower);
			try {
				String respon = HttpClient.doPostSecurity("mongoDataBak", "e-monitor-robot-e10", ip, map, 21600000, 15000);

				wsUtil.sendWsMessage("mongodb数据备份,调用代理节点文件打包返回值", 0); 
				SystemMigrationLogger.info("调用文件打包返回值:"+respon);
				JSONObject jsonObject = JSON.parseObject(respon);
				// A missing data field ends the backup silently, without a wsUtil message.
				if (null == jsonObject || null == jsonObject.getString("data")) {
					return;
				}

				String data = jsonObject.getString("data");
				String filepath = rabbitMQDataDir +  File.separator +"mongodumpfile.zip";
				SystemMigrationLogger.info("开始下载e-monitor-robot/package/下的fileName文件:"+data);
				wsUtil.sendWsMessage("开始下载e-monitor-robot/package/下的fileName文件:"+data, 0); 
				// The downloaded file takes the same uuid/mongodumpfile.zip path as the local
				// branch, so import works the same either way.
				HttpClient.postDownLoadSecurity(ip, data, filepath, 21600000, 60000);

				SystemMigrationLogger.info("mongodb数据备份传输完成");
				wsUtil.sendWsMessage("mongodb数据备份完成", 0); 
			} catch (Exception e) {
				e.printStackTrace();
				wsUtil.sendWsMessage("mongodb数据打包文件抛出异常", 0); 
				SystemMigrationLogger.info("mongodb数据打包文件抛出异常:"+e.toString());
			}

		}


		/**
		 * Skips all work when installPath/bin/mongodump already exists on the node. Otherwise it
		 * picks a bundle by architecture and OS release (x86_64 with centos gives the -70 bundle,
		 * other x86_64 the -80 bundle, any other architecture the aarch64 one), copies every file
		 * in it to the node's bin folder and marks them executable. A missing bundle is only
		 * logged, so callers go on without the tools.
		 */
		public static void prepareMongodbTools(ServerInfo info) {
			String installPath = info.getInstallPath();
			String ip = info.getMachineInfo().getIp();
			if (XcShellUtils.isRemoteFileExist(ip, installPath + "/bin/mongodump")) {
				LogUtil.writeLog("xcMigation", "", installPath + "/bin/mongodump已经存在，无须重复发送");
				return;
			}
			String arch = MiddlewareContext.getArch(ip).trim();
			String osRelease=MiddlewareContext.getOsRelease(ip).trim();
		
			File packageDir = new File(InstallConstant.PACKAGE_PATH+"ansible-mongodb/weaver.mongodb/files/xcmongodbtools");
			if (!packageDir.exists()) {
				LogUtil.writeLog("xcMigation", "", packageDir.getAbsolutePath() + "未找到mongo工具包");
				return;
			}

			String toolName = null;
			if (arch.contains("x86_64")) {
				if(osRelease.contains("centos")){
					toolName = "mongodb-tools-x86_64-70";
				}else{
					toolName = "mongodb-tools-x86_64-80";
				}
				
			} else {
				toolName = "mongodb-tools-aarch64-82";
			}

			String toolsDir = packageDir + File.separator + toolName;
			if (new File(toolsDir).exists()) {
				XcShellUtils.sendFileRemote(ip, toolsDir + "/*", installPath + "/bin");
				XcShellUtils.doLinuxShellRemote(ip, "chmod +x " + installPath + "/bin/*", "xcMigation");
			} else {
				LogUtil.writeLog("xcMigation", "", toolsDir + "未找到mongo工具包");
			}

		}




}
