/*
 * Registers and tears down native JNotify file watches. Every returned watch id is kept in a
 * shared static list so that closeJNotify can remove them all later.
 */
package weaver.monitor.robot.e10.service;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weaver.monitor.robot.e10.util.FileChangeListener;

public class JNotifyService {
	
	private static Logger logger = LogManager.getLogger(JNotifyService.class.getName());

	public static List<Integer> watchIdList = new ArrayList<>();
	
	public static int MASK = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;

	public static boolean watchSubtree = true;
	
	public static void addWatchMethod(String watchPath){
		int watchInt = 0;
		try {
			// Each path gets its own FileChangeListener and watches its whole subtree for
			// creation, deletion, modification and renames. A registration failure is rethrown
			// unchecked, and no id is stored.
			watchInt =  JNotify.addWatch(watchPath, MASK, watchSubtree, new FileChangeListener());
			watchIdList.add(watchInt);
		} catch (JNotifyException e1) {
			throw new RuntimeException(e1);
		}
	}
	
	public static boolean closeJNotify(){
		try {
			if(null != watchIdList && watchIdList.size() > 0){
				for(Integer watchId : watchIdList){
					// A failed removal is printed and the loop continues, so the list is still
					// cleared and true is returned.
					try {
						logger.info("关闭监控watchId:" + watchId);
						JNotify.removeWatch(watchId);
					} catch (JNotifyException e) {
						e.printStackTrace();
					}
				}
				watchIdList.clear();
			}
		}catch (Exception e){
			logger.info("关闭JNotify异常" + e.toString());
			return false;
		}
		return true;
	}

}
