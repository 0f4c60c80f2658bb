/*
 * Deletes jars from the AUTOBAK_COMMON backup directory that no other backup record still lists.
 * clearBakRecordJarsMain wraps the work with start and end log lines. clearBakRecordJars scans
 * each directory under the backup root and gathers AUTOBAK_COMMON/lib jars by file name. It also
 * gathers every jar named in the other records' WEB-INF/lib/lib.txt files, then removes the
 * AUTOBAK_COMMON jars missing from that second set. Results come back as success or failure JSON
 * built by UpHelper.
 */
package weaver.monitor.robot.upgrade.microup;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.robot.logger.UpgradeLogger;
import weaver.monitor.robot.util.GCONSTUClient;
import weaver.monitor.robot.util.UpFileUtil;
import weaver.monitor.robot.util.Util;

public class ClearBakRecord {
	
	UpgradeLogger logger = new UpgradeLogger();
	
	/**
	 * 清理AUTOBAK_COMMON下无用的jar包
	 */
	public JSONObject clearBakRecordJarsMain(Map<String, Object> params){
		String idnex = "AUTOBAK_COMMON";
		writeLog("##开始## 清理"+idnex+"目录下失效的jar包 ...");
		JSONObject clearAutoBakRecordJarsRes = clearBakRecordJars();									
		writeLog("##结束## 清理"+idnex+"目录下失效的jar包已完成！返回的结果为："+clearAutoBakRecordJarsRes.toJSONString()+"/n/n");												
		return clearAutoBakRecordJarsRes;
	}
	
	/**
	 * 清理AUTOBAK_COMMON目录下无用的jar包
	 */
	private JSONObject clearBakRecordJars(){
		String bakRecordRootPath = GCONSTUClient.bakRecordPath;
		//扫描备份路径下所有目录
		List<String> dirsNameUnderDirectory = UpFileUtil.getDirsNameUnderDirectory(bakRecordRootPath, false);
		if(Util.isEmpty(dirsNameUnderDirectory)){
			return successed("备份记录目录为空，无需清理！");
		}
		// Keyed by file name only, so two jars with the same name in different subfolders collapse
		// to the last path scanned.
		Map<String, String> autoBakRecordJars = new HashMap<String, String>();//key：jar包名字、value：jar包路径
		// Filled from every lib.txt across all non-AUTOBAK_COMMON records; a jar survives if any
		// record lists it.
		Set<String> usefullJars = Collections.synchronizedSet(new HashSet<String>());	
		try {
			String regex = "^.*?\\.jar";
			Pattern jarPattern = Pattern.compile(regex);
			for(String dir:dirsNameUnderDirectory){
				//校验AUTOBAK_COMMON目录
				if(Paths.get(dir).endsWith("AUTOBAK_COMMON")){
					writeLog("扫描AUTOBAK_COMMON目录中的jar包（"+dir+"）...");	
					String libPath = UpFileUtil.formatLinuxPath(dir + "/lib");
					List<String> allFilePath = UpFileUtil.getAllFilePath(libPath, ".jar", false, false);
					if(Util.isEmpty(allFilePath)){
						// Returning here ends the whole scan, so directories later in the list are
						// not read and nothing is deleted.
						return successed("备份记录中AUTOBAK_COMMON目录下没有jar包，无需清理！");
					}
					for(String filePath:allFilePath){
						String fileName = Paths.get(filePath).getFileName().toString();
						autoBakRecordJars.put(fileName, filePath);
					}
					writeLog("扫描AUTOBAK_COMMON目录下的jar包完成："+autoBakRecordJars.size()+"个jar包");	
				}else{
					writeLog("扫描"+dir+"目录中的lib.txt文件...");	
					List<String> libTxtList = UpFileUtil.getAllFilePath(dir,"WEB-INF/lib/lib.txt", false,false);
					if(Util.isEmpty(libTxtList)){
						writeLog("扫描lib.txt文件为空，无需清理！");
						continue;
					}else{
						writeLog("扫描到lib.txt文件："+libTxtList.size()+"个");
					}
					// Created once per record directory, so the count logged after each lib.txt is
					// cumulative over that directory's files.
					List<String> scanJars = Collections.synchronizedList(new ArrayList<String>());
					for(String libTxt:libTxtList){
						try (
								BufferedReader br = new BufferedReader(new FileReader(libTxt));
							) {
							String line;
							while ((line = br.readLine()) != null) {
								// 处理每行内容
								Matcher matcher = jarPattern.matcher(line);
								if(matcher.find()){
									String jarStr = matcher.group();
									scanJars.add(jarStr);
								}
							}
							writeLog("扫描lib.txt文件："+ libTxt +"完成，扫描到的jar包："+scanJars.size()+"个");
							if(!Util.isEmpty(scanJars)){
								usefullJars.addAll(scanJars);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A read error on any lib.txt aborts the run with a failure before any
							// deletion happens.
							return failed("扫描lib.txt文件失败，具体原因："+e);
						}
					}
				}
			}
			writeLog("AUTOBAK_COMMON目录下的jar包(autoBakRecordJars)："+autoBakRecordJars.size());
			writeLog("扫描所有lib.txt文件，有用的jar包(usefullJars)："+usefullJars.size());
			// Deletion only proceeds when both sets have entries. This stops an empty or
			// unreadable lib.txt scan from marking every backed-up jar as unused.
			if(Util.isEmpty(usefullJars) || Util.isEmpty(autoBakRecordJars)){
				return failed("本次不做清理，"+"userfullJars:"+usefullJars.size()+"， autoBakRecordJars:"+autoBakRecordJars.size()+"必须同时存在有效数据！");
			}
			writeLog("开始清理失效的jar包...");
			List<String> deletedJars = new ArrayList<String>();
			for(String jarName:autoBakRecordJars.keySet()){
				if(!usefullJars.contains(jarName)){
					String jarPath = autoBakRecordJars.get(jarName);
					Path target = Paths.get(jarPath);
					// Files are deleted one by one with no rollback; an IOException here stops the
					// loop and jars already removed stay removed.
					Files.deleteIfExists(target);
					deletedJars.add(jarName);
				}
			}
			writeLog("清理失效的jar包完成，删除的jar包："+deletedJars.size()+"个，具体为："+deletedJars);	
			return successed("清理AUTOBAK_COMMON目录下失效的jar包已完成，删除的jar包"+deletedJars.size()+"个");
		} catch (Exception e) {
			e.printStackTrace();
			return failed("扫描bakRecord目录下的jar包信息出现异常！"+e.getMessage());
		}
	}

	public void writeLog(String msg) {
		logger.info(msg);
    }

	public static synchronized JSONObject successed(String message) {
		return UpHelper.successed(message);
	}

	public static synchronized JSONObject failed(String message) {
		return UpHelper.failed(message);
	}
}
