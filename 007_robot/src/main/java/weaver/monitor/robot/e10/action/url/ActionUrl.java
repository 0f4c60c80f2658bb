/*
 * Manages a properties file named urlProtect.properties inside the WEB-INF directory under the
 * ecology root directory held by EntityInfo. Each public method builds that path, creates the
 * directory and an empty file if they are absent, then loads the properties. The writing methods
 * change either the global status and commonCount keys or one URL key mapped to a count, store the
 * whole file back, and then request SETURLPROP on the ecology URL so the running system reloads
 * the file. The reading methods return values without that request. Results are wrapped by
 * buildResult with code 1 on success and 0 when an exception is caught, and one shared instance is
 * handed out through a holder class.
 */
package weaver.monitor.robot.e10.action.url;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.e10.action.ActionBase;
import weaver.monitor.robot.e10.entity.EntityInfo;

public class ActionUrl extends ActionBase{
	
	/**
	 * 保存URL保护状态设置
	 * @param entityInfo
	 * @param status
	 * @param commonCount
	 * @return
	 */
	public Map<String, Object> saveURLProtectStatus(EntityInfo entityInfo, String status, String commonCount) {
		String ecologyPath = entityInfo.getEcologyRootDirectory();
		// Appends WEB-INF with exactly one separator: on a Unix-like system both "/opt/ecology/"
		// and "/opt/ecology" become "/opt/ecology/WEB-INF".
		ecologyPath = ecologyPath.endsWith(File.separator)? ecologyPath+"WEB-INF": ecologyPath+File.separator+"WEB-INF";
		File file = new File(ecologyPath);
		if(!file.exists()){
			file.mkdir();
		}
		File fileProp = new File(file, "urlProtect.properties");
		// An empty file lets the load below succeed with no entries on first use; if creation
		// fails the error is only printed, and the later open throws into the catch that returns
		// code 0.
		if(!fileProp.exists()){
			try {
				fileProp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Properties properties = new Properties();
		try {
			// 获取urlProtect.properties配置文件
			FileInputStream in = new FileInputStream(new File(file, "urlProtect.properties"));
			properties.load(in);
			in.close();
			// A null status or commonCount throws on trim inside the try, so the method returns
			// code 0 and the file is not rewritten.
			properties.setProperty("status", status.trim());
			properties.setProperty("commonCount", commonCount.trim());
			// Opening the output stream truncates the file, so every entry must already be loaded
			// in memory; store writes all keys back, not only the two changed ones.
			try (OutputStream fos = new FileOutputStream(new File(file, "urlProtect.properties"))) {
				properties.store(fos, "");
			}
			// 通知ecology重新加载urlProtect配置
			String url = entityInfo.getEcologyUrl()+SETURLPROP;
			String resp = this.doMonitorXOperationHttp(url);
			logger.info("saveURLProtectStatus ecology success");
			return this.buildResult(1, "saveURLProtectStatus ecology success", resp);
		} catch (Exception e) {
			logger.info("保存urlProtect.properties 配置文件失败.");
			return this.buildResult(0, "saveURLProtectStatus ecology error", null);
		}
	}
	
	public Map<String, Object> delURLProtect(EntityInfo entityInfo, String url) {
		String ecologyPath = entityInfo.getEcologyRootDirectory();
		ecologyPath = ecologyPath.endsWith(File.separator)? ecologyPath+"WEB-INF": ecologyPath+File.separator+"WEB-INF";
		File file = new File(ecologyPath);
		if(!file.exists()){
			file.mkdir();
		}
		File fileProp = new File(file, "urlProtect.properties");
		if(!fileProp.exists()){
			try {
				fileProp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Properties properties = new Properties();
		try {
			// 获取urlProtect.properties配置文件
			FileInputStream in = new FileInputStream(new File(file, "urlProtect.properties"));
			properties.load(in);
			in.close();
			OutputStream fos = new FileOutputStream(new File(file, "urlProtect.properties"));
			// The key is matched exactly as passed, and saveURLProtect stores keys trimmed, so
			// callers must pass the trimmed URL; removing an absent key leaves the entries
			// unchanged before the rewrite.
			properties.remove(url);
			properties.store(fos, "");
			fos.close();
			// 通知ecology重新加载urlProtect配置
			String resp = this.doMonitorXOperationHttp(entityInfo.getEcologyUrl()+SETURLPROP);
			logger.info("delURLProtect ecology success");
			return this.buildResult(1, "saveURLProtectStatus ecology success", resp);
		} catch (Exception e) {
			logger.info("delURLProtect ecology error");
			return this.buildResult(0, "saveURLProtectStatus ecology error", null);
		}
	}

	public Map<String, Object> saveURLProtect(EntityInfo entityInfo, String url, String count) {
		String ecologyPath = entityInfo.getEcologyRootDirectory();
		ecologyPath = ecologyPath.endsWith(File.separator)? ecologyPath+"WEB-INF" : ecologyPath+File.separator+"WEB-INF";
		File file = new File(ecologyPath);
		if(!file.exists()){
			file.mkdir();
		}
		File fileProp = new File(file, "urlProtect.properties");
		if(!fileProp.exists()){
			try {
				fileProp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(file, "urlProtect.properties"));
			properties.load(in);
			in.close();
			// An existing URL gets its count overwritten and a new URL adds an entry; for example
			// url " /api/x " with count "5 " is stored as "/api/x=5".
			properties.setProperty(url.trim(), count.trim());
			OutputStream fos = new FileOutputStream(new File(file, "urlProtect.properties"));
			properties.store(fos, "");
			fos.close();
			String resp = this.doMonitorXOperationHttp(entityInfo.getEcologyUrl()+SETURLPROP);
			return this.buildResult(1, "saveURLProtect ecology success", resp);
		} catch (Exception e) {
			logger.info("保存saveURLProtect 配置文件失败.");
			return this.buildResult(0, "saveURLProtectStatus ecology error", null);
		}
	}
	
	public Map<String, Object> getURlProtect(EntityInfo entityInfo) {
		String ecologyPath = entityInfo.getEcologyRootDirectory();
		ecologyPath = ecologyPath.endsWith(File.separator)? ecologyPath+"WEB-INF": ecologyPath+File.separator+"WEB-INF";
		File file = new File(ecologyPath);
		if(!file.exists()){
			file.mkdir();
		}
		File fileProp = new File(file, "urlProtect.properties");
		if(!fileProp.exists()){
			try {
				fileProp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(fileProp);
			properties.load(in);
			in.close();
			Map<String, String> map = new HashMap<String, String>();
			// getProperty gives null for keys never saved, so a freshly created empty file yields
			// a map with both values null.
			map.put("status", properties.getProperty("status"));
			map.put("commonCount", properties.getProperty("commonCount"));
			return this.buildResult(1, "getURlProtect ecology success", map);
		} catch (Exception e) {
			logger.error("getURlProtect失败.", e);
			return this.buildResult(0, "getURlProtect ecology error", null);
		}
	}
	
	public Map<String, Object> getURlProtectList(EntityInfo entityInfo) {
		String ecologyPath = entityInfo.getEcologyRootDirectory();
		ecologyPath = ecologyPath.endsWith(File.separator)? ecologyPath+"WEB-INF": ecologyPath+File.separator+"WEB-INF";
		File file = new File(ecologyPath);
		if(!file.exists()){
			file.mkdir();
		}
		File fileProp = new File(file, "urlProtect.properties");
		if(!fileProp.exists()){
			try {
				fileProp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(new File(file, "urlProtect.properties"));
			properties.load(in);
			in.close();
			// The raw cast copies the loaded entries into a string map; entries read from a
			// properties file are strings.
			Map<String, String> map = new HashMap<String, String>((Map) properties);
			List<Map> list = new ArrayList<>();
			Set<String> set = map.keySet();
			// List order follows HashMap iteration, not file order; a file holding status=1 and
			// /a=3 yields one entry with url /a and count 3.
			for (String key : set) {
				Map data = new HashMap();
				// status和commonCount是全局设置，不属于URL条目
				if(!("status".equals(key) || "commonCount".equals(key))) {
					data.put("url", key);
					data.put("count", map.get(key));
					list.add(data);
				}
			}
			return this.buildResult(1, "getURlProtectList ecology success", list);
		} catch (Exception e) {
			logger.error("getURlProtectList失败.", e);
			return this.buildResult(0, "getURlProtectList ecology error", null);
		}
	}
	
	/**
	 * Path and query appended to the ecology URL to ask the ecology side to reload the urlProtect
	 * properties.
	 */
	private final String SETURLPROP = "/join/monitorXOperation.jsp?op=reloadUrlProtectProp&dataType=obj";

	/**
	 * The private constructor leaves getInstance as the only way to obtain an object.
	 */
	private ActionUrl() {
	}

	public static ActionUrl getInstance() {
		return ActionUrlHolder.instance;
	}

	/**
	 * The JVM initializes this holder on the first getInstance call, so exactly one instance is
	 * created even under concurrent calls.
	 */
	private static class ActionUrlHolder {
		private static ActionUrl instance = new ActionUrl();
	}

    private static Logger logger = LogManager.getLogger(ActionUrl.class.getName());

}
