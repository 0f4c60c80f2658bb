/*
 * Maps a module key to its directory name: an empty or "global" key gives an empty string, and any
 * other key has every "weapp-" removed.
 */
package weaver.monitor.robot.upgrade.frontend.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 前端工具类
 */
public class FrontUtil {

	/**
	 * 根据模块key获取模块目录，空key或global返回空字符串
	 */
	public static String getModuleDirByKey(String moduleKey){
		String result = (StringUtils.isEmpty(moduleKey) || "global".equals(moduleKey)) ? "" : moduleKey.replace("weapp-","");
		return result;
	}

}
