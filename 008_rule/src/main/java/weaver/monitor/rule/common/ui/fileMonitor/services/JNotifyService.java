/*
 * Watches paths for file changes through JNotify and later removes every watch. addWatchMethod
 * watches a path and its subdirectories for the MASK events, sends them to a new
 * FileChangeListener and stores the returned id in the shared watchIdList. closeJNotify removes
 * each stored id, then empties the list.
 */
package weaver.monitor.rule.common.ui.fileMonitor.services;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import weaver.monitor.rule.toolupgrade.upgradeflow.Util.ToolUpgradeLogger;

/**
 * jNotify监控方法
 *
 */
public class JNotifyService {

	public static List<Integer> watchIdList = new ArrayList<Integer>();
	
	public static int MASK = 
			JNotify.FILE_CREATED | 
			JNotify.FILE_DELETED | 
			JNotify.FILE_MODIFIED | 
			JNotify.FILE_RENAMED;
	
	public static boolean watchSubtree = true;
	
	/**
	 * @param watchPath 需要监控的路径
	 */
	public static void addWatchMethod(String watchPath) {
		int watchInt = 0;
		try {
			// If addWatch throws, no id is recorded, so closeJNotify has nothing to remove for
			// that path.
			watchInt = JNotify.addWatch(watchPath, MASK, watchSubtree, new FileChangeListener());
			watchIdList.add(watchInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 移除所有之前监控的路径
	 * @return
	 */
	public static boolean closeJNotify() {
		try {
			if (null == watchIdList || watchIdList.size() <= 0) {
				//不存在监控的key
				return true;
			}
			for (Integer watchId : watchIdList) {
				try {
					ToolUpgradeLogger.info("关闭监控watchId:" + watchId);
					// A failed removal is only printed, so the loop goes on and the id is still
					// dropped by the clear below.
					JNotify.removeWatch(watchId);
				} catch (JNotifyException e) {
					e.printStackTrace();
				}
			}
			watchIdList.clear();
			return true;
		} catch (Exception e) {
			ToolUpgradeLogger.info("关闭JNotify异常" + e.toString());
		}
		// Reached only when an exception escapes the per-id catch, leaving watchIdList uncleared.
		return false;
	}
	
}
